/*
 * Edits where scanned codes are uploaded: a server IP split across four fields and a port, plus
 * check boxes for use_muse_ip, the bar scanner and transfer sending. The three check boxes write
 * to ApplicationSetting as soon as they change. The IP and port are written only by submitData,
 * which validates the fields and then saves the IP and the port in turn. The back button, the back
 * and home keys, and the buttons that open the code and transfer screens all go through submitData
 * and move on only when it returns true. A server lookup dialog can fill the four IP fields.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.listener.InputListener;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

/**
 * 扫码设置界面
 */
public class BarScannerSetActivity extends BaseActivity implements View.OnClickListener {
	// 页面控件定义
	private EditText one_ip, two_ip, three_ip, four_ip;
	private EditText port_edittext;
	private Button lookserver_button;
	private Button back_button;
	// 存放ip地址
	private String[] ipParam;

	/**
	 * These two boxes persist on every toggle, unlike the IP and port.
	 */
	CheckBox use_barscanner_checkbox, tran_send_checkbox;
	private Button barscanner_button, tranedit_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
			setContentView(R.layout.activity_bar_scanner_set);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setContentView(R.layout.activity_bar_scanner_set);
		}
		TextView title_textview = (TextView) this.findViewById(R.id.title_textview);
		title_textview.setText("扫码上传设置");
		back_button = (Button) this.findViewById(R.id.back_button);
		back_button.setOnClickListener(this);

		Button back_home_button = (Button) this.findViewById(R.id.back_home_button);
		back_home_button.setVisibility(View.INVISIBLE);

		ApplicationSetting.ScaleView(getWindow().getDecorView());

		scanner_ip_layout = (LinearLayout) findViewById(R.id.scanner_ip_layout);

		use_muse_ip_checkbox = (CheckBox) findViewById(R.id.use_muse_ip_checkbox);
		// setChecked runs before the listener is attached, so it does not trigger it; that is why
		// the layout visibility is also set explicitly below.
		use_muse_ip_checkbox.setChecked(ApplicationSetting.getScannerUseMuseIp());
		use_muse_ip_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// While checked, the manual IP fields are hidden, and saveIpMethod then accepts a
				// failed host IP save.
				ApplicationSetting.setScannerUseMuseIp(isChecked);
				if (isChecked) {
					scanner_ip_layout.setVisibility(View.GONE);
				} else {
					scanner_ip_layout.setVisibility(View.VISIBLE);
				}
			}
		});

		if (ApplicationSetting.getScannerUseMuseIp()) {
			scanner_ip_layout.setVisibility(View.GONE);
		} else {
			scanner_ip_layout.setVisibility(View.VISIBLE);
		}

		lookserver_button = (Button) this.findViewById(R.id.lookserver_button);
		lookserver_button.setOnClickListener(this);

		one_ip = (EditText) findViewById(R.id.one_ip);
		two_ip = (EditText) findViewById(R.id.two_ip);
		three_ip = (EditText) findViewById(R.id.three_ip);
		four_ip = (EditText) findViewById(R.id.four_ip);

		// The stored address comes back as an array whose first four entries fill the fields in
		// order.
		ipParam = ApplicationSetting.getScannerHostIP();

		one_ip.setText(ipParam[0]);
		two_ip.setText(ipParam[1]);
		three_ip.setText(ipParam[2]);
		four_ip.setText(ipParam[3]);

		port_edittext = (EditText) findViewById(R.id.port_edittext);
		// The port is stored as an int and shown as text; it goes back to setScannerPort as a
		// string.
		port_edittext.setText(Integer.toString(ApplicationSetting.getScannerPort()));

		use_barscanner_checkbox = (CheckBox) findViewById(R.id.use_barscanner_checkbox);
		use_barscanner_checkbox.setChecked(ApplicationSetting.getUseBarScanner());
		use_barscanner_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ApplicationSetting.setUseBarScanner(isChecked);
			}
		});

		tran_send_checkbox = (CheckBox) findViewById(R.id.tran_send_checkbox);
		tran_send_checkbox.setChecked(ApplicationSetting.getTranSend());
		tran_send_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ApplicationSetting.setTranSend(isChecked);
			}
		});

		tranedit_button = (Button) findViewById(R.id.tranedit_button);
		tranedit_button.setOnClickListener(this);

		barscanner_button = (Button) findViewById(R.id.barscanner_button);
		barscanner_button.setOnClickListener(this);
	}

	/**
	 * Declared here but assigned in onCreate; read by the check-box listener and by saveIpMethod.
	 */
	LinearLayout scanner_ip_layout;
	CheckBox use_muse_ip_checkbox;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lookserver_button:
			// 选择服务器ip
			SelfDialog.LookServer(BarScannerSetActivity.this, "扫码上传服务", ApplicationSetting.getScannerPort(), new InputListener() {
				@Override
				public void Process(View parent, String oldcode, String newcode) {
					// The dot is escaped because split takes a regex. A reply with four
					// dot-separated parts fills the fields in order, fewer parts leave the fields
					// unchanged, and parts past the fourth are dropped.
					String[] ipaddress = newcode.split("\\.");
					if (ipaddress.length >= 4) {
						one_ip.setText(ipaddress[0]);
						two_ip.setText(ipaddress[1]);
						three_ip.setText(ipaddress[2]);
						four_ip.setText(ipaddress[3]);
					}
				}
			});
			break;
		// The next screen opens only if the current IP and port were saved.
		case R.id.barscanner_button:
			if (submitData()) {
				startActivity(new Intent(BarScannerSetActivity.this, BarScannerCodeActivity.class));
			}
			break;
		case R.id.tranedit_button:
			if (submitData()) {
				startActivity(new Intent(BarScannerSetActivity.this, EditTranActivity.class));
			}
			break;
		case R.id.back_button:
			Back_fun();
			break;
		}
	}

	private void Back_fun(){
		if (submitData()) {
			finish();
		}
	}

	private boolean submitData() {
		// && short-circuits: if the IP save fails, the port is not saved and no second prompt
		// appears.
		return saveIpMethod() && savePortMethod();
	}

	/**
	 * 保存扫码上传服务器端口
	 */
	private boolean savePortMethod() {
		// The IP fields are checked again here, which also rebuilds ipParam; the port text is
		// passed unparsed, and setScannerPort's result decides success.
		if (verifyIp()) {
			if(ApplicationSetting.setScannerPort(port_edittext.getText().toString())){		
				return true;
			}else {
				SelfDialog.Prompt(BarScannerSetActivity.this, "扫码上传服务器端口设置失败");
			}
		}
		return false;
	}

	private boolean saveIpMethod() {
		if (verifyIp()) {
			// With use_muse_ip checked, a failed host IP save still counts as success, though all
			// four fields must still be non-empty to get here.
			if (ApplicationSetting.setScannerHostIP(ipParam) || use_muse_ip_checkbox.isChecked()) {
				return true;
			} else {
				SelfDialog.Prompt(BarScannerSetActivity.this, "服务器IP地址设置失败");
			}
		}
		return false;
	}

	/**
	 * 验证ip
	 */
	private boolean verifyIp() {
		// 校验服务器IP
		ipParam = new String[4];
		// ipParam is replaced on every call with the current field text, so saveIpMethod saves
		// what is on screen now.
		ipParam[0] = one_ip.getText().toString();
		ipParam[1] = two_ip.getText().toString();
		ipParam[2] = three_ip.getText().toString();
		ipParam[3] = four_ip.getText().toString();
		boolean valid = true;
		// Only emptiness is checked, with blanks trimmed, segment by segment; the first empty one
		// is reported and the rest are not, so at most one prompt appears.
		if (ipParam[0] == null || ipParam[0].trim().equals("")) {
			SelfDialog.Prompt(BarScannerSetActivity.this, "请输入第一个IP段");
			valid = false;
		} else if (ipParam[1] == null || ipParam[1].trim().equals("")) {
			SelfDialog.Prompt(BarScannerSetActivity.this, "请输入第二个IP段");
			valid = false;
		} else if (ipParam[2] == null || ipParam[2].trim().equals("")) {
			SelfDialog.Prompt(BarScannerSetActivity.this, "请输入第三个IP段");
			valid = false;
		} else if (ipParam[3] == null || ipParam[3].trim().equals("")) {
			SelfDialog.Prompt(BarScannerSetActivity.this, "请输入第四个IP段");
			valid = false;
		}
		return valid;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Settings are saved first. The key is consumed, so only a successful save closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			Back_fun();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
