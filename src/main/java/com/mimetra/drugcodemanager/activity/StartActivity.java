/*
 * Launch screen that initializes files, the conversion check, the client framework and settings,
 * then routes to the welcome pages after an upgrade or to login otherwise. initApp returns an
 * empty string on success or an error message. doStart either opens the next screen and finishes,
 * or shows the message and finishes once it is clicked away.
 */
package com.mimetra.drugcodemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.service.HttpService;
import com.mimetra.drugcodemanager.upgrade.UpgradeUtil;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.FileHelper;
import com.mimetra.ibs.android.AndroidClientFrameWork;

public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both branches use the same layout; LK1180 only adds the landscape orientation.
		if(ApplicationSetting.Scanner_Device_Name.equals("LK1180")){
			setContentView(R.layout.activity_start);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	//横屏
		}else{
			setContentView(R.layout.activity_start);
		}
		
		doStart(initApp());
	}
	private String initApp(){
		String strResult;
		try{
			FileHelper.init(getApplicationContext());
			// A non-empty result from CheckConvert is returned as the error and skips the rest of
			// startup.
			strResult = UpgradeUtil.CheckConvert();
			if(strResult.length()==0){
				// The framework is given FileHelper.CurrentVersionDataRoot, which is read only
				// after FileHelper.init above. It loads ibsconfig.ini first: ApplicationSetting.init
				// points the PC barcode client at the IBS server's address from it.
				boolean bFrameWork = AndroidClientFrameWork.init(getApplicationContext(),FileHelper.CurrentVersionDataRoot);
				ApplicationSetting.init(getApplicationContext());
				HttpService.checkUpgradeFromService();		// 向服务器获取升级信息
				// The settings init and the upgrade request run even when the framework failed;
				// its lasterror is then returned.
				if(!bFrameWork){
					strResult = AndroidClientFrameWork.lasterror;
				}else{
					strResult = "";
				}
			}
		}catch(Exception ex){
			// Any exception becomes the prompt text instead of stopping the launch.
			strResult = "启动异常:"+ex.toString();
		}
		return strResult;
	}
	private void doStart(String strResult) {
		if(strResult==null || strResult.length()==0){
			// After an upgrade the database is copied before the welcome pages open, and the
			// version name is saved after the welcome activity is started.
			if (ApplicationSetting.isUpGrade()) {
				FileHelper.copyAssetsDataBase();			// 拷贝药品数据库到指定的文件夹
				SelfDialog.CloseWaitPrompt();
				startActivity(new Intent(StartActivity.this, WelcomeActivity.class));
				ApplicationSetting.SaveVersionName();
			} else {
				startActivity(new Intent(StartActivity.this, LoginActivity.class));
			}

			finish();
		}else{
			SelfDialog.Prompt(this, strResult, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_start, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
