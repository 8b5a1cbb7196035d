/*
 * Backs a dropdown of corporations, showing each one's name and id in two text views. The list is
 * fixed when the adapter is constructed, and recycled rows reuse the view holder stored in their
 * tag.
 */
package com.mimetra.drugcodemanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.bean.CorporationBean;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

import java.util.List;

public class SearchCompanyAdapter extends BaseAdapter {
	
	private class HolderView{
		public TextView auto_textview;							//下拉框结果内容
		public TextView auto_id;								//下拉框结果id
	}
	
	private LayoutInflater mInflater;
	private List<CorporationBean> corporationBeanList;
	
	/**
	 * Keeps the given list reference as passed, so changes the caller makes to that list show
	 * after the next refresh.
	 */
	public SearchCompanyAdapter(Context mContext, List<CorporationBean> beans) {
		super();
		corporationBeanList = beans;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list shows as an empty dropdown.
		return null == corporationBeanList ? 0 : corporationBeanList.size();
	}

	@Override
	public CorporationBean getItem(int position) {
		// There is no bounds check, so the position must be below getCount.
		return corporationBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holder;
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.autocomplete_items, null);
			ApplicationSetting.ScaleView(convertView);
			holder = new HolderView();
			holder.auto_textview = (TextView) convertView.findViewById(R.id.auto_textview);
			holder.auto_id = (TextView) convertView.findViewById(R.id.auto_id);
			convertView.setTag(holder);
		}else{
			holder = (HolderView) convertView.getTag();
		}
		// Fills both text views on every bind, so a recycled row never keeps the previous
		// corporation's text.
		CorporationBean mCorporationBean = getItem(position);
		holder.auto_textview.setText(mCorporationBean.corp_name);
		holder.auto_id.setText(mCorporationBean.corp_id);
		return convertView;
	}
}
