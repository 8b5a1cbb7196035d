/*
 * Shows the function settings screen, with a retail section and a wholesale section. Each section
 * has an enable checkbox and a list of bill types loaded from ApplicationSetting. Each checkbox
 * shows or hides its own section's list, and a global function flag can hide a whole section. The
 * two bill-type maps and both checkbox states are kept in fields and written back through
 * ApplicationSetting and DB_config whenever finish() runs, so leaving by the back button or the
 * back key both save.
 */
package com.mimetra.drugcodemanager.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.adapter.FunctionSetAdapter;
import com.mimetra.drugcodemanager.bean.BillsTypeBean;
import com.mimetra.drugcodemanager.database.DB_config;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

import java.util.Map;

public class FunctionSetActivity extends Activity implements View.OnClickListener{
	private Button back_button;
	private Button back_home_button;
	
	FunctionSetAdapter retailAdapter;
	FunctionSetAdapter wholesaleAdapter;
	
	ListView retail_set_listview;
	ListView wholesale_set_listview;
	
	LinearLayout retail_set_head_layout;
	LinearLayout retail_set_layout;
	CheckBox retail_set_checkbox;
	
	LinearLayout wholesale_set_head_layout;
	LinearLayout wholesale_set_layout;
	CheckBox wholesale_set_checkBox;
	
	Map<String,BillsTypeBean> retail_billsTypeBeanMap;
	Map<String,BillsTypeBean> wholesale_billsTypeBeanMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both branches use the same layout, and only the LK1180 scanner is also forced into
		// landscape.
		if(ApplicationSetting.Scanner_Device_Name.equals("LK1180")){
			setContentView(R.layout.activity_function_set);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    }else{
		    setContentView(R.layout.activity_function_set);
		    }
		//设置标题
		TextView tv = (TextView) findViewById(R.id.title_textview);
		tv.setText("功能设置");
		
		Button back_home_button = (Button) findViewById(R.id.back_home_button);
		back_home_button.setVisibility(View.INVISIBLE);
        // Scaling runs on the whole decor view once the layout is set, so every view found below
        // is already scaled.
        ApplicationSetting.ScaleView(getWindow().getDecorView()); 
        
    	this.back_button = (Button) this.findViewById(R.id.back_button);
		this.back_button.setOnClickListener(this);
		
		Button back_home_button1 = (Button) this.findViewById(R.id.back_home_button);
		back_home_button1.setVisibility(View.INVISIBLE);
		
        retail_set_head_layout = (LinearLayout)findViewById(R.id.retail_set_head_layout);
        
        retail_set_layout = (LinearLayout)findViewById(R.id.retail_set_layout);
        retail_set_listview = (ListView)findViewById(R.id.retail_set_listview);
        
        // The map is kept in a field because saveFunctionSet writes this same map back on exit.
        retail_billsTypeBeanMap = ApplicationSetting.getBillsTypes("零售",null,null);
        
        retailAdapter = new FunctionSetAdapter(this);
        retail_set_listview.setAdapter(retailAdapter);
        
        retailAdapter.setBillsTypeBeans(retail_billsTypeBeanMap);
        // Must run after the adapter has its data, because the height is summed from the adapter's
        // current rows.
        setListviewHeight(retail_set_listview);
        
        retail_set_checkbox = (CheckBox)findViewById(R.id.retail_set_checkBox);
        // The listener is registered before setChecked below, so the stored enable state also sets
        // the layout's initial visibility.
        retail_set_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						retail_set_layout.setVisibility(View.VISIBLE);
					}else{
						retail_set_layout.setVisibility(View.GONE);
					}
			}
		});
        
        retail_set_checkbox.setChecked(ApplicationSetting.getRetailEnable());
        // Runs after setChecked, so a disabled function hides the section even when the checkbox
        // turned the layout visible.
        if(!ApplicationSetting.Function_Retail){
        	retail_set_head_layout.setVisibility(View.GONE);
        	retail_set_layout.setVisibility(View.GONE);
        	retail_set_listview.setVisibility(View.GONE);
        }
        
        
        
        wholesale_set_head_layout = (LinearLayout)findViewById(R.id.wholesale_set_head_layout);
        
        wholesale_set_layout = (LinearLayout)findViewById(R.id.wholesale_set_layout);
        wholesale_set_listview = (ListView)findViewById(R.id.wholesale_set_listview);
        
        wholesale_billsTypeBeanMap = ApplicationSetting.getBillsTypes("批发",null,null);
        
        wholesaleAdapter = new FunctionSetAdapter(this);
        wholesale_set_listview.setAdapter(wholesaleAdapter);
        
        wholesaleAdapter.setBillsTypeBeans(wholesale_billsTypeBeanMap);
        setListviewHeight(wholesale_set_listview);
        
        wholesale_set_checkBox = (CheckBox)findViewById(R.id.wholesale_set_checkBox);
        wholesale_set_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						wholesale_set_layout.setVisibility(View.VISIBLE);
					}else{
						wholesale_set_layout.setVisibility(View.GONE);
					}
			}
		});
        wholesale_set_checkBox.setChecked(ApplicationSetting.getWholesaleEnable());
        if(!ApplicationSetting.Function_WholeSale){
        	wholesale_set_head_layout.setVisibility(View.GONE);
        	wholesale_set_layout.setVisibility(View.GONE);
        	wholesale_set_listview.setVisibility(View.GONE);
        }
        
	}
	
	/**
	 * Sets the list's height to show every row at once, so it does not scroll on its own. Each row
	 * is built and measured with measure(0, 0), which passes unspecified measure specs. Dividers
	 * are then added between rows. For example, three 40px rows with a 2px divider give 120 + 2 ×
	 * 2 = 124.
	 */
	private void setListviewHeight(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View的宽高
			listItem.measure(0, 0);
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);// listView.getDividerHeight()获取子项间分隔符占用的高度// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
	
	/**
	 * Stores the checkbox states and persists the beans in both maps as they are at this moment,
	 * whatever the lists have changed in them.
	 */
	private void saveFunctionSet(){
		ApplicationSetting.setRetailEnable(retail_set_checkbox.isChecked());
		ApplicationSetting.setWholesaleEnable(wholesale_set_checkBox.isChecked());
		
		DB_config.updateBillsTypes(retail_billsTypeBeanMap);
		DB_config.updateBillsTypes(wholesale_billsTypeBeanMap);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back_button:
				Back_fun();
				break;
		}
	}
	
	/**
	 * The wait dialog is shown before finish(), and the overridden finish() does the saving.
	 */
	private void Back_fun(){
		SelfDialog.WaitLoad(FunctionSetActivity.this);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home both go through Back_fun, so leaving by key also saves, and the key is
		// still passed on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
			Back_fun();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() {
		super.finish();
		saveFunctionSet();
	}
	
	
	
}
