/*
 * Draws each bill type as a header whose body is rebuilt from its bills on every getView, and
 * keeps the checked state on the BillsBean objects rather than on the views. setBillsTypeBeanMap
 * and setCheckedMode change the data or modes and then ask for a redraw. The row checkboxes write
 * isChecked, redraw, then report to the caller. openBill passes the chosen bill and the history
 * flag through static fields of BillActivity before starting it.
 */
package com.mimetra.drugcodemanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.activity.BillActivity;
import com.mimetra.drugcodemanager.bean.BillsBean;
import com.mimetra.drugcodemanager.bean.BillsTypeBean;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One row per bill type, holding the rows of its bills. In the maintain modes each bill and each
 * type gets a checkbox that sets BillsBean.isChecked and then calls the listener given at
 * construction; in work mode a type offers a new bill and a bill row opens that bill.
 */
public class BillsTypeListAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater mInflater;
	private boolean isHistory;
	private boolean isMaintain;
	/**
	 * In maintain mode this must not be null, because both checkbox handlers call it directly with
	 * the clicked CheckBox as the view.
	 */
	private View.OnClickListener checkedChangedListener;
	/**
	 * Starts empty, so getCount returns 0 until setBillsTypeBeanMap is called.
	 */
	private List<BillsTypeBean> billsTypeBeans = new ArrayList<BillsTypeBean>();

	/**
	 * The Boolean arguments are unboxed into primitive fields, so passing null throws a
	 * NullPointerException here.
	 */
	public BillsTypeListAdapter(Context mContext, Boolean isHistory, Boolean isMaintain, View.OnClickListener checkedChangedListener) {
		super();
		this.mContext = mContext;
		mInflater = LayoutInflater.from(mContext);
		this.isHistory = isHistory;
		this.isMaintain = isMaintain;
		this.checkedChangedListener = checkedChangedListener;
	}

	/**
	 * The list keeps the map's iteration order and holds the same bean objects, so isChecked
	 * values written by the rows are seen by the caller. One call can also switch between work and
	 * maintain display.
	 */
	public void setBillsTypeBeanMap(Map<String, BillsTypeBean> map, boolean isHistory, boolean isMaintain) {
		this.isHistory = isHistory;
		this.isMaintain = isMaintain;
		billsTypeBeans = new ArrayList<BillsTypeBean>(map.values());
		notifyDataSetChanged();
	}

	/**
	 * Sets every bill's isChecked to the given state.
	 */
	public void setCheckedMode(boolean isChecked) {
		for (BillsTypeBean billsTypeBean : billsTypeBeans) {
			for (BillsBean billsBean : billsTypeBean.billsBeanList) {
				billsBean.isChecked = isChecked;
			}
		}
		// A redraw is needed because each group box derives its state from its bills, not from a
		// stored flag.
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
		// MyListView refreshes a row by passing its view back and keeping that view, so a given
		// view is filled in place.
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.stock_bills_items, null);
			ApplicationSetting.ScaleView(view);
		}
		final BillsTypeBean billsTypeBean = (BillsTypeBean) getItem(position);
		((TextView) view.findViewById(R.id.bills_type_textview)).setText(billsTypeBean.display_name);
		((TextView) view.findViewById(R.id.bills_count_textview)).setText(String.valueOf(billsTypeBean.billsBeanList.size()));

		final CheckBox groupCheckBox = (CheckBox) view.findViewById(R.id.groupCheckBox);
		Button new_bill_button = (Button) view.findViewById(R.id.new_bill_button);
		if (isMaintain) {
			new_bill_button.setVisibility(View.GONE);
			groupCheckBox.setVisibility(View.VISIBLE);
			// A type with no bills starts false, so its group box never shows checked. For
			// example, bills true, true, false give false.
			boolean allChecked = billsTypeBean.billsBeanList.size() > 0;
			for (BillsBean billsBean : billsTypeBean.billsBeanList) {
				allChecked &= billsBean.isChecked;
			}
			groupCheckBox.setChecked(allChecked);
			groupCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (BillsBean billsBean : billsTypeBean.billsBeanList) {
						// The click has already toggled the box, so each bill takes its new state.
						// The redraw then updates every child box in the row.
						billsBean.isChecked = groupCheckBox.isChecked();
					}
					notifyDataSetChanged();
					checkedChangedListener.onClick(v);
				}
			});
		} else {
			groupCheckBox.setVisibility(View.GONE);
			new_bill_button.setVisibility(View.VISIBLE);
			new_bill_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new bean is built from the type's name only and is opened the same way
					// as an existing bill.
					openBill(new BillsBean(billsTypeBean.name));
				}
			});
		}

		LinearLayout list_layout = (LinearLayout) view.findViewById(R.id.list_layout);
		// The view may be reused, so clearing comes first. Without it, the previous fill's rows
		// would stay and the bills would show twice.
		list_layout.removeAllViews();
		for (final BillsBean billsBean : billsTypeBean.billsBeanList) {
			View billView = mInflater.inflate(R.layout.bills_items, null);
			((TextView) billView.findViewById(R.id.bills_number_textview)).setText(billsBean.bills_number);
			((TextView) billView.findViewById(R.id.company_name_textview)).setText(billsBean.company_name);
			((TextView) billView.findViewById(R.id.create_date_textview)).setText(billsBean.actor_date);
			((TextView) billView.findViewById(R.id.code_count_textview)).setText(String.valueOf(billsBean.code_count));
			final CheckBox childCheckBox = (CheckBox) billView.findViewById(R.id.childCheckBox);
			if (isMaintain) {
				childCheckBox.setChecked(billsBean.isChecked);
				childCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						billsBean.isChecked = childCheckBox.isChecked();
						notifyDataSetChanged();
						checkedChangedListener.onClick(v);
					}
				});
			} else {
				childCheckBox.setVisibility(View.GONE);
			}
			// This is set in both modes, so tapping a row outside its checkbox opens the bill even
			// while maintaining.
			billView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openBill(billsBean);
				}
			});
			ApplicationSetting.ScaleView(billView);
			list_layout.addView(billView);
		}
		return view;
	}

	/**
	 * Hands the bill to BillActivity as its comments ask: a null bills_id makes a new bill.
	 */
	private void openBill(BillsBean billsBean) {
		// Both static fields are written before the activity starts, since they are the only way
		// the bill and the mode are passed here.
		BillActivity.billsBean = billsBean;
		BillActivity.isHistory = isHistory;
		mContext.startActivity(new Intent(mContext, BillActivity.class));
	}
}
