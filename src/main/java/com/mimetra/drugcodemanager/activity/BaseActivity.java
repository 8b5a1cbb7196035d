/*
 * Base for the app's screens: its onCreate does shared setup, onStart closes any wait prompt, and
 * MyStartActivity with MyBack_fun returns to the screen that opened the current one.
 */
package com.mimetra.drugcodemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mimetra.drugcodemanager.bean.Users;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.FileHelper;
import com.mimetra.ibs.android.AndroidClientFrameWork;

public class BaseActivity extends Activity {
	private Users user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup is skipped when FileHelper.database_path is already set.
		if (FileHelper.database_path == null) {
			try {
				// FileHelper goes first because the framework init takes
				// FileHelper.CurrentVersionDataRoot; ApplicationSetting follows.
				FileHelper.init(this);
				AndroidClientFrameWork.init(getApplicationContext(), FileHelper.CurrentVersionDataRoot);

				ApplicationSetting.init(this);
			} catch (Exception e) {
				// A setup failure is shown, and dismissing the prompt kills the process.
				SelfDialog.Prompt(this, e.toString(), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				});
			}
		}
		initData();
	}

	private void initData() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		SelfDialog.CloseWaitPrompt();
	}

	/**
	 * 界面完整跳转
	 */
	protected void MyStartActivity(Activity activity, Class<?> newActivity) {
		Intent intent = new Intent(activity, newActivity);

		// The caller's class travels as the "parentActivity" extra, which MyBack_fun reads to
		// reopen that screen.
		intent.putExtra("parentActivity", activity.getClass());
		startActivity(intent);
	}

	/**
	 * 关闭界面
	 */
	protected void MyBack_fun() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// MyStartActivity's extras name the screen to reopen; a screen started without extras just
		// closes.
		Class<?> acti = bundle == null ? null : (Class<?>) bundle.get("parentActivity");
		if (acti != null) {
			Intent newIntent = new Intent(this, acti);
			startActivity(newIntent);
		}
		finish();
	}
}
