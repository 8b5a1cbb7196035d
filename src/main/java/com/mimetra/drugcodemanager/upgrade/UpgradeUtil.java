/*
 * Migrates data left by older data versions into the current version's data directory.
 * CheckConvert scans each subdirectory of the app data root, reads its data version from the path,
 * and converts each one whose version is non-negative and differs from the current version.
 * doConvert picks a conversion by version and, on success, deletes the old directory. Results are
 * strings: empty means success, anything else is a message for the user.
 */
package com.mimetra.drugcodemanager.upgrade;

import com.mimetra.drugcodemanager.utils.FileHelper;

import java.io.File;

/**
 * 升级管理
 */
public class UpgradeUtil {


	/**
	 * 判断并载入数据，返回结果为空，则正常，包含错误提示，则不正常
	 */
	public static String CheckConvert()
	{
		String strResult="";
		try
		{
			File fData=new File(FileHelper.AppDataRoot);
			//先判断是否存在数据
			if (fData.exists())
			{
				//再判断是否有下一级目录，有则做出判断
				File[] files=fData.listFiles();
				for(int i=0;i<files.length;i++)
				{
					if (files[i].isDirectory())
					{
						//判断版本号
						int iDataVersion=FileHelper.getDataVersionFromPath(files[i].getPath());
						if (iDataVersion>=0 )
						{
							//和当前版本相应
							if (iDataVersion!=FileHelper.CurrentDataVersion)
							{
								// Stops at the first failed conversion; directories after it are
								// left unconverted.
								strResult=doConvert(iDataVersion,files[i].getPath());
								if (strResult.length()!=0)
									return strResult;
							}
						}
					}
				}			
			}
		}
		catch(Exception e)
		{
			strResult="转换旧版本数据出现异常:"+e.toString();
		}			
		return strResult;
	}
	
	/**
	 * 将旧版本的文件转换为新版本文件
	 * @param oldDataVersion 原始版本
	 * @param oldDataVersionPath 旧版本的数据目录
	 */
	private static String doConvert(int oldDataVersion,String oldDataVersionPath)
	{
		String strResult="";
		try{
			switch (oldDataVersion) 
			{
			case 0:
				strResult=doConvert_0(oldDataVersionPath);
				break;
			default:
				strResult=doConvert_default(oldDataVersionPath);
				break;
			}
			// The old directory is removed only after a conversion reports success, so a failed
			// copy leaves the source data in place.
			if (strResult.length()==0)
			{
				//复制完成后删除旧版本文件
				FileHelper.delAllFile(oldDataVersionPath);
				(new File(oldDataVersionPath)).delete();
			}
		}
		catch(Exception e)
		{
		    strResult=String.format("将数据版本从<%d>升级到<%d>出现异常:%s\r\n请卸载程序后重新安装,原版本的所有数据将会被删除",oldDataVersion,FileHelper.CurrentDataVersion,e.toString());				
		}
		return strResult;
	}
	
	/**
	 * 从0版本转换，直接按缺省方式复制即可
	 * @param oldDataVersionPath
	 * @throws Exception
	 */
	private static String doConvert_0(String oldDataVersionPath) throws Exception
	{
		 return doConvert_default(oldDataVersionPath);
	}
	
	/**
	 * 缺省的转换，直接将所有文件复制到当前版本的数据目录
	 */
	private static String doConvert_default(String oldDataVersionPath) throws Exception
	{
		FileHelper.copyDirectory(oldDataVersionPath, FileHelper.CurrentVersionDataRoot);		
		return "";
	}
}
