/*
 * Decides whether the app is registered and, when it is not, applies to the server for
 * registration, reporting the outcome as a numeric code. autoRegister does the blocking work: it
 * tests the server connection, registers locally, checks registration, falls back to the stored
 * validity date, and finally applies to the server. It returns only -1, 0 or -3. autoRegisterSync
 * runs autoRegister on a worker thread behind a wait prompt and, on -3, asks the user for an
 * authorization code and applies again with it. Dialogs, sounds and listener calls are posted with
 * runOnUiThread, while network calls stay on background threads.
 */
package com.mimetra.drugcodemanager.service;

import android.app.Activity;
import android.view.View;

import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.listener.InputListener;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.SoundUtil;
import com.mimetra.ibs.client.ClientApi;
import com.mimetra.ibs.client.ClientService;
import com.mimetra.ibs.util.BoolWrapper;
import com.mimetra.ibs.util.StringWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用于处理具体的注册服务
 */
public class RegisterService {

	/**
	 * 进行异步注册，并提供回调
	 * @param activity
	 * @param listener
	 */
	public static void autoRegisterSync(final Activity activity,final InputListener listener)
	{
		SelfDialog.WaitPrompt(activity, "正在进行注册检查...");
		new Thread(new Runnable() {
			public void run() {
				// Blocking call, so it must stay off the UI thread; it may also post its own error
				// prompt to the UI thread before returning.
				final int iRetcode=autoRegister(activity);
				//-3表示需要输入注册授权码
				if (iRetcode!=-3)
				{
					activity.runOnUiThread(new Runnable() {
						public void run() {
							SelfDialog.CloseWaitPrompt();
							// The listener gets the code as a string in its third argument, for
							// example "0" when registered or "-1" on failure; the first two
							// arguments are null and empty.
							listener.Process(null, "", Integer.toString(iRetcode));
						}
					});
				}
				else
				{
					activity.runOnUiThread(new Runnable() {
						public void run() {
							SelfDialog.CloseWaitPrompt();
							// The code typed by the user arrives as newcode and is sent with the
							// application request, which runs on a fresh thread to keep the
							// network call off the thread showing the dialog.
							SelfDialog.Input(activity, "请输入注册授权码", "", 2, new InputListener(){
								public void Process(View rownumberview,String oldcode, String newcode) {
									SelfDialog.WaitPrompt(activity, "正在进行注册检查...");
									new Thread(new Runnable(){
										public void run(){						
											IbsService ibsService=new IbsService();
											StringWrapper strError=new StringWrapper();
											strError.setValue("");
											StringWrapper register=new StringWrapper();
											register.setValue("");
											StringWrapper validTime=new StringWrapper();
											validTime.setValue("");
											StringWrapper strAppName=new StringWrapper();
											strAppName.setValue("");
											// strAppName and HaveCheckOnServer are only filled in
											// by CheckRegister below; their values are never read
											// here.
											BoolWrapper HaveCheckOnServer =new BoolWrapper();
											HaveCheckOnServer.setValue(false);
											final int iRetCodeBack=ibsService.ApplyRegister(newcode, ApplicationSetting.getCompany(),ApplicationSetting.getEmail(), "", register,validTime, strError);						
											// Any negative result is a failure: the error text is
											// shown and the same negative code goes to the
											// listener.
											if (iRetCodeBack<0){
												activity.runOnUiThread(new Runnable(){
													public void run() {
														SelfDialog.CloseWaitPrompt();
														SoundUtil.PlayRegisterFail();
														SelfDialog.Prompt(activity,strError.getValue());
														listener.Process(null, "", Integer.toString(iRetCodeBack));
													}
												});
											}
											else{
												// The validity date returned with the grant is
												// stored first, so a later autoRegister can fall
												// back on it.
												ApplicationSetting.setValidTime(validTime.getValue());						
												//再重新进行注册
												ClientApi.CheckRegister(register, ApplicationSetting.Ibs_AppId, strAppName,HaveCheckOnServer, validTime, strError);	
												activity.runOnUiThread(new Runnable(){
													public void run() {
														SoundUtil.PlayRegisterSucess();
														SelfDialog.CloseWaitPrompt();
														// The listener gets the ApplyRegister code, not the
														// re-check's, so a non-negative code other than 0 is
														// passed through too.
														listener.Process(null, "", Integer.toString(iRetCodeBack));
													}
												});
											}						
						      			}
									}).start();
								}						
							});
						}
					});
				}
			}
		}).start();	
	}
	
	
	/**
	 * 进行同步注册，并根据注册结果，返回注册代码
	 * @param activity
	 */
	public static int autoRegister(final Activity activity) 
	{   
		// Stays -1 unless a branch below proves registration (0) or the server asks for an
		// authorization code (-3).
		int iRetCode=-1;
		
		//判断现在的时间
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd");
		// Today's date as yyyyMMdd, the same form as the stored validity date, so the two order
		// correctly as plain strings.
		String curDate = sdf.format( new Date());
		String strValidTime=ApplicationSetting.getValidTime();
		
		StringWrapper strAppName=new StringWrapper();
		strAppName.setValue("");
		BoolWrapper HaveCheckOnServer =new BoolWrapper();
		HaveCheckOnServer.setValue(false);		
		StringWrapper register=new StringWrapper();
		register.setValue("");
		StringWrapper validTime=new StringWrapper();
		validTime.setValue("");
		StringWrapper strError=new StringWrapper();
		strError.setValue("");
		
		//进行缺省的连接测试
		ClientService service = new ClientService();
		// A null connection means the server is unreachable; the failure is shown on the UI thread
		// and no registration is attempted.
		if (service.getConnect()==null)
		{  	
			final ClientService fservice=service;
			activity.runOnUiThread(new Runnable()
			{
				public void run() {
					SoundUtil.PlayConnectFail();
					SelfDialog.Prompt(activity, "服务器连接失败:" +fservice.lastError);											
				}   		    					
			});
			iRetCode=-1;
		}	
		else
		{			
			//先全部注册一次
			ClientApi.RegisterLocalAll(strError);
			//进行检查
			int iRetCodeIbs=ClientApi.CheckRegister(register,ApplicationSetting.Ibs_AppId,strAppName,HaveCheckOnServer,validTime,strError);
			//连接超时，提示连接失败
			if (strError.getValue().length()>4 && strError.getValue().substring(0, 4).equals("连接超时"))
			{
				final StringWrapper fstrError=strError;
				activity.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						SoundUtil.PlayConnectFail();
				    	SelfDialog.Prompt(activity, "服务器连接失败::" + fstrError.getValue());											
					}   		    					
				});
				iRetCode=-1;				
			}
			else
			{
				// A zero check result wins outright; an empty validity date from the server is
				// stored as 00000000, which the fallback below treats as never expiring.
				if (iRetCodeIbs==0)
				{
					if (validTime.getValue().equals("") )
						ApplicationSetting.setValidTime("00000000");
					else
						ApplicationSetting.setValidTime(validTime.getValue());
					SoundUtil.PlayRegisterSucess();
					iRetCode=0;		
				}
				else if( ! strValidTime.equals("") && (strValidTime.equals("00000000")||strValidTime.compareTo(curDate)>=0) && iRetCodeIbs>=0)
				{
					//本地记录的有效期未到
					SoundUtil.PlayRegisterSucess();
					// Reached when the check gave a non-negative, non-zero code and the stored
					// date is 00000000 or not before today; a date equal to today still counts as
					// valid.
					iRetCode=0;				
				}
				else
				{
					//检查不到有效的注册状态，需要重新申请注册
					IbsService ibsService=new IbsService();
					// An empty authorization code is sent first; -3 means the server wants one,
					// which is left for autoRegisterSync to ask the user for.
					iRetCode=ibsService.ApplyRegister("", ApplicationSetting.getCompany(), ApplicationSetting.getEmail(),"",register, validTime, strError);
					switch (iRetCode)
					{
						case -3://需要询问授权密码
							break;
						case 0:
							// A granted registration stores its validity date and re-runs
							// CheckRegister with the returned register value before 0 is reported.
							ApplicationSetting.setValidTime(validTime.getValue());
							//再重新进行注册
							ClientApi.CheckRegister(register, ApplicationSetting.Ibs_AppId, strAppName,HaveCheckOnServer, validTime, strError);	
							SoundUtil.PlayRegisterSucess();
							iRetCode=0;				
							break;
						default:		
							//提示申请注册错误
							activity.runOnUiThread(new Runnable()
							{
								public void run() {
									SoundUtil.PlayRegisterFail();
									SelfDialog.Prompt(activity, "申请注册错误:" + strError.getValue());
								}						
							});
							//直接退出
							SoundUtil.PlayRegisterFail();
							// Any other ApplyRegister code, positive or negative, collapses to -1,
							// so callers see only -1, 0 or -3.
							iRetCode=-1;
							break;						
					}
				}
						
			}
		}
		return iRetCode;
	}
}
