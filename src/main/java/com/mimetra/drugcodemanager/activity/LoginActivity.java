/*
 * Runs the login screen, which first shows a start cover image. Two seconds after creation it
 * checks a stored upgrade version against the installed one and offers an upgrade, and otherwise
 * moves on to doStart. doStart logs in automatically when auto-login is on and the saved operator
 * succeeds, opening StockActivity and hiding the cover after five seconds. If not, it hides the
 * cover at once. One operatorBean is shared throughout: initData loads it from the saved user,
 * verifyLoginData overwrites its id and password from the text fields, and userLogin checks it.
 * While onShowCover is true, back and home are swallowed.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.bean.OperatorBean;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.service.HttpService;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.FileHelper;
import com.mimetra.drugcodemanager.utils.FormatTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private TextView version_textview;
	private TextView app_name_textview;
    private TextView device_textview;
	private Button singup_button;
	private LinearLayout set_layout;
	private LinearLayout download_layout;
	private LinearLayout   about_layout;
	private EditText username_et;
	private EditText password_et;
	private ImageView app_logo_image;
	
	private ImageView start_cover;
	private CheckBox autologin_checkbox;
	private String username_String;
	private String password_String;
	private String url;
	private TextView txt_desc_textView;

	private Map<String, String> dataMap;

	private Intent intent;
	
	private String oldFilePath;

	private OperatorBean operatorBean;
	
	//屏幕布局参数
	LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * Stays true until doStart hides the cover, and onKeyDown uses it to ignore back and home
	 * while the cover is up.
	 */
	private boolean check = true;
	private boolean onShowCover = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// LK1180 gets its own layout and a fixed landscape orientation.
		if(ApplicationSetting.Scanner_Device_Name.equals("LK1180")){
		setContentView(R.layout.activity_login_lk);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }else{
	    setContentView(R.layout.activity_login);
	    }
		ApplicationSetting.ScaleView(getWindow().getDecorView());
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.getDeviceId();

		// initComponent must come first, because initData writes into the fields and checkbox it
		// looks up, and getImgFromLocal needs start_cover.
		initComponent();
		initData();
		// With no stored advert image name, the cover keeps the image from the layout.
		if(ApplicationSetting.getAdvertImageName().length() != 0){
			this.getImgFromLocal(ApplicationSetting.getAdvertImageName());
		}
		
		//检查软件升级,之后进行免登处理
		Handler checkUpgrade = new Handler();
		// The two-second delay keeps the cover visible before any upgrade dialog or login happens.
		checkUpgrade.postDelayed(new Runnable() {
			@Override
			public void run() {
				String upgradeVersionName = ApplicationSetting.getUpgradeVersionName();
				// Compared part by part as numbers, so for example "1.10" is newer than "1.9".
				if(upgradeVersionName.length() != 0 && isNewerVersion(upgradeVersionName, ApplicationSetting.getVersionName())){
					SelfDialog.ConfirmAndCancel(LoginActivity.this,"发现新版本< "+upgradeVersionName+" >是否升级?", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									doUpgrade();
								}
							},
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Declining the upgrade still continues normal start-up.
									doStart();
								}
							});
				}else {
					doStart();
				}
			}
		},2000);
	}

	private void doStart(){
		// Thanks to short-circuiting, userLogin is only tried when auto-login is enabled.
		if (ApplicationSetting.getAutoLogin() && ApplicationSetting.userLogin(operatorBean)) {
			startActivity(new Intent(LoginActivity.this,StockActivity.class));
			Handler handler = new Handler();
			// The cover stays over this screen for five seconds after StockActivity is started,
			// and back and home stay blocked until it goes.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onShowCover = false;
					start_cover.setVisibility(View.GONE);
				}
			}, 5000);
		}else{
			onShowCover = false;
			start_cover.setVisibility(View.GONE);
		}
	}

	/**
	 * Compares dotted versions part by part; parts of digits compare as numbers, others as text.
	 */
	private static boolean isNewerVersion(String version, String installed) {
		String[] a = version.split("\\."), b = installed.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A missing part counts as "0", so "2" and "2.0" are equal and the result is false.
			String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
			// Numeric comparison is used only for parts of 1 to 9 digits, which always fit in an
			// int. Longer or non-digit parts compare as strings, so "2a" against "2b" gives a
			// negative difference, meaning not newer.
			int diff = x.matches("\\d{1,9}") && y.matches("\\d{1,9}") ? Integer.parseInt(x) - Integer.parseInt(y) : x.compareTo(y);
			if (diff != 0)
				return diff > 0;
		}
		return false;
	}

	private void doUpgrade(){
		// The callback passed to the download continues start-up through doStart.
		HttpService.downLoadApkFromService(this, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doStart();
			}
		});
	}
	
	private void getImgFromLocal(String imageName){
		try {
			String imagePath = FileHelper.tmp_photo_path+imageName;
			File file = new File(imagePath);
			// A missing file leaves the cover as it is, and any read error is printed and ignored.
			if(file.exists()){
				InputStream iStream = new FileInputStream(file);
				Drawable drawable = FormatTools.getInstance().InputStream2Drawable(iStream);
				start_cover.setBackgroundDrawable(drawable);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initData() {
        operatorBean = ApplicationSetting.getSaveLoginUser();
		// Clears any operator logged in earlier, so returning to this screen starts logged out.
		ApplicationSetting.loginOperatorBean = null;
		username_et.setText(operatorBean.id);
		password_et.setText(operatorBean.password);
		autologin_checkbox.setChecked(ApplicationSetting.getAutoLogin());
	}

	private void initComponent() {
		start_cover = (ImageView)findViewById(R.id.start_cover_imageview);
		start_cover.setVisibility(View.VISIBLE);
		
		autologin_checkbox = (CheckBox)findViewById(R.id.autologin_checkbox);
        autologin_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		// The setting is written on every change, including the setChecked call in
        		// initData.
        		ApplicationSetting.setAutologin(isChecked);
			}
		});
		
		set_layout = (LinearLayout) this.findViewById(R.id.set_layout);
		set_layout.setOnClickListener(this);

		about_layout = (LinearLayout)this.findViewById(R.id.about_layout);
		about_layout.setOnClickListener(this);

		download_layout = (LinearLayout) this.findViewById(R.id.download_layout);
		download_layout.setOnClickListener(this);

		username_et = (EditText) this.findViewById(R.id.username_et);
		password_et = (EditText) this.findViewById(R.id.password_et);
		singup_button = (Button) this.findViewById(R.id.singup_button);
		singup_button.setOnClickListener(this);

		version_textview = (TextView) this.findViewById(R.id.txt_version_textview);
		version_textview.setText(ApplicationSetting.getVersionName());

		app_name_textview = (TextView)this.findViewById(R.id.app_name_textview);
		app_name_textview.setText(ApplicationSetting.app_Name);

		app_logo_image = (ImageView)this.findViewById(R.id.app_logo_image);
		app_logo_image.setBackgroundResource(ApplicationSetting.App_logo_id);

		device_textview = (TextView)this.findViewById(R.id.txt_device_textview);
		device_textview.setText("("+ ApplicationSetting.Scanner_Device_Name+")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.singup_button:
			// Only a non-blank username is required here. The company name is then checked before
			// the email, and only the first missing one is reported.
			if (verifyLoginData()) {
				String corpName =  ApplicationSetting.getCompany();
				String email = ApplicationSetting.getEmail();
				String msg = "";
				if(corpName == null || corpName.length()==0)
				{
					msg = "企业名称为空是否设置？";
				}else if(email == null || email.length() == 0){
					msg = "电子邮箱为空是否设置？";
				}
				// When either value is missing, login is not tried, and confirming opens
				// SetActivity.
				if(msg.length() > 0){
					SelfDialog.ConfirmAndCancel(LoginActivity.this, msg, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							intent = new Intent(LoginActivity.this,SetActivity.class);
							startActivity(intent);
						}
					});
				}else if(!ApplicationSetting.userLogin(operatorBean)){
					SelfDialog.Prompt(LoginActivity.this,"用户名或口令错误,请重新输入");
					break;
				}else {
					
					// Reached only when userLogin accepted the id and password just copied from
					// the fields.
					SelfDialog.WaitLoad(LoginActivity.this);
					startActivity(new Intent(LoginActivity.this,StockActivity.class));
				}

			}
			break;
		case R.id.about_layout:
			SelfDialog.WaitLoad(LoginActivity.this);
			intent = new Intent(LoginActivity.this,AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.set_layout:
			intent = new Intent(LoginActivity.this,SetActivity.class);
			SelfDialog.WaitLoad(LoginActivity.this);
			startActivity(intent);
			break;
		case R.id.download_layout:
			SelfDialog.WaitLoad(LoginActivity.this);
			intent = new Intent(LoginActivity.this,DownloadActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}
	
	
	/**
	 * Copies both fields into the shared operatorBean before checking, so the bean userLogin
	 * receives holds exactly what was typed. An empty password passes this check.
	 */
	private boolean verifyLoginData() {
		boolean isOk = true;
		operatorBean.id = username_et.getText().toString();
		operatorBean.password = password_et.getText().toString();
		if (operatorBean.id == null || operatorBean.id.trim().equals("")) {
			SelfDialog.Prompt(LoginActivity.this,"请输入用户名");
			isOk = false;
			return isOk;
		} else
			isOk = true;
		return isOk;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
		    // The key is consumed: while the cover is showing nothing else happens, after it the
		    // confirm dialog decides.
		    if(onShowCover){
		    	return true;
		    }else{
		        exitApp();
		        return true;
		    }
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming kills the whole process, not just this activity.
	 */
	public void exitApp() {
		SelfDialog.ConfirmAndCancel(LoginActivity.this,"确定要退出应用吗？", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
