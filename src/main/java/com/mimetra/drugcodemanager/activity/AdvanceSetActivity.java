/*
 * Shows and edits the resend count, connect timeout, processing timeout, ADB-work flag and display
 * scale. onCreate wires the buttons, and initData copies the current values from the Config
 * singleton into the text views and check box. Each choice button opens a SelfDialog list, and a
 * new pick only rewrites its text view. Nothing reaches Config until submitData parses those texts
 * back into it and calls Save, which Back_fun runs before closing. The display scale is the
 * exception: it is stored through ApplicationSetting at once and offers a restart.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.bean.JsonBean;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.listener.SelectItemListener;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.ibs.client.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * 高级参数设置界面
 */
public class AdvanceSetActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The text views double as the pending values: choices land here as digit strings, and
	 * submitData parses them into Config.
	 */
	TextView resendTime_textview, connectTimeout_textview, dealTimeout_textview, fontScale_textview;
	Button resendTime_button, connectTimeout_button, dealTimeout_button, fontScale_button;
	CheckBox chk_adbwork;
	/**
	 * Set in initData from Config.getInstance(); submitData writes into this same instance before
	 * saving.
	 */
	Config config;
	private Button back_button, back_home_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a device named LK1180 the screen is locked to landscape.
		if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
			setContentView(R.layout.activity_advance_set);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setContentView(R.layout.activity_advance_set);
		}
		TextView title_textview = (TextView) this.findViewById(R.id.title_textview);
		title_textview.setText("高级参数设置");
		back_home_button = (Button) this.findViewById(R.id.back_home_button);
		back_home_button.setVisibility(View.INVISIBLE);

		// ScaleView runs after setContentView so that the inflated view tree exists to be scaled.
		ApplicationSetting.ScaleView(getWindow().getDecorView());

		resendTime_textview = (TextView) findViewById(R.id.resendTime_textview);
		connectTimeout_textview = (TextView) findViewById(R.id.connectTimeout_textview);
		dealTimeout_textview = (TextView) findViewById(R.id.dealTimeout_textview);
		fontScale_textview = (TextView) findViewById(R.id.fontScale_textview);

		resendTime_button = (Button) findViewById(R.id.resendTime_button);
		connectTimeout_button = (Button) findViewById(R.id.connectTimeout_button);
		dealTimeout_button = (Button) findViewById(R.id.dealTimeout_button);
		fontScale_button = (Button) findViewById(R.id.fontScale_button);

		resendTime_button.setOnClickListener(this);
		connectTimeout_button.setOnClickListener(this);
		dealTimeout_button.setOnClickListener(this);
		fontScale_button.setOnClickListener(this);

		chk_adbwork = (CheckBox) findViewById(R.id.chk_adbwork);

		back_button = (Button) this.findViewById(R.id.back_button);
		back_button.setOnClickListener(this);

		back_home_button = (Button) this.findViewById(R.id.back_home_button);
		back_home_button.setOnClickListener(this);
		back_home_button.setVisibility(View.INVISIBLE);

		// initData runs only after every view is looked up, since it writes into the text views
		// and check box.
		initData();
	}

	private void initData() {
		config = Config.getInstance();
		resendTime_textview.setText(Integer.toString(config.resendTimes));
		connectTimeout_textview.setText(Integer.toString(config.conn_timeout));
		dealTimeout_textview.setText(Integer.toString(config.timeout));
		// ScaleIndex selects the ScaleList entry whose name labels the current scale.
		fontScale_textview.setText(ApplicationSetting.ScaleList.get(ApplicationSetting.ScaleIndex).name);
		chk_adbwork.setChecked(config.bAdbwork);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.connectTimeout_button:
			// Options are JsonBeans whose id is the number of seconds as text and whose name is
			// the label shown.
			List<JsonBean> advlist = new ArrayList<JsonBean>();
			JsonBean json = new JsonBean();
			json.id = "5";
			json.name = "5 秒";
			advlist.add(json);

			json = new JsonBean();
			json.id = "10";
			json.name = "10 秒";
			advlist.add(json);

			json = new JsonBean();
			json.id = "15";
			json.name = "15 秒";
			advlist.add(json);

			json = new JsonBean();
			json.id = "20";
			json.name = "20 秒";
			advlist.add(json);

			// The current value is rebuilt from the text view rather than taken from the list, so
			// it carries whatever the view shows, even a number like 30 that is not among the four
			// options.
			json = new JsonBean();
			json.id = connectTimeout_textview.getText().toString();
			json.name = json.id + " 秒";
			SelfDialog.SelectView(AdvanceSetActivity.this, advlist, json, new SelectItemListener() {
				@Override
				public void Process(View parent, JsonBean oldJsonBean, JsonBean newJsonBean, int Position) {
					// Picking the option already shown does nothing. For example, with "10" shown,
					// picking "20 秒" sets the text to "20", which becomes config.conn_timeout = 20
					// only when submitData runs.
					if (!oldJsonBean.id.equals(newJsonBean.id)) {
						connectTimeout_textview.setText(newJsonBean.id);
					}
				}
			});
			break;
		case R.id.dealTimeout_button:
			// This is the same 5, 10, 15 and 20 second list as the connect timeout, here feeding
			// dealTimeout_textview, which submitData stores in config.timeout.
			advlist = new ArrayList<JsonBean>();
			json = new JsonBean();
			json.id = "5";
			json.name = "5 秒";
			advlist.add(json);

			json = new JsonBean();
			json.id = "10";
			json.name = "10 秒";
			advlist.add(json);

			json = new JsonBean();
			json.id = "15";
			json.name = "15 秒";
			advlist.add(json);

			json = new JsonBean();
			json.id = "20";
			json.name = "20 秒";
			advlist.add(json);

			json = new JsonBean();
			json.id = dealTimeout_textview.getText().toString();
			json.name = json.id + " 秒";
			SelfDialog.SelectView(AdvanceSetActivity.this, advlist, json, new SelectItemListener() {
				@Override
				public void Process(View parent, JsonBean oldJsonBean, JsonBean newJsonBean, int Position) {
					if (!oldJsonBean.id.equals(newJsonBean.id)) {
						dealTimeout_textview.setText(newJsonBean.id);
					}
				}
			});
			break;
		case R.id.resendTime_button:
			// Resend choices are counts 0 to 3, labelled with 次; 0 is a valid pick and parses to
			// config.resendTimes = 0.
			advlist = new ArrayList<JsonBean>();
			json = new JsonBean();
			json.id = "0";
			json.name = "0 次";
			advlist.add(json);

			json = new JsonBean();
			json.id = "1";
			json.name = "1 次";
			advlist.add(json);

			json = new JsonBean();
			json.id = "2";
			json.name = "2 次";
			advlist.add(json);

			json = new JsonBean();
			json.id = "3";
			json.name = "3 次";
			advlist.add(json);

			json = new JsonBean();
			json.id = resendTime_textview.getText().toString();
			json.name = json.id + " 次";
			SelfDialog.SelectView(AdvanceSetActivity.this, advlist, json, new SelectItemListener() {
				@Override
				public void Process(View parent, JsonBean oldJsonBean, JsonBean newJsonBean, int Position) {
					if (!oldJsonBean.id.equals(newJsonBean.id)) {
						resendTime_textview.setText(newJsonBean.id);
					}
				}
			});
			break;
		case R.id.fontScale_button:
			// The font scale uses the shared ScaleList directly, so Position is an index into that
			// list and is passed as-is to setFontScaleIndex.
			final JsonBean jsonBean = ApplicationSetting.ScaleList.get(ApplicationSetting.ScaleIndex);
			SelfDialog.SelectView(AdvanceSetActivity.this, ApplicationSetting.ScaleList, jsonBean, new SelectItemListener() {
				@Override
				public void Process(View parent, JsonBean oldJsonBean, JsonBean newJsonBean, int Position) {
					if (!oldJsonBean.id.equals(newJsonBean.id)) {
						// Unlike the other settings, this is saved at once, before and regardless
						// of the restart answer; until a restart only the label changes.
						ApplicationSetting.setFontScaleIndex(Position);
						fontScale_textview.setText(newJsonBean.name);

						SelfDialog.ConfirmAndCancel(AdvanceSetActivity.this, "显示比例重新启动才能生效,\r\n现在重启吗？", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// To restart, the app's launch intent is started in a new task,
								// and then the current process is killed so the app comes back up
								// under the stored scale.
								Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);

								// 杀死该应用进程
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});
					}
				}
			});
			break;
		// Both back buttons save first; back_home_button is made invisible in onCreate, so
		// normally only back_button reaches here.
		case R.id.back_button:
			Back_fun();
			break;
		case R.id.back_home_button:
			Back_fun();
			break;
		}
	}

	// 提交数据
	private boolean submitData() {
		// A parse error or a failed Save lands in the catch, which shows the exception text and
		// returns false, so Back_fun keeps the screen open. Fields assigned before the failure
		// stay changed in the in-memory Config.
		try {
			config.resendTimes = Integer.parseInt(resendTime_textview.getText().toString());
			config.conn_timeout = Integer.parseInt(connectTimeout_textview.getText().toString());
			config.timeout = Integer.parseInt(dealTimeout_textview.getText().toString());
			config.bAdbwork = chk_adbwork.isChecked();
			// Save reports failure by returning false; its lastError is rethrown so the same
			// prompt shows it.
			if (!config.Save())
				throw new Exception(config.lastError);
			return true;
		} catch (Exception ex) {
			SelfDialog.Prompt(AdvanceSetActivity.this, "设置参数错误:" + ex.toString());
			return false;
		}
	}

	private void Back_fun(){
		// The screen closes only after a successful save.
		if (submitData()) {
			this.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_advance_set, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings menu item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
