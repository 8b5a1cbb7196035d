/*
 * Lists scanned codes with their upload result, one code and its result status per row. Rows are
 * shown newest first by reading the list from the end. setCodeList swaps in a new list reference
 * and refreshes the view.
 */
package com.mimetra.drugcodemanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.scannernet.bean.TranCodeBean;

import java.util.List;

public class TranCodeListAdapter extends BaseAdapter{
	
	private class HolderView{
		public TextView drug_number_textview;								//药品码
		public TextView result_textview;									//上传结果
	}
	
	private LayoutInflater mInflater;
	private List<TranCodeBean> codeList;
	
	public List<TranCodeBean> getCodeList() {
		return codeList;
	}

	/**
	 * Stores the caller's list as passed and redraws the rows.
	 */
	public void setCodeList(List<TranCodeBean> codeList) {
		this.codeList = codeList;
		notifyDataSetChanged();
	}

	public TranCodeListAdapter(Context mContext) {
		super();
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list.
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
			convertView = mInflater.inflate(R.layout.trancodelist_items, null);
			ApplicationSetting.ScaleView(convertView);
			holder = new HolderView();
			holder.drug_number_textview = (TextView) convertView.findViewById(R.id.drug_number_textview);
			holder.result_textview = (TextView) convertView.findViewById(R.id.result_textview);
			convertView.setTag(holder);
		}else{
			holder = (HolderView) convertView.getTag();
		}
		// 倒序显示，最新的条目在最上面
		TranCodeBean scannerCodeBean = (TranCodeBean) getItem(codeList.size() - position - 1);
		// A null entry leaves the recycled row's previous text in place.
		if (null!=scannerCodeBean){
			holder.drug_number_textview.setText(scannerCodeBean.scanCode);
			holder.result_textview.setText(scannerCodeBean.result_status);
		}
		return convertView;
	}
}
