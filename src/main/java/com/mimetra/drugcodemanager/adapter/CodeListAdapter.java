package com.mimetra.drugcodemanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.bean.CodeBean;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the codes of a bill, newest first. getItem and getCodeList keep the map's order, so the
 * callers map a row to its code with count - position - 1.
 */
public class CodeListAdapter extends BaseAdapter{
	
	private class HolderView{
		public TextView drug_number_textview;								//药品码
		public TextView drug_name_textview;									//药品名称
	}
	
	private LayoutInflater mInflater;
	private List<CodeBean> codeList;
	
	public List<CodeBean> getCodeList() {
		return codeList;
	}

	/**
	 * Copies the map's values in insertion order, and refreshes the view at once.
	 */
	public void setCodeList(Map<String, CodeBean> codeMap) {
		this.codeList = new ArrayList<CodeBean>(codeMap.values());
		notifyDataSetChanged();
	}

	public CodeListAdapter(Context mContext) {
		super();
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return null == codeList ? 0 : codeList.size();
	}

	@Override
	public Object getItem(int position) {
		return codeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holder;
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.codelist_items, null);
			ApplicationSetting.ScaleView(convertView);
			holder = new HolderView();
			holder.drug_number_textview = (TextView) convertView.findViewById(R.id.drug_number_textview);
			holder.drug_name_textview = (TextView) convertView.findViewById(R.id.drug_name_textview);
			convertView.setTag(holder);
		}else{
			holder = (HolderView) convertView.getTag();
		}
		// 倒序显示，最新的条目在最上面
		CodeBean codeBean = (CodeBean) getItem(codeList.size() - position - 1);
		holder.drug_number_textview.setText(codeBean.drug_number);
		holder.drug_name_textview.setText(codeBean.drug_name);
		return convertView;
	}
}
