/*
 * Searches trading companies by name and returns the chosen one to the caller through setResult.
 * The caller supplies the title and label through intent extras. The search button sends the
 * trimmed keyword as "corpName" to IbsService.searchCompany, handing it this activity, and results
 * are shown through loadData. Choosing a row returns result code 1 with companyID and companyName,
 * "back empty" returns code 1 with both values empty, and plain back sets no result.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.adapter.SearchCompanyAdapter;
import com.mimetra.drugcodemanager.bean.CorporationBean;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.service.IbsService;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchCompanyActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	
	private Button back_button;
	private Button search_button;
	private Button back_empty_button;
	private EditText searchKey_edit;
	private ListView listView;
	private TextView searchTitle;
	private TextView searchLable;
	private SearchCompanyAdapter scAdapter;
	
	private String searchTitle_str;
	private String searchLable_str;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if(ApplicationSetting.Scanner_Device_Name.equals("LK1180")){
		setContentView(R.layout.activity_searchcompany);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }else{
	    	setContentView(R.layout.activity_searchcompany);
	    }
        // The home button is hidden, so back and the two result paths are the only ways to leave.
        Button back_home_button = (Button) this.findViewById(R.id.back_home_button);
		back_home_button.setVisibility(View.INVISIBLE);
		//设置标题
		TextView tv = (TextView) findViewById(R.id.title_textview);
		tv.setText("查询往来单位");
        ApplicationSetting.ScaleView(getWindow().getDecorView()); 
		initComponent();
		
		initData();
	}
	
	private void initComponent(){
		//返回
		back_button = (Button) this.findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		//搜索
		search_button = (Button) this.findViewById(R.id.search_button);
		search_button.setOnClickListener(this);
		//返回空
		back_empty_button = (Button) this.findViewById(R.id.back_empty_button);
		back_empty_button.setOnClickListener(this);
		searchKey_edit = (EditText)findViewById(R.id.searchKey_edit);
		searchKey_edit.setFocusable(true);
		listView = (ListView) findViewById(R.id.listView);
		
		searchTitle = (TextView) findViewById(R.id.title_textview);
		searchLable = (TextView) findViewById(R.id.searchLable);
	}
	
	private void initData(){
		//搜索提示显示
		searchTitle_str = getIntent().getStringExtra("searchTitle_str");
		searchLable_str = getIntent().getStringExtra("searchLable_str");
		
		// Both extras must be present, since replace is called on them directly, and all spaces
		// are removed before display.
		searchTitle.setText(searchTitle_str.replace(" ", ""));
		searchLable.setText(searchLable_str.replace(" ", ""));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_button:
			this.finish();
			break;
		case R.id.back_empty_button:
			// Uses the same result code as a real choice, so the caller can only tell this case
			// apart by the empty companyID.
			this.setResult(1,new Intent().putExtra("companyID", "").putExtra("companyName", ""));
			this.finish();
			break;
		case R.id.search_button:
			// The button is disabled only while searchData itself runs.
			this.search_button.setEnabled(false);
			this.searchData();
			this.search_button.setEnabled(true);
			break;
		}
	}
	
	private void searchData(){
		String searchKey_str = this.searchKey_edit.getText().toString().trim();
		// A blank or whitespace-only keyword prompts the user and hides any earlier results
		// instead of searching.
		if(searchKey_str == null || ("").equals(searchKey_str)){
			SelfDialog.Prompt(SearchCompanyActivity.this,"请输入搜索关键字");
			this.listView.setVisibility(View.GONE);
			return ;
		}

		Map<String,String> dataMap = new HashMap<String, String>();
		dataMap.put("corpName", searchKey_str);
		IbsService ibsService = new IbsService();
		ibsService.searchCompany(this, dataMap);
		
	}

	/**
	 * Each call builds a new adapter over the given list. The item listener is registered here, so
	 * rows become selectable only after the first results arrive.
	 */
	public void loadData(List<CorporationBean> corporationBeanList){
		this.scAdapter = new SearchCompanyAdapter(this, corporationBeanList);
		this.listView.setOnItemClickListener(this);
		this.listView.setAdapter(this.scAdapter);
		this.listView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The null check covers clicks before any results have been loaded.
		if(this.scAdapter != null)
		{
			if(this.scAdapter.getItem(position) != null){
				CorporationBean corporationBean = this.scAdapter.getItem(position);
				this.setResult(1,new Intent().putExtra("companyID", corporationBean.corp_id.toString()).putExtra("companyName", corporationBean.corp_name.toString()));
				this.finish();
			}
		}
	}

	

}
