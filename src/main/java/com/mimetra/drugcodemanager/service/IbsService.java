/*
 * Wraps the client calls this app makes to its back-end service: device registration, a company
 * lookup in the local database, downloading reference files, and uploading bills. ApplyRegister
 * runs on the calling thread and reports through StringWrapper out-parameters and a numeric code.
 * The other three methods each start an AsyncTask: onPreExecute opens a dialog on the UI thread,
 * doInBackground does the network or database work, and onPostExecute closes or finalises the
 * dialog. Download and upload first request a server path by transaction code, choosing the retail
 * or wholesale code from ApplicationSetting.Function_Retail, and then move files through
 * IBSFileTransfer while progress counters drive a ProgressDialog.
 */
package com.mimetra.drugcodemanager.service;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.activity.SearchCompanyActivity;
import com.mimetra.drugcodemanager.bean.BillsBean;
import com.mimetra.drugcodemanager.bean.CorporationBean;
import com.mimetra.drugcodemanager.database.DB_Product;
import com.mimetra.drugcodemanager.database.DB_bills;
import com.mimetra.drugcodemanager.database.DB_corporations;
import com.mimetra.drugcodemanager.database.DB_operator;
import com.mimetra.drugcodemanager.dialog.ProgressDialog;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.listener.UploadFileListener;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.CreateUploadFile;
import com.mimetra.drugcodemanager.utils.FileHelper;
import com.mimetra.drugcodemanager.utils.ParseCorporationsFile;
import com.mimetra.drugcodemanager.utils.ParseOperatorFile;
import com.mimetra.drugcodemanager.utils.SimpleJason;
import com.mimetra.drugcodemanager.utils.SoundUtil;
import com.mimetra.ibs.android.AdbService;
import com.mimetra.ibs.client.CDeviceID;
import com.mimetra.ibs.client.CPackClient;
import com.mimetra.ibs.client.ClientService;
import com.mimetra.ibs.client.IBSFileTransfer;
import com.mimetra.ibs.client.ProcessListener;
import com.mimetra.ibs.client.ResultInfo;
import com.mimetra.ibs.util.StringWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IbsService {

    /**
     * Returns 0 on success, -1 when the call fails or the reply has no resultParam pack, -2 when
     * the reply JSON has no IsSuccess key, and -3 when the server rejects the request or omits
     * ValidTime or RegisterCode. On every non-zero path strError holds a message. register and
     * validTime are only set when the result is 0, except that validTime is already set if only
     * RegisterCode is missing.
     */
    public int ApplyRegister (String authcode,String company,String mail,String phone,
                              StringWrapper register,StringWrapper validTime,StringWrapper strError)
    {


        int ret=0;

        ClientService service=new ClientService();
        // The request carries the registration transaction code, and the reply pack starts empty
        // (null code) so the service can fill it.
        CPackClient req=new CPackClient(ApplicationSetting.Trancode_Register);

        CPackClient rspn=new CPackClient(null);


        req.AddPack("applicationid", ApplicationSetting.Inner_AppID);


        // The device id, the caller's auth code and the contact fields are all sent as named
        // string packs alongside the inner application id.
        req.AddPack("pdaid", CDeviceID.GetStrDeviceIDNoSlash());
        req.AddPack("authcode", authcode);

        req.AddPack("company", company);
        req.AddPack("mail", mail);
        req.AddPack("phone", phone);

        // The reply is read right after this call returns, so rspn must be filled by the time a
        // non-negative code comes back.
        int iRetcode = service.AsynCallBlock(req, rspn);
        if (iRetcode < 0) {
            strError.setValue(service.lastError);
            ret=-1;

        } else {
            // The server's answer is a single "resultParam" string holding JSON. SimpleJason turns
            // it into a flat string map.
            StringWrapper resultParam = new StringWrapper();
            iRetcode = rspn.GetPack("resultParam", resultParam);
            if (iRetcode < 0) {
                strError.setValue(rspn.strLastError);
                ret=-1;
            } else {

                HashMap<String,String> map= SimpleJason.parse(resultParam.getValue());
                String IsSuccess=map.get("IsSuccess");
                if(IsSuccess!=null)
                {
                    // Only the exact string "true" counts as success. Any other value, such as
                    // "True" or "1", takes the rejection branch below.
                    if(IsSuccess.equals("true"))
                    {
                        String strValidTime=map.get("ValidTime");
                        // ValidTime is checked before RegisterCode. If ValidTime is present but
                        // RegisterCode is missing, the method returns -3 with validTime already
                        // written.
                        if(strValidTime!=null)
                        {
                            validTime.setValue(strValidTime);
                            String strRegister=map.get("RegisterCode");
                            if(strRegister!=null)
                            {
                                register.setValue(strRegister);
                                ret=0;
                            }
                            else
                            {
                                strError.setValue("未获得注册码");
                                ret=-3;
                            }

                        }
                        else
                        {
                            strError.setValue("未获得注册有效期");
                            ret=-3;
                        }



                    }
                    else
                    {
                        // A rejection uses the server's ResultDesc as the error text when present,
                        // and a generic failure message otherwise.
                        String ResultDesc=map.get("ResultDesc");
                        if(ResultDesc!=null)
                        {
                            strError.setValue(ResultDesc);
                        }
                        else
                            strError.setValue("注册失败");
                        ret=-3;
                    }


                }
                else
                {
                    strError.setValue("未解析到合法的返回信息");
                    ret=-2;
                }



            }
        }


        return ret;
    }

    /**
     * Only the "corpName" entry of dataMap is used; other keys are ignored. The activity is
     * captured by the task and receives results through loadData on the UI thread.
     */
    public void searchCompany(SearchCompanyActivity activity, Map<String,String> dataMap){
        AsyncTask<Integer, Integer, ArrayList<CorporationBean>> asyncTask = new AsyncTask<Integer, Integer, ArrayList<CorporationBean>>() {
            @Override
            protected void onPostExecute(ArrayList<CorporationBean> result) {
                // A null result (from an exception) and an empty list lead to the same outcome:
                // the wait prompt closes and a "no matching info" prompt is shown.
                super.onPostExecute(result);
                SelfDialog.CloseWaitPrompt();
                if(result!=null)
                {
                    if(result.size()!=0)
                    {
                        System.out.println("corpName:"+result);
                        activity.loadData(result);
                        return;

                    }
                }
                SelfDialog.Prompt(activity,"暂无匹配信息");
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Opened before the background query so the user sees a wait prompt; onPostExecute
                // always closes it before deciding what to show.
                SelfDialog.WaitPrompt(activity, "正在查询往来单位信息，请稍候...");
            }

            @Override
            protected ArrayList<CorporationBean> doInBackground(Integer... integers) {
                ArrayList<CorporationBean> beans=null;
                try{
                    // A missing corpName becomes an empty search string rather than null. What an
                    // empty string matches is decided by DB_corporations.searchCorporations.
                    beans= DB_corporations.searchCorporations(dataMap.get("corpName")==null?"":dataMap.get("corpName"));
                }catch (Exception e){
                    // Exceptions are printed and swallowed, leaving beans null, which
                    // onPostExecute reports as no match.
                    e.printStackTrace();
                }
                return beans;
            }
        };
        // The Integer argument is not read by doInBackground.
        asyncTask.execute(0);
    }

    /**
     * Each flag selects one file to download and parse: products (drug dictionary), corporations
     * and operators. A failure on one file is reported and the next selected file is still tried.
     * Only a failed path request or an exception ends the task early.
     */
    public void downloadFile(final Activity activity, final boolean products, final boolean corporations, final boolean operator){
        AsyncTask<Integer, String, String> asyncTask = new AsyncTask<Integer, String, String>() {
            ProgressDialog progressDialog = new ProgressDialog(activity, R.style.MyDialog);
            // progress1 is the current file's transfer percentage, capped by max1 = 100. progress2
            // counts whole steps, capped by max2.
            Integer progress1=0;
            Integer progress2=0;
            int max1;
            int max2;
            String task_text;

            // Shared by every IBSFileTransfer in this task. It copies non-negative progress values
            // into progress1 and calls publishProgress with an empty string, so the dialog is
            // redrawn without adding result text.
            private ProcessListener processListener=new ProcessListener() {

                @Override
                public void Process(int mode, int progress, String strMsg) {
                    if(progress>=0) {
                        progress1 = progress;
                        publishProgress("");
                    }
                }
            };
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // max2 counts one step for the path request plus two per selected file (download
                // and parse). Example: products and operator selected give 1+2+2 = 5. The
                // background code increments progress2 twice per file even when the download
                // fails, so every branch moves it by the same amount.
                max2=1;
                if(products)
                    max2+=2;
                if(corporations)
                    max2+=2;
                if(operator)
                    max2+=2;

                max1=100;
                progressDialog.setMax(max1,max2);
                // The dialog title names the transport: USB when AdbService holds a socket, WIFI
                // otherwise.
                if (AdbService.getInstance().getSocket()!=null) {
                    progressDialog.update("下载文件提示(USB)", "正在准备下载", null, false, 0, 0, false);
                } else {
                    progressDialog.update("下载文件提示(WIFI)", "正在准备下载", null, false, 0, 0, false);
                }
                progressDialog.show();
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                try {
                    String result_text = null;
                    boolean isError = false;
                    if (values.length > 0) {
                        if (values[0] != null && values[0].length() > 0)
                            result_text = values[0];
                    }
                    if (values.length > 1) {
                        try {
                            isError = Boolean.parseBoolean(values[1]);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Any exception in the dialog update is caught and printed, so a UI error does
                    // not end the task.
                    progressDialog.update(null, task_text, result_text, isError, progress1, progress2, false);
                }catch (Exception ex)
                {
                    System.out.println("downloadFile onProgressUpdate error:"+ex.toString());
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    // A non-empty result is an error message from doInBackground and is shown as
                    // an error at full progress. An empty result means the whole sequence ran,
                    // even if individual files reported failures along the way.
                    if (result != null && result.length() != 0) {
                        progressDialog.update(null, null, result, true, max1, max2, true);
                    } else {
                        progressDialog.update(null, "下载完成", "下载完成\n", false, max1, max2, true);
                    }
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(Integer... integers) {
                try{
                    // task_text is written here on the background thread and read by
                    // onProgressUpdate, so each step sets it before calling publishProgress.
                    task_text="正在获取下载文件路径...";
                    publishProgress("");

                    StringWrapper downLoadPath = new StringWrapper();
                    int trancode=ApplicationSetting.Trancode_WholeSale_DownLoadPath;//下载路径交易码
                    if(ApplicationSetting.Function_Retail)
                        trancode=ApplicationSetting.Trancode_Retail_DownLoadPath;
                    ClientService service = new ClientService();
                    CPackClient req = new CPackClient(trancode);
                    //获取下载文件路径
                    CPackClient rspn = new CPackClient(null);
                    // The path request is synchronous. Its increment of progress2 is the "1" in
                    // max2, counted whether it succeeds or fails.
                    int iRetcode = service.SynCall(req, rspn);
                    progress2++;
                    if (iRetcode < 0) {
                        SoundUtil.PlayConnectFail();
                        return "通讯失败:" + service.lastError;

                    } else {
                        // The "DownLoadPath" value is the server directory used for all three
                        // downloads below.
                        iRetcode = rspn.GetPack("DownLoadPath", downLoadPath);
                        if (iRetcode < 0) {
                            SoundUtil.PlayException();
                            return "返回数据解析失败:" + rspn.strLastError;
                        }else {
                            publishProgress("下载路径获取成功\n");
                            if(products) {//药品字典
                                // progress1 is reset before each file so the percentage bar starts
                                // from zero for every transfer.
                                progress1=0;
                                task_text="正在下载药品字典文件...";
                                publishProgress("");
                                IBSFileTransfer ibsFileTransfer = new IBSFileTransfer();
                                ibsFileTransfer.addProcessListener(processListener);
                                // The drug dictionary is saved under FileHelper.database_path and
                                // named on the server by DB_Product.server_filename. The other two
                                // downloads pass null for this argument.
                                ResultInfo resultInfo = ibsFileTransfer.ClientDownLoadFile(downLoadPath.getValue(), FileHelper.database_path + DB_Product.down_load_filename, DB_Product.server_filename);
                                progress2++;
                                if (!resultInfo.GetSuccess()) {
                                    SoundUtil.PlayException();
                                    publishProgress("药品字典文件下载失败,原因:\n"+resultInfo.GetMsg()+"\n","true");
                                    // The extra increment on failure stands in for the skipped
                                    // parse step, keeping progress2 aligned with max2.
                                    progress2++;
                                } else {
                                    task_text="正在解析药品字典文件...";
                                    publishProgress("药品字典文件下载成功\n");
                                    // Parse helpers return null or an empty string on success and
                                    // an error text otherwise. The same convention is used for the
                                    // corporations and operator files.
                                    String strResult = DB_Product.ParseDownLoad();
                                    progress2++;
                                    if (strResult == null || strResult.length() == 0) {
                                        SoundUtil.PlayDownloadSuccess();
                                        publishProgress("药品字典文件解析成功\n");
                                    } else {
                                        SoundUtil.PlayException();
                                        publishProgress("药品字典文件解析失败,原因:" + strResult + "\n","true");
                                    }
                                }
                                publishProgress("---------------------------\n");
                            }

                            if(corporations){//往来单位
                                progress1=0;
                                task_text="正在下载往来单位文件...";
                                publishProgress("");
                                IBSFileTransfer ibsFileTransfer = new IBSFileTransfer();
                                ibsFileTransfer.addProcessListener(processListener);
                                // Same pattern as the drug dictionary: download into
                                // database_path, count a step, then parse with
                                // ParseCorporationsFile or count the skipped parse on failure.
                                ResultInfo resultInfo = ibsFileTransfer.ClientDownLoadFile(downLoadPath.getValue(), FileHelper.database_path + DB_corporations.down_load_filename, null);
                                progress2++;
                                if (!resultInfo.GetSuccess()) {
                                    SoundUtil.PlayException();
                                    publishProgress("往来单位文件下载失败,原因:\n"+resultInfo.GetMsg()+"\n","true");
                                    progress2++;
                                } else {
                                    task_text="正在解析往来单位文件...";
                                    publishProgress("往来单位下载成功\n");
                                    ParseCorporationsFile parseCorporationsFile=new ParseCorporationsFile();
                                    String strResult = parseCorporationsFile.parse();
                                    progress2++;
                                    if (strResult == null || strResult.length() == 0) {
                                        SoundUtil.PlayDownloadSuccess();
                                        publishProgress("往来单位文件解析成功\n");
                                    } else {
                                        SoundUtil.PlayException();
                                        publishProgress("往来单位文件解析失败,原因:" + strResult + "\n","true");
                                    }
                                }
                                publishProgress("---------------------------\n");
                            }

                            // Here progress1 is reset after task_text is set, the reverse of the
                            // other two blocks. Both happen before publishProgress, so the display
                            // is the same.
                            if(operator){//操作人员
                                task_text="正在下载操作人员文件...";
                                progress1=0;
                                publishProgress("");
                                IBSFileTransfer ibsFileTransfer = new IBSFileTransfer();
                                ibsFileTransfer.addProcessListener(processListener);
                                ResultInfo resultInfo = ibsFileTransfer.ClientDownLoadFile(downLoadPath.getValue(), FileHelper.database_path + DB_operator.down_load_filename, null);
                                progress2++;
                                if (!resultInfo.GetSuccess()) {
                                    SoundUtil.PlayException();
                                    publishProgress("操作人员文件下载失败,原因:"+resultInfo.GetMsg()+"\n","true");
                                    progress2++;
                                } else {
                                    task_text="正在解析操作人员文件...";
                                    publishProgress("操作人员文件下载成功\n");
                                    ParseOperatorFile parseOperatorFile=new ParseOperatorFile();
                                    String strResult = parseOperatorFile.parse();
                                    progress2++;
                                    if (strResult == null || strResult.length() == 0) {
                                        SoundUtil.PlayDownloadSuccess();
                                        publishProgress("操作人员文件解析成功\n");
                                    } else {
                                        SoundUtil.PlayException();
                                        publishProgress("操作人员文件解析失败,原因:" + strResult + "\n","true");
                                    }
                                }
                                publishProgress("---------------------------\n");
                            }
                            // An empty string tells onPostExecute that the run finished without an
                            // aborting error.
                            return "";
                        }
                    }
                }catch (Exception ex)
                {
                    SoundUtil.PlayException();
                    // Any exception aborts the remaining files, and its text becomes the error
                    // shown in onPostExecute.
                    return "出现异常,"+ex.toString();
                }
            }
        };
        asyncTask.execute(0);
    }

    /**
     * strAllBills is a comma-separated list of bills. When isHistory is false, bills are also
     * moved to the backup database after upload. complete is invoked with a null view once the
     * task ends, whether it succeeded or failed.
     */
    public void uploadData(final Activity activity, final String strAllBills, final boolean isHistory, final View.OnClickListener complete) {
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
            ProgressDialog progressDialog = new ProgressDialog(activity, R.style.MyDialog);
            Integer progress1=0;
            int max1=0;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The bar's maximum is three units per bill plus three, plus one more when bills
                // will be moved to backup. Example: "A,B" gives 2*3+3 = 9, or 10 when not history.
                // An empty string still splits into one element, giving 6 or 7.
                max1 = strAllBills.split(",").length*3+3;
                if(!isHistory){
                    max1++;
                }
                progressDialog.setMax(max1, 0);
                if (AdbService.getInstance().getSocket()!=null) {
                    progressDialog.update("上传单据提示(USB)", "开始上传", "", false, 0, 0,false);
                } else {
                    progressDialog.update("上传单据提示(WIFI)", "开始上传", "", false, 0, 0,false);
                }
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    if (result != null && result.length() != 0) {
                        // On error, a null progress value is passed along with the message.
                        progressDialog.update(null, null, result, true, null, 0,true);
                    } else {
                        progressDialog.update(null, "上传完成", "上传完成\n", false, max1, 0,true);
                    }
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                    SoundUtil.PlayException();
                }finally {
                    // Runs in finally so the caller is notified even when updating the dialog
                    // throws.
                    if(complete!=null)
                    complete.onClick(null);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // Values here are positional: [0] task text, [1] result text, [2] error flag
                // string. Empty entries are treated as absent, so a call with one value only
                // updates the task line.
                super.onProgressUpdate(values);
                try {

                    String task_text = null;
                    String result_text = null;
                    boolean isError = false;
                    if (values.length > 0){
                        if (values[0] != null && values[0].length() > 0)
                            task_text = values[0];
                    }
                    if (values.length > 1) {
                        if (values[1] != null && values[1].length() > 0)
                            result_text = values[1];
                    }
                    if (values.length > 2) {
                        if (values[2] != null && values[2].length() > 0) {
                            try {
                                isError = Boolean.parseBoolean(values[2]);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    progressDialog.update(null, task_text, result_text, isError, progress1, 0,false);
                }catch (Exception ex)
                {
                    System.out.println("uploadFile onProgressUpdate error:"+ex.toString());
                }
            }

            @Override
            protected String doInBackground(String... integers) {
                StringWrapper uploadPath = new StringWrapper();
                String msg = "";
                try {
                    //获取上传路径
                    publishProgress("正在获取上传文件路径...");
                    // The upload path request mirrors the download path request: synchronous, with
                    // the retail or wholesale code chosen from ApplicationSetting.
                    ClientService service = new ClientService();
                    CPackClient rspn=null;
                    int trancode = ApplicationSetting.Trancode_WholeSale_UpLoadPath;
                    if (ApplicationSetting.Function_Retail)
                        trancode = ApplicationSetting.Trancode_Retail_UpLoadPath;

                    CPackClient req = new CPackClient(trancode);
                    rspn = new CPackClient(null);

                    int ibsRetcode;
                        ibsRetcode = service.SynCall(req, rspn);
                    if (ibsRetcode < 0) {
                        SoundUtil.PlayConnectFail();
                        return "通讯错误:"+service.lastError;
                    } else {
                        ibsRetcode = rspn.GetPack("UpLoadPath", uploadPath);
                        if (ibsRetcode < 0) {
                            SoundUtil.PlayException();
                            return "上传路径解析错误:"+rspn.strLastError;
                        } else {
                            // One progress unit is counted for obtaining the path.
                            progress1++;
                            // The listener is registered through a static setter on
                            // CreateUploadFile before Bills_File is called, so Bills_File's
                            // callbacks reach this task's dialog.
                            CreateUploadFile.setListener(new UploadFileListener() {

                                @Override
                                    public void Process(int mode, String strMsg,BillsBean billsBean,String fileName,int progress) {
                                    // Begin modes set a task line. Success modes only print and
                                    // add one progress unit, so they publish a null task line with
                                    // the error flag "false".
                                    String task_text=null;
                                    String strResult=null;
                                    String strMsgMode="false";
                                    // Even modes start a step, odd modes report that step's success
                                    switch (mode){
                                        case UploadFileListener.Delete_File_Success:
                                            System.out.println("success mode:"+mode);
                                            progress1++;
                                            break;
                                        case UploadFileListener.Delete_File_Begin:
                                            task_text="正在清空上传目录...";
                                            break;
                                        case UploadFileListener.Parse_Begin:
                                            // billsBean is dereferenced here, so Parse_Begin
                                            // callbacks must supply a bean.
                                            task_text="正在解析<"+billsBean.business_Name()+">\n单号:"+billsBean.bills_number;
                                            break;
                                        case UploadFileListener.Parse_Success:
                                            System.out.println("success mode:"+mode);
                                            progress1++;
                                            break;
                                        case UploadFileListener.Create_File_Begin:
                                            task_text="正在创建文件\n"+fileName;
                                            break;
                                        case UploadFileListener.Create_File_Success:
                                            System.out.println("success mode:"+mode);
                                            progress1++;
                                            break;
                                        case UploadFileListener.Load_Bill_Begin:
                                            task_text="正在读取上传数据...";
                                            break;
                                        case UploadFileListener.Load_Bill_Success:
                                            System.out.println("success mode:"+mode);
                                            progress1++;
                                            break;
                                    }
                                    publishProgress(task_text,strResult,strMsgMode);
                            }
                            });
                            publishProgress("开始解析单据","上传路径获取成功\n");
                            // Bills_File builds the upload files from the listed bills. A
                            // non-empty return is an error message that stops the task before
                            // anything is uploaded.
                            msg = CreateUploadFile.Bills_File(strAllBills, isHistory);
                            if (msg != null && msg.length() > 0) {
                                SoundUtil.PlayException();
                                return msg;
                            }
                            File tempPath = new File(FileHelper.temp_file_path);
                            // Every entry that FileHelper.temp_file_path holds after Bills_File
                            // returns is uploaded, not only files traced back to strAllBills.
                            File[] upLoadFiles = tempPath.listFiles();
                            IBSFileTransfer ibsFileTransfer = new IBSFileTransfer();
                            publishProgress("开始上传文件...", "共生成 " + String.valueOf(upLoadFiles.length) + " 个单据文件\n");
                            for (int i = 0; i < upLoadFiles.length; i++) {
                                publishProgress("开始上传文件\n" + upLoadFiles[i].getName());
                                // Files are uploaded one at a time to the server path. The first
                                // failure returns its message at once, and files already sent stay
                                // uploaded.
                                ResultInfo resultInfo = ibsFileTransfer.ClientUpLoadFile(uploadPath.getValue(), upLoadFiles[i].getAbsolutePath(), null);
                                if (!resultInfo.GetSuccess()) {
                                    SoundUtil.PlayException();
                                    return resultInfo.GetMsg();
                                }

                                progress1++;
                            }
                            SoundUtil.PlayUploadSuccess(upLoadFiles.length);
                            publishProgress("", "上传成功 " + String.valueOf(upLoadFiles.length) + " 个单据文件\n");
                            // Only for current (non-history) bills. batchInsertBillsAndCode moves
                            // the uploaded bills into the backup store, keeping
                            // ApplicationSetting.getReserveBillsCount() as its limit argument, and
                            // an error here is returned after the upload has already succeeded.
                            if (!isHistory) {
                                publishProgress("将已上传单据数据转移到备份库...");
                                msg = DB_bills.batchInsertBillsAndCode(strAllBills, ApplicationSetting.getReserveBillsCount());
                                progress1++;
                                if (msg == null || msg.length() == 0) {
                                    publishProgress("", "已上传单据数据转移到备份库成功\n");
                                } else {
                                    SoundUtil.PlayException();
                                    msg = "已上传单据数据到转移备份数据异常:\n" + msg;
                                    return msg;
                                }
                            }
                            // An empty string marks full success for onPostExecute.
                            return "";

                        }
                    }
                } catch (Exception ex) {
                    SoundUtil.PlayException();
                    // Exceptions, including any from listing or uploading files, are turned into
                    // the message onPostExecute shows as an error.
                    msg = "上传单据出现异常," + ex.toString();
                    System.out.println(msg);
                    return msg;
                }
            }
        };
        // The String argument is not read by doInBackground.
        asyncTask.execute("");
    }
}
