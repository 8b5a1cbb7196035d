/*
 * Handles contact with the update server and the installation of upgrades. checkUpgradeFromService
 * posts a version check on a worker thread and passes the reply to disposeReturnData. That method
 * splits the reply into an advert image path, an advert link, a version name and an APK address,
 * and stores them in ApplicationSetting. The advert image is fetched on another thread only when
 * its file name differs from the stored one. downLoadApkFromService reads the stored APK address,
 * so a check must have stored one first; it downloads with a progress dialog, verifies signature
 * and package name against the running app, then hands the file to the system installer.
 */
package com.mimetra.drugcodemanager.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.dialog.ProgressDialog;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.FileHelper;
import com.mimetra.drugcodemanager.utils.HttpClientUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpService
{
    /**
     * In milliseconds: passed as the timeout of the version-check post and used as the read
     * timeout of the APK download.
     */
    private static final int DEFAULTTIMEOUT=4000;
    
    
    /**
     * The text is parsed as a Uri without checks and sent as a VIEW intent, so whichever app
     * handles that scheme opens it.
     */
    public static void openWeb(Context context, String accessPath)
    {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(accessPath);
        intent.setData(content_url);
        context.startActivity(intent);
    }
    
    public static  void checkUpgradeFromService()
    {
        new Thread(new Runnable()
        {   
            @Override
            public void run()
            {   
                // Stays "-1" if the post throws; nothing is parsed then.
                String result="-1";
                try
                {   
                    // The reply is the delimited string that disposeReturnData parses; a thrown
                    // error returns before any parsing, so previously stored values stay
                    // untouched.
                    result=HttpClientUtil.getStringByPost(ApplicationSetting.HttpUrl + ApplicationSetting.CheckVersionCmd ,DEFAULTTIMEOUT);
                    System.out.println("result:" + result);
                } catch (Exception e)
                {   
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                    return;
                }
                
                // Runs on this worker thread, so the settings writes and the start of the image
                // fetch happen off the UI thread.
                disposeReturnData(result);
            }   
        }).start() ;
    }
    
    
    public static void disposeReturnData(String result)
    {   
        // Worked example: "x/ad.png||link||2.1||y/app.apk" in quotes loses the quotes, each "||"
        // becomes "&", and the split gives [x/ad.png, link, 2.1, y/app.apk]; a lone "&" inside a
        // field would split that field too.
        String [] results=result.replace("\"", "").replace("||", "&").split("&");
        if(results!=null)
        {   
            if(results.length>0)
            {   
                if(results[0]!=null && !"".equals(results[0].trim()))
                {   
                    //图片地址
                    try
                    {
                        // The literal text "null" is treated like an empty field, and no download
                        // starts.
                        if(!results[0].equals("null"))
                        {
                            // Exceptions raised while starting the fetch are caught here, so the
                            // link and version fields are still processed.
                            saveImgFromWeb(results[0]);
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }   

            if(results.length>1)
            {   
                if(results[1]!=null && !"".equals(results[1].trim()))
                {    
                    //url地址
                    String url= results[1];
                    ApplicationSetting.setAdvertUrl(url);
                }
            }   
            
            // Version data needs both field 2 and field 3, so the length must be above 3; a reply
            // with only three fields leaves the upgrade settings as they were.
            if(results.length>3)
            {   
                if(results[2]!=null && !"".equals(results[2].trim()) 
                 && results[3]!=null && !"".equals(results[3].trim()))
                {   
                    //Version
                    String versionName= results[2]; 
                    //VersionUrl
                    String versionUrl= results[3]; 
                    
                    // An upgrade is stored only if the offered name differs as text from the
                    // installed one and neither field is "null". Otherwise both are cleared, which
                    // drops an offer kept from an earlier check. For example, with "2.0"
                    // installed, an offer of "2.1" is stored and an offer of "2.0" clears it.
                    if(!versionName.equals(ApplicationSetting.getVersionName()) && !versionName.equals("null") && !versionUrl.equals("null"))
                    {
                        ApplicationSetting.setUpgradeVersionName(versionName);
                        ApplicationSetting.setUpgradeApkUrl(versionUrl);
                    }else
                    {
                        ApplicationSetting.setUpgradeVersionName("");
                        ApplicationSetting.setUpgradeApkUrl("");
                    }
                }   
            }   
        }   
    }
    
    
    /**
     * Keeps a single advert image, named by the text after the last '/': "x/ad.png" gives
     * "ad.png", and a path with no '/' uses the whole string.
     */
    private static void saveImgFromWeb(final String imageUrl) throws Exception
    {
        final String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
        
        // A name matching the stored image means that file was already fetched, so nothing is
        // downloaded.
        if(ApplicationSetting.getAdvertImageName().equals(fileName))
        {   
            //说明图片一样，不用从网络获取
            return;
        }
        
        new Thread(new Runnable() 
        {
            @Override   
            public void run()
            {
                // The stored name changes only once a file exists, so a failed download keeps the
                // old image reference.
                File file =HttpClientUtil.getAdvertImage(imageUrl, FileHelper.tmp_photo_path,fileName);
                if(file!=null && file.exists())
                {
                    //原图片名
                    String imageName=ApplicationSetting.getAdvertImageName();
                    // The old file is deleted only when a name was stored and it differs from the
                    // new one, so the file just saved is never removed.
                    if(!"".equals(imageName) && !fileName.equals(imageName))
                    {
                        boolean ifDelete=FileHelper.DeleteFile(FileHelper.tmp_photo_path+imageName);
                        System.out.println("原图片删除成功？" +ifDelete);
                    }
                    ApplicationSetting.setAdvertImageName(fileName);
                }
            }
        }).start();
        
    }
    

    /**
     * ACTION_VIEW with the APK MIME type opens the system package installer; NEW_TASK starts it in
     * its own task, and finishing the activity leaves the installer in front.
     */
    private static void ReplaceLaunchApk(Activity activity, File apkFile)
    {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        activity.startActivity(intent);
        activity.finish();
    }
    
    /**
     * Steps run in AsyncTask order: onPreExecute shows the dialog, doInBackground returns an empty
     * string on success or an error text, and onPostExecute either verifies and installs or
     * reports the failure. failDownload is bound to the dialog's close control.
     */
    public static void downLoadApkFromService(final Activity activity,final View.OnClickListener failDownload)
    {
        final ProgressDialog progressDialog=new ProgressDialog(activity, R.style.MyDialog);
        
        new AsyncTask<String, String, String>()
        {
            // Heading shown by onProgressUpdate; it is extended with the APK name once that name
            // is known.
            String text_task="正在下载";
            // Bytes written so far; set on the worker thread and read in onProgressUpdate on the
            // UI thread.
            Integer progress = 0;
            int max = 0;
            
            @Override
            protected String doInBackground(String... params)
            {
                HttpURLConnection con = null;
                InputStream is = null;
                RandomAccessFile output = null;

                // Starts at 0, so the Range header asks for the whole file and writing begins at
                // the start; after that it counts the bytes received.
                int beginPosition = 0; // 定制下载的指针偏移量
                try
                {
                    // 创建本地升级文件
                    File outFile = new File(FileHelper.upgrade_apk_path + ApplicationSetting.UpGradeApkName);
                    try
                    {
                        // The old file is removed so no bytes from an earlier download remain past
                        // the new content; errors here are ignored because the "rw" open below
                        // creates the file if needed.
                        if (outFile.exists())
                        {
                            outFile.delete();
                        }
                        outFile.createNewFile();
                    } catch (Exception ex)
                    {
                        // continue.
                    }

                    output = new RandomAccessFile(outFile, "rw");
                    
                    //更新ProgressUi
                    String  apkName=ApplicationSetting.getUpgradeApkUrl();
                    // The name shown to the user is the text after the last '/' of the stored
                    // address.
                    apkName=apkName.substring(apkName.lastIndexOf("/")+1);
                    text_task="正在下载\n"+ apkName;
                    
                    publishProgress("开始进行网络连接\n下载文件名\n"+apkName+"\n");
                    URL url = new URL(ApplicationSetting.getUpgradeApkUrl());
                    con = (HttpURLConnection) url.openConnection();
                    con.setAllowUserInteraction(true);
                    con.setRequestMethod("GET");
                    con.setReadTimeout(DEFAULTTIMEOUT);
                    con.setRequestProperty("Range", "bytes=" + beginPosition + "-");

                    is = con.getInputStream();
                    // A zero or unknown (-1) length aborts the download, because the length is
                    // used both as the progress maximum and for the completeness check after the
                    // loop.
                    int filetotalsize = con.getContentLength();
                    if(filetotalsize<=0)
                    {
                        return "没有获取到升级文件的长度";
                    }
                    progressDialog.setMax(filetotalsize,0);
                    publishProgress("网络连接成功\n文件长度:"+String.valueOf(filetotalsize)+"\n");
                    
                    output.seek(beginPosition);

                    int readsize = 0;
                    byte[] buf = new byte[1024 * 100]; // 缓冲字节
                    // Reads in 100 KB chunks; each chunk advances the byte count and publishes an
                    // empty message, which updates only the progress value.
                    while ((readsize = is.read(buf)) != -1)
                    {
                        output.write(buf, 0, readsize);
                        beginPosition = beginPosition + readsize; // 统计已下载的文件大小
                        progress = beginPosition;
                        // 发布进度
                        publishProgress("");
                    }
                    // For example, a length of 5,000,000 with 4,900,000 bytes received returns a
                    // mismatch message, so a truncated file is never installed.
                    if(filetotalsize!=beginPosition)
                    {
                        return "下载文件的长度不符";
                    } 
                } catch (Exception e)
                {
                    return "下载异常:"+e.toString();
                } finally 
                {   
                    // Close errors are only printed, so they never replace the result already
                    // chosen.
                    try
                    {
                        if (is != null)
                        {
                            is.close();
                        }
                        if (output != null)
                        {
                            output.close();
                        }
                        if (con != null)
                        {
                            con.disconnect();
                        }
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                // An empty string is the success signal that onPostExecute checks.
                return "";
            }
            
            
            @Override
            protected void onPreExecute()
            {   
                super.onPreExecute();
                // The close listener is bound before the dialog is shown, so the user can leave
                // from the first moment.
                progressDialog.setCloseClickListener(failDownload);
                progressDialog.update("升级文件下载提示", "开始下载", "", false, 0, 0, false);
                progressDialog.show();
            }   

            @Override
            protected void onPostExecute(String strResult)
            {   
                super.onPostExecute(strResult);
                String msg=null;
                // An empty result means the download completed; any other text is shown with a
                // cancellation note appended.
                if(strResult==null || strResult.length()==0)
                {
                    File apkFile = new File(FileHelper.upgrade_apk_path + ApplicationSetting.UpGradeApkName);
                    if(apkFile.exists())
                    {   
                        PackageManager pm = activity.getPackageManager();
                        // An archive that cannot be parsed yields null, which is reported as an
                        // unreadable package name.
                        PackageInfo info=pm.getPackageArchiveInfo(FileHelper.upgrade_apk_path+ApplicationSetting.UpGradeApkName,PackageManager.GET_ACTIVITIES);
                        
                        if(info!=null)
                        {   
                            //验证署名
                            try
                            {
                                // Compares the first signature of the installed app with the first
                                // signature of the archive, using their char-string forms; a
                                // mismatch or any lookup error cancels the upgrade.
                                PackageManager m = ApplicationSetting.getContext().getPackageManager();
                                PackageInfo p = m.getPackageInfo(ApplicationSetting.getContext().getPackageName(),PackageManager.GET_SIGNATURES);
                                Signature []ss=p.signatures;
                                Signature s=ss[0];
                                
                                PackageInfo pi = pm.getPackageArchiveInfo(FileHelper.upgrade_apk_path+ApplicationSetting.UpGradeApkName, PackageManager.GET_SIGNATURES);
                                Signature fixed_s=pi.signatures[0];
                                
                                if (!fixed_s.toCharsString().equals(s.toCharsString()))
                                { //不一致，退出
                                    progressDialog.update(null, "验证失败", "下载的升级包签名与本应用不符\n本次升级被取消", true, 0,null, true);
                                    return;
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                progressDialog.update(null, "验证失败", "未能验证下载的升级包签名\n本次升级被取消", true, 0, null, true);
                                return;
                            }
                            
                            
                            ApplicationInfo appInfo=info.applicationInfo;
                            if(appInfo!=null)
                            {
                                // The package name must also match, so only an update to this same
                                // app reaches the installer.
                                if(appInfo.packageName.equals(activity.getPackageName()))
                                {
                                    progressDialog.update(null, "正在安装升级文件", "下载成功\n正在安装升级文件\n", false, null, null, false);
                                    ReplaceLaunchApk(activity, apkFile);
                                    return;
                                }else
                                {
                                    msg="下载的升级包的包名\n"+appInfo.packageName+"\n与本应用不符\n本次升级被取消";
                                }
                            }
                            else
                            {
                                msg="未能获取到下载APK的包名\n本次升级被取消";
                            }
                        }else
                        {
                            msg="未能获取到下载APK的包名\n本次升级被取消";
                        }
                    }else
                    {
                        msg="未能成功下载升级文件\n本次升级被取消";
                    }
                }
                else
                {
                    msg=strResult+ "\n本次升级被取消";
                }
                // Every failure branch that sets a message ends here, in a single dialog update.
                progressDialog.update(null, "下载失败", msg, true, 0, null, true);
            }   
            
            @Override
            protected void onProgressUpdate(String... val)
            {   
                super.onProgressUpdate(val);
                String msg=null;
                // An empty string from the read loop becomes a null message, while the current
                // progress value is still passed.
                if(val.length>0 && val[0]!=null && val[0].length()!=0)
                {
                    msg=val[0];
                }
                progressDialog.update(null, text_task, msg, false, progress, null, false);
            }   
        }.execute("");
    }
    
        
}
