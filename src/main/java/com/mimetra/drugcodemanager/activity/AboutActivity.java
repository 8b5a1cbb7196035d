/*
 * Shows an about screen that fills its views from the static values in ApplicationSetting: app
 * name, logo resource, version name and scanner device name. It also shows a device identifier
 * read from TelephonyManager. The scanner device name decides both the layout and the screen
 * orientation. The back button and the back or home key all lead to Back_fun, which calls
 * SelfDialog.WaitLoad and then closes the activity.
 */
package com.mimetra.drugcodemanager.activity;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

/**
 * 关于我们
 * 
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private ImageView app_logo_image;
	private TextView scan_type_textview;
	private TextView version_textview;
	private TextView app_name_textview;
	private TextView sn_text;
	private Button back_button;
	private Button back_home_button;
	private EditText one_code, two_code, three_code, four_code;
	private Button register_button;
	private Button register2_button;
	private Button set_button;
	private Button save_button;
	private TextView tiperror;
	private LinearLayout registered, not_register;
	private boolean flag = false;
	private Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// For the device name "LK1180" the screen is locked to landscape and the _lk layout is
		// used. Both layouts must define every id that initComponent looks up, or findViewById
		// returns null and the calls that follow throw.
		if (ApplicationSetting.Scanner_Device_Name
				.equals("LK1180")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.activity_about_lk);
		} else {
			setContentView(R.layout.activity_about);
		}
		((TextView) findViewById(R.id.title_textview)).setText("关于");
		((Button) findViewById(R.id.back_home_button))
				.setVisibility(View.INVISIBLE);
		// Scaling happens before initComponent, so every view that initComponent configures
		// already belongs to the scaled hierarchy.
		ApplicationSetting.ScaleView(getWindow().getDecorView());
		initComponent();
		initData();
	}

	private void initComponent() {
		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		back_home_button = (Button) findViewById(R.id.back_home_button);
		back_home_button.setOnClickListener(this);
		sn_text = (TextView) findViewById(R.id.sn_text);
		version_textview = (TextView) findViewById(R.id.version_textview);
		// If the version lookup throws, the stack trace is printed and the text view keeps the
		// text from its layout.
		try {
			version_textview.setText(ApplicationSetting.getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		app_name_textview = (TextView) findViewById(R.id.app_name_textview);
		app_name_textview.setText(ApplicationSetting.app_Name);
		app_logo_image = (ImageView) findViewById(R.id.app_logo_image);
		app_logo_image.setBackgroundResource(ApplicationSetting.App_logo_id);
		scan_type_textview = (TextView) findViewById(R.id.scan_type_textview);
		scan_type_textview.setText(ApplicationSetting.Scanner_Device_Name);
	}

	private void initData() {
		// getDeviceId can return null, so Build.SERIAL is the fallback and the label is never
		// given a null id.
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		String strDeviceID = tm.getDeviceId();
		if (strDeviceID == null) {
			strDeviceID = Build.SERIAL;
		}
		sn_text.setText(strDeviceID);
	}

	@Override
	public void onClick(View v) {
		// Only back_button acts here; back_home_button is registered as a listener but falls to
		// the default case and does nothing.
		switch (v.getId()) {
		case R.id.back_button:
			Back_fun();
			break;
		default:
			break;
		}
	}

	private void Back_fun() {
		SelfDialog.WaitLoad(this);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After Back_fun runs, the key is still passed to super, so the framework's default
		// handling for that key also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			Back_fun();
		}
		return super.onKeyDown(keyCode, event);
	}
}
