/*
 * Lists the bill types as checkboxes labelled with their display names and writes each tick
 * straight into that type's is_work. setBillsTypeBeans takes the map's values in its iteration
 * order and redraws. getView rebinds a recycled row by detaching the old listener, setting the
 * text and state, and then attaching a listener bound to the current bean.
 */
package com.mimetra.drugcodemanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.bean.BillsTypeBean;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One row per bill type, whose checkbox sets is_work on the bean itself, so the caller's map holds
 * the choice when it is saved.
 */
public class FunctionSetAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	/**
	 * Starts empty, so getCount returns 0 before setBillsTypeBeans is called.
	 */
	private List<BillsTypeBean> billsTypeBeans = new ArrayList<BillsTypeBean>();

	public FunctionSetAdapter(Context mContext) {
		super();
		mInflater = LayoutInflater.from(mContext);
	}

	public void setBillsTypeBeans(Map<String, BillsTypeBean> map) {
		billsTypeBeans = new ArrayList<BillsTypeBean>(map.values());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return billsTypeBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return billsTypeBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.function_set_item, null);
			ApplicationSetting.ScaleView(convertView);
		}
		final BillsTypeBean billsTypeBean = (BillsTypeBean) getItem(position);
		CheckBox check_function = (CheckBox) convertView.findViewById(R.id.check_function);
		// The old listener goes first, so a recycled row cannot write into another type.
		check_function.setOnCheckedChangeListener(null);
		check_function.setText(billsTypeBean.display_name);
		check_function.setChecked(billsTypeBean.is_work);
		check_function.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The bean captured for this binding is the one updated, so a tick changes only
				// the type the row currently shows.
				billsTypeBean.is_work = isChecked;
			}
		});
		return convertView;
	}
}
