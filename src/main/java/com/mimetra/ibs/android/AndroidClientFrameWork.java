/*
 * Prepares the client on Android by recording the context and package version and gathering device
 * identifiers. It then picks and enters a working directory, seeds it with the bundled
 * ibsconfig.ini and initializes the core client. Finally it restarts the AdbService monitor
 * according to the config. The shorter init overloads pass null for whatever they omit into the
 * four-argument form. Failures return false and leave a message in lasterror, and any unexpected
 * exception is caught and reported the same way. The static context and version fields are read
 * later by AdbService's monitor and by its greeting reply.
 */
package com.mimetra.ibs.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.mimetra.ibs.client.CDeviceID;
import com.mimetra.ibs.client.CeClientFrameWork;
import com.mimetra.ibs.client.Config;
import com.mimetra.ibs.util.CommonUtil;

import java.io.InputStream;

public class AndroidClientFrameWork { 
	//最近一次的错误信息
 	public static String lasterror = "";
 	
 	public static String packageName = "";
	
 	public static String versionName = "";
 	
 	public static String versionCode = "";
 	
 	public static Context context = null;
 	
 	//初始化
 	public static boolean init(Context c) {
 		return init(c,null,null,null);
 	}
 	
 	public static boolean init(Context c,String strIBSFirstPath) {
 		return init(c,strIBSFirstPath,null,null);
 	}
 	
 	public static boolean init(Context c,String strClientName,String strCID) {
 		return init(c,null,strClientName,strCID);
 	}
 	
 	public static boolean init(Context c,String strIBSFirstPath,String strClientName,String strCID) {
 		context = c;
 		
 		try {
 			try {
	 			PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
	 			versionName = packageInfo.versionName;
				versionCode = Integer.toString(packageInfo.versionCode);
				packageName = packageInfo.packageName;
	 		} catch (Exception ex) {
	 			ex.printStackTrace();
	 		}
 			
 			// Set again from the context so the name is filled in even when the package lookup
 			// above failed.
 			packageName = c.getPackageName();
 			
 			//IMEI信息获取
 			
		 	String SerialNumber = Build.SERIAL;//Android串号 
		 	String Manufacture = Build.MANUFACTURER;//手机厂商
		 
		 	TelephonyManager TelephonyMgr = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
	      	// A null ID is stored as the text NULL so that the string comparisons below cannot
	      	// throw.
	      	String DeviceID = TelephonyMgr.getDeviceId();  
	      	if(DeviceID == null) {
	      		DeviceID = "NULL";
	      	}
	      	
	      	if( DeviceID.equals("000000000000000") && ( ! SerialNumber.equals("unknown") ) ) {
	      		lasterror = "未能获取手机识别码,请设置允许读取手机状态";
	      		return false;
	      	}
	      	
	      	//IMEI信息放进配置信息
	      	CDeviceID.SetBaseInfo(DeviceID, SerialNumber, Manufacture);
	      	
	      	// With no path given, the directory is ibs under the app's external files dir when
	      	// storage is mounted, or under its internal files dir otherwise; a given path just
	      	// gets /ibs appended.
	      	if(strIBSFirstPath == null) {
	      		String ibs_dir = "/ibs";
	      		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   
	      		if(sdCardExist) {
	      			ibs_dir = c.getExternalFilesDir("").getPath() + ibs_dir;
	      		} else {
	      			ibs_dir = c.getFilesDir().getPath() + ibs_dir;
	      		}
 
		 		CommonUtil.CreateDir(ibs_dir);
		 		
		 		CommonUtil.SetCurrentDirectory(ibs_dir);
	      	} else {
	      		strIBSFirstPath += "/ibs";
	      		CommonUtil.CreateDir(strIBSFirstPath);
		 		
		 		CommonUtil.SetCurrentDirectory(strIBSFirstPath);
	      	}
	 		
	      	// The bundled copy is written only when no file exists, so an edited config survives
	      	// later starts.
	      	if( ! CommonUtil.fileExist( CommonUtil.GetFilePathAtCurrentDirectory("ibsconfig.ini") )) {
		 		//未找到ibsconfig.ini 拷贝过来
		 		try { 
	    			InputStream is = c.getAssets().open("ibsconfig.ini");  
	    		    CommonUtil.copyFile(is, CommonUtil.GetFilePathAtCurrentDirectory("ibsconfig.ini")); 
	    		} catch (Exception ex) {  
	    			lasterror = "获取资源<ibsconfig.ini>失败"; 
	    			return false;
	    		}  
	      	}
	      	
		 	if(CDeviceID.GetStrDeviceIDNoSlash().equals("")) {
		 		lasterror = "未能获取IBS机器码";
		 		return false;
		 	}
		 	
		 	if(CeClientFrameWork.init(strClientName,strCID,false) == false) {
		 		lasterror = CeClientFrameWork.lastError;
		 		return false;
		 	}
		 	
		 	// Stopping first clears isMonitor, so StartMonitor below always launches a new monitor
		 	// thread instead of returning early; with ADB disabled, the second StopMonitor leaves
		 	// it stopped.
		 	AdbService.getInstance().StopMonitor();
		 	
		 	AdbService.getInstance().bAdbWork = Config.getInstance().bAdbwork;
		 	if(AdbService.getInstance().bAdbWork == true) {
		 		AdbService.getInstance().StartMonitor();
		 	} else {
		 		AdbService.getInstance().StopMonitor();
		 	}
	 		
	 		return true;
 		} catch (Exception ex) {
 			lasterror = "IBS基础信息初始化异常:" + ex.toString();
 		}
 		
 		return false;
 	}
}
