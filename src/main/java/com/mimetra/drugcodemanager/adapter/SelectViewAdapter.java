/*
 * Shows a single-choice list in which each row pairs a JsonBean's name with a radio button. The
 * only checked row is the one at selectedPosition, and that position is held by the adapter rather
 * than by the buttons. Callers change the selection through setSelectPosition; it defaults to 0,
 * the first row.
 */
package com.mimetra.drugcodemanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.bean.JsonBean;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

import java.util.List;

public class SelectViewAdapter extends BaseAdapter {
	
	private class HolderView{
		public TextView listview_items_textview;							//选项内容
		public RadioButton listview_items_radio;							//单选按钮
	}
	
	private LayoutInflater mInflater;
	private List<JsonBean> jsonBeanList;
	private int selectedPosition = 0;
	
	public SelectViewAdapter(Context mContext) {
		super();
		mInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * Does not refresh the views itself; a value outside 0..getCount-1 leaves no row checked after
	 * the next refresh.
	 */
	public void setSelectPosition(int position){
		this.selectedPosition = position;
	}
	
	public int getSelectPosition(){
		return selectedPosition;
	}

	public List<JsonBean> getJsonBeanList() {
		return jsonBeanList;
	}

	/**
	 * Replaces the list reference without calling notifyDataSetChanged, so the caller must refresh
	 * the view.
	 */
	public void setJsonBeanList(List<JsonBean> jsonBeanList) {
		this.jsonBeanList = jsonBeanList;
	}

	@Override
	public int getCount() {
		return null == jsonBeanList ? 0 : jsonBeanList.size();
	}

	@Override
	public Object getItem(int position) {
		return jsonBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holder;
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.select_item_view, null);
			ApplicationSetting.ScaleView(convertView);
			holder = new HolderView();
			holder.listview_items_textview = (TextView) convertView.findViewById(R.id.listview_items_textview);
			holder.listview_items_radio = (RadioButton) convertView.findViewById(R.id.listview_items_radio);
			convertView.setTag(holder);
		}else{
			holder = (HolderView) convertView.getTag();
		}
		// The button is disabled so a tap cannot change its check directly. Its checked state is
		// set on every bind because a recycled row may still carry another row's check.
		holder.listview_items_radio.setEnabled(false);
		if (position == selectedPosition){
			holder.listview_items_radio.setChecked(true);
		}else{
			holder.listview_items_radio.setChecked(false);
		}
		JsonBean jsonBean = (JsonBean) getItem(position);
		holder.listview_items_textview.setText(jsonBean.name);
		return convertView;
	}
}
