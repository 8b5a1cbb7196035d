/*
 * Settings screen that loads the stored server IP (as four segment fields), company name, email,
 * device ID, registration status, volume and history count into its widgets, and writes them back.
 * onCreate must call initComponent before initData, because initData fills the views that
 * initComponent looks up. The voice checkboxes, volume and history count are saved as soon as they
 * change. The IP, company and email are saved only when leaving by the back button or key, and
 * leaving is blocked until they pass validation.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.bean.JsonBean;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.listener.InputListener;
import com.mimetra.drugcodemanager.listener.SelectItemListener;
import com.mimetra.drugcodemanager.service.RegisterService;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.SoundUtil;
import com.mimetra.ibs.android.Base32EditText;
import com.mimetra.ibs.client.CDeviceID;
import com.mimetra.ibs.client.Config;

import java.util.ArrayList;
import java.util.List;

public class SetActivity extends BaseActivity implements View.OnClickListener{

	private Button back_home_button, back_button, register_button;
	private Button barscanner_set_button,advance_set_button;
	/**
	 * Holds the four IP segments. initData fills it from ApplicationSetting.GetHostIP, and each
	 * verifyIp call replaces it with a fresh array, which is the one SaveHostIP receives.
	 */
	private String[] ipParam;
	
	private Button volume_button, lookserver_button, history_reserve_count_button, function_set_button;
	private EditText one_ip, two_ip, three_ip, four_ip, email_name_edittext, email_host_edittext, company_name_edittext;
	public TextView volume_textview,txt_register_result, history_reserve_count_textview;
	public  Base32EditText txt_deviceid,txt_serialno;
	private CheckBox play_chinese_checkbox, play_scan_number_checkbox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the LK1180 scanner gets the alternate layout and a fixed landscape orientation;
		// every other device uses activity_set with the default orientation.
		if(ApplicationSetting.Scanner_Device_Name.equals("LK1180")){
			setContentView(R.layout.activity_set_lk);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	//横屏
		}else{
			setContentView(R.layout.activity_set);
		}
		
		// 设置文字资源
		TextView textview = (TextView) this.findViewById(R.id.title_textview);
		textview.setText("设置");
		Button backHomeButton = (Button)findViewById(R.id.back_home_button);
		backHomeButton.setVisibility(View.INVISIBLE);

		// Scaling runs after setContentView, so the inflated views exist, and before initComponent
		// wires them.
		ApplicationSetting.ScaleView(this.getWindow().getDecorView());
		initComponent();
		
		// 初始化数据
		initData();
	}
	private void initData() {
		ipParam=ApplicationSetting.GetHostIP();
		one_ip.setText(ipParam[0]);
		two_ip.setText(ipParam[1]);
		three_ip.setText(ipParam[2]);
		four_ip.setText(ipParam[3]);
		company_name_edittext.setText(ApplicationSetting.getCompany());
		String arr[] = ApplicationSetting.getEmail().split("@");
		if(arr.length>0){
			email_name_edittext.setText(arr[0]);
		}
		if(arr.length>1){
			email_host_edittext.setText(arr[1]);
		}
	
		// 设备ID号
		txt_deviceid.setText(CDeviceID.GetStrDeviceID());
		//注册结果
		txt_register_result = (TextView)findViewById(R.id.txt_register_result);
		//历史单据保留数量
		history_reserve_count_textview.setText(String.valueOf(ApplicationSetting.getReserveBillsCount()));
		// txt_register_result is looked up just above, so disp_register must stay after that
		// assignment.
		disp_register();
	}
	
	private void initComponent() {
		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		back_home_button = (Button) findViewById(R.id.back_home_button);
		back_home_button.setOnClickListener(this);
		back_home_button.setVisibility(View.INVISIBLE);
		
		function_set_button=(Button) findViewById(R.id.function_set_button);
		function_set_button.setOnClickListener(this);
		
		history_reserve_count_textview = (TextView) findViewById(R.id.history_reserve_count_textview);
		history_reserve_count_button = (Button) findViewById(R.id.history_reserve_count_button);
		history_reserve_count_button.setOnClickListener(this);
	
		//设备ID号
		txt_deviceid = (Base32EditText)findViewById(R.id.txt_deviceid);
		txt_deviceid.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
		
		// 服务器IP、邮箱和企业名称
		one_ip=(EditText)findViewById(R.id.one_ip);
		two_ip=(EditText)findViewById(R.id.two_ip);
		three_ip=(EditText)findViewById(R.id.three_ip);
		four_ip=(EditText)findViewById(R.id.four_ip);
		email_name_edittext=(EditText)findViewById(R.id.email_name_edittext);
		email_host_edittext=(EditText)findViewById(R.id.email_host_edittext);
		company_name_edittext=(EditText)findViewById(R.id.company_name_edittext);

		lookserver_button = (Button) findViewById(R.id.lookserver_button);
		lookserver_button.setOnClickListener(this);

		register_button = (Button) findViewById(R.id.register_button);//注册
		register_button.setOnClickListener(this);
		
		advance_set_button = (Button) findViewById(R.id.advance_set_button);
		advance_set_button.setOnClickListener(this);
		
		volume_textview = (TextView) findViewById(R.id.volume_textview);//volume音量设置
		// The stored volume is shown as its label; a value that is not in the list shows as the
		// middle level (see getVolumeJsonBean).
		JsonBean jsonBean = getVolumeJsonBean(Integer.toString(ApplicationSetting.getPlayVolume()));
		volume_textview.setText(jsonBean.name);
		volume_button = (Button) findViewById(R.id.volume_button);
		volume_button.setOnClickListener(this);
		
		play_chinese_checkbox = (CheckBox) findViewById(R.id.play_chinese_checkbox);
		boolean bPlayChinese = ApplicationSetting.getPlayChinese();
		play_chinese_checkbox.setChecked(bPlayChinese);
		// Each checkbox change updates the SoundUtil flag for the running app and persists it at
		// once, without waiting for the back button.
		play_chinese_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				SoundUtil.bPromptChinese = isChecked;
				ApplicationSetting.setPlayChinese(isChecked);
			}
		});
	
		play_scan_number_checkbox = (CheckBox) findViewById(R.id.play_scan_number_checkbox);
		boolean bPlayScanNumber = ApplicationSetting.getPlayScanNumber();
		play_scan_number_checkbox.setChecked(bPlayScanNumber);
		play_scan_number_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				SoundUtil.bPromptScanNumber = isChecked;
				ApplicationSetting.setPlayScanNumber(isChecked);
			}
		});
	}
	
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lookserver_button:// 查看服务器
			SelfDialog.LookServer(SetActivity.this, "IBS服务",Config.getInstance().port,new InputListener() {
				public void Process(View view, String oldcode, String newcode) {
					String[] ipaddress=newcode.split("\\.");
					if(ipaddress.length>=4){
						one_ip.setText(ipaddress[0]);
						two_ip.setText(ipaddress[1]);
						three_ip.setText(ipaddress[2]);
						four_ip.setText(ipaddress[3]);
					}
				}
			});

			break;
		case R.id.back_button:
			Back_fun();
			break;
		case R.id.back_home_button:
			Back_fun();
			break;
		case R.id.register_button://注册
			// Registration starts only if the IP fields are filled and saved; otherwise a prompt
			// has already been shown. The callback redraws the status and closes the wait prompt.
			if(saveIpMethod()){
				RegisterService.autoRegisterSync(SetActivity.this, new InputListener() {
					public void Process(View view, String oldcode, String newcode) {
						disp_register();
						SelfDialog.CloseWaitPrompt();
					}
				});
			}
				
			break;
		case R.id.function_set_button:// 功能设置
			startActivity(new Intent(this, FunctionSetActivity.class));
			break;
		case R.id.history_reserve_count_button:
			// Fixed choices run from 50 to 1000. currentBean is built from the stored count, so a
			// stored value outside this list is still passed as the current one.
			List<JsonBean> jsonBeanList3 = new ArrayList<JsonBean>();
			JsonBean JsonBean9 = new JsonBean();
			JsonBean9.id = "50";
			JsonBean9.name = "50 条";
			jsonBeanList3.add(JsonBean9);
			JsonBean JsonBean10 = new JsonBean();
			JsonBean10.id = "200";
			JsonBean10.name = "200 条";
			jsonBeanList3.add(JsonBean10);
			JsonBean JsonBean11 = new JsonBean();
			JsonBean11.id = "400";
			JsonBean11.name = "400 条";
			jsonBeanList3.add(JsonBean11);
			JsonBean JsonBean12 = new JsonBean();
			JsonBean12.id = "600";
			JsonBean12.name = "600 条";
			jsonBeanList3.add(JsonBean12);
			JsonBean JsonBean13 = new JsonBean();
			JsonBean13.id = "800";
			JsonBean13.name = "800 条";
			jsonBeanList3.add(JsonBean13);
			JsonBean JsonBean14 = new JsonBean();
			JsonBean14.id = "1000";
			JsonBean14.name = "1000 条";
			jsonBeanList3.add(JsonBean14);
			JsonBean currentBean = new JsonBean();
			currentBean.id = String.valueOf(ApplicationSetting.getReserveBillsCount());
			currentBean.name = currentBean.id + " 条";
			SelfDialog.SelectView(this, jsonBeanList3, currentBean, new SelectItemListener() {
				@Override
				public void Process(View view, JsonBean oldJsonBean, JsonBean newJsonBean, int position) {
					// Only a different choice is saved. The text view then shows the bare number,
					// without the unit suffix used in the list.
					if (!oldJsonBean.id.equals(newJsonBean.id)) {// 选择的数量与以前不同时
						// 设置名称和数据
						ApplicationSetting.setReserveBillsCount(Integer.parseInt(newJsonBean.id));
						history_reserve_count_textview.setText(newJsonBean.id);
					}
				}
			});
			break;	
		case R.id.volume_button:
			// 音量值声音
			ArrayList<JsonBean> jsonBeanList = getVolumeList();
			JsonBean jsonBean = getVolumeJsonBean(Integer.toString(ApplicationSetting.getPlayVolume()));
			SelfDialog.SelectView(this, jsonBeanList, jsonBean, new SelectItemListener() {
				@Override
				public void Process(View view, JsonBean oldJsonBean, JsonBean newJsonBean, int position) {
					// 设置名称和数据
					ApplicationSetting.setPlayVolume(Integer.parseInt(newJsonBean.id));
					SoundUtil.PlayVolume = Integer.parseInt(newJsonBean.id);
					volume_textview.setText(newJsonBean.name);
				}
			});
			break;
		// 高级设置
		case R.id.advance_set_button:
			startActivity(new Intent(this, AdvanceSetActivity.class));
			break;
		default:
			break;
		}
	}
	
	//音量值
	private ArrayList<JsonBean> getVolumeList() {
		// Builds a new list on each call. The ids are the stored volume values (0, 2, 5, 8, 10)
		// and the names are the labels shown. Index 2 (id "5") is the fallback used by
		// getVolumeJsonBean.
		ArrayList<JsonBean> jsonBeanList = new ArrayList<JsonBean>();
		JsonBean JsonBean1 = new JsonBean();
		JsonBean1.id = "0";
		JsonBean1.name = "静音";
		jsonBeanList.add(JsonBean1);
		JsonBean JsonBean2 = new JsonBean();
		JsonBean2.id = "2";
		JsonBean2.name = "很低";
		jsonBeanList.add(JsonBean2);
		JsonBean JsonBean3 = new JsonBean();
		JsonBean3.id = "5";
		JsonBean3.name = "中等";
		jsonBeanList.add(JsonBean3);
		JsonBean JsonBean4 = new JsonBean();
		JsonBean4.id = "8";
		JsonBean4.name = "很高";
		jsonBeanList.add(JsonBean4);
		JsonBean JsonBean5 = new JsonBean();
		JsonBean5.id = "10";
		JsonBean5.name = "最高";
		jsonBeanList.add(JsonBean5);
		
		return jsonBeanList;
	}

	/**
	 * Linear search by exact id string. Example: a stored volume of 7 matches no entry, so the
	 * item at index 2, id "5", is returned.
	 */
	private JsonBean getVolumeJsonBean(String jsonBeanID) {
		ArrayList<JsonBean> jsonBeanList = getVolumeList();

		for (int i = 0; i < jsonBeanList.size(); i++) {
			if (jsonBeanList.get(i).id.equals(jsonBeanID)) {
				return jsonBeanList.get(i);
			}
		}

		// 未匹配时默认中等音量
		return jsonBeanList.get(2);
	}
	
    /**
     * Reads the stored valid time. An empty value shows as unregistered in red, "00000000" shows a
     * permanent registration, and any other value is shown as the expiry text. Both registered
     * cases are green.
     */
    private void disp_register(){
        if(ApplicationSetting.getValidTime().equals("")){
        	txt_register_result.setText("未注册");
        	txt_register_result.setTextColor(Color.RED);
        }else{
            if(ApplicationSetting.getValidTime().equals("00000000")){
            	txt_register_result.setText("已注册,有效期至:永久");
            }else{
            	txt_register_result.setText("已注册,有效期至:"+ApplicationSetting.getValidTime());
            }
            txt_register_result.setTextColor(Color.rgb(0, 153, 51));
        }
    }
    /**
     * Checks the four fields in order and prompts only for the first one that is empty after
     * trimming, returning false. Only emptiness is checked, not the digits or range of a segment.
     */
    private boolean verifyIp(){
    	boolean bret=true;
    	ipParam=new String[4];
    	ipParam[0]=one_ip.getText().toString();
    	ipParam[1]=two_ip.getText().toString();
    	ipParam[2]=three_ip.getText().toString();
    	ipParam[3]=four_ip.getText().toString();
    	if(ipParam[0]==null || ipParam[0].trim().equals("")){
    		SelfDialog.Prompt(this, "请输入第一个IP段");
    		bret=false;
    	}else if(ipParam[1]==null || ipParam[1].trim().equals("")){
    		SelfDialog.Prompt(this, "请输入第二个IP段");
    		bret=false;
    	}else if(ipParam[2]==null || ipParam[2].trim().equals("")){
    		SelfDialog.Prompt(this, "请输入第三个IP段");
    		bret=false;
    	}else if(ipParam[3]==null || ipParam[3].trim().equals("")){
    		SelfDialog.Prompt(this, "请输入第四个IP段");
    		bret=false;
    	}
    	
    	return bret;
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both keys go through Back_fun and are consumed, so the activity stays open while the
		// settings fail validation.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			Back_fun();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	private void Back_fun(){
		// finish runs only when every field saved; a failed check leaves the screen open with its
		// prompt showing.
		if(submitData()){
			finish();
		}
	}
	
	private boolean submitData() {
		// Short-circuit: if the IP fails, company and email are neither checked nor saved. The
		// company is saved before the email is checked, so a rejected email still leaves the new
		// company name stored.
		return saveIpMethod() && saveCompanyAndEmail();
	}

	private boolean saveCompanyAndEmail() {
		String companyName = company_name_edittext.getText().toString().trim();
		if (companyName.length() == 0) {
			SelfDialog.Prompt(this, "请输入企业名称");
			return false;
		} else {
			ApplicationSetting.setCompany(companyName);
		}
		
		// The two parts are always joined with '@', so two empty fields give "@". The false return
		// of ApplicationSetting.setEmail is the only format check here.
		String email = email_name_edittext.getText().toString().trim() + "@" + email_host_edittext.getText().toString().trim();
		
		if (!ApplicationSetting.setEmail(email)) {
			SelfDialog.Prompt(this, "邮箱格式不正确");
			return false;
		}
		
		return true;
	}
    /**
     * 设置服务器IP
     */
    private boolean saveIpMethod(){
    	// Returns true only when the fields pass verifyIp and SaveHostIP accepts them; each
    	// failure shows its own prompt before false is returned.
    	if(verifyIp()){
    		if(ApplicationSetting.SaveHostIP(ipParam)){
    			return true;
    		}else{
    			SelfDialog.Prompt(this, "服务器IP地址设置失败");
    		}
    	}
    	
    	return false;
	}
}
