/*
 * Shows one row per product, with its drug name, manufacturer and per-level code counts, sorted by
 * manufacturer and then drug name under Chinese collation. Each row also holds a nested ListView
 * of that product's codes, which can be expanded or collapsed. setCodeList rebuilds the sorted
 * list from a map's values and refreshes the view. getView binds a row, colours the count summary
 * and wires the expand clicks; these flip the bean's bExpand flag, so the state follows the data
 * rather than the recycled view. A tapped nested code is passed to the listener given to the
 * constructor.
 */
package com.mimetra.drugcodemanager.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.bean.CodeBean;
import com.mimetra.drugcodemanager.bean.ProductCodeCountBean;
import com.mimetra.drugcodemanager.listener.MyItemClickListener;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProductCodeCountListAdapter extends BaseAdapter{
	
	/**
	 * Cached child views for one row, kept as the row view's tag; its CodeListAdapter is created
	 * once per inflated row and reused whenever that row is recycled for another product.
	 */
	private class HolderView{
		public TextView drug_name_textview;							//药品名称
		public TextView manufacturing_enterprise_textview;			//制药企业
		public TextView code_count_textview;						//药品码数量
		public ImageView expand_imageview;							//展开箭头
		public TextView expand_textview;							//展开文字
		public LinearLayout codelist_layout;						//条码列表的布局
		public ListView codes_listview;								//子项列表
		public CodeListAdapter codeListAdapter;						//子项列表的适配器
	}
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<ProductCodeCountBean> myList;
	
	//条目点击事件接口
	private MyItemClickListener itemClickListener = null;
	
	/**
	 * Returns the current sorted list, or null until setCodeList has been called.
	 */
	public List<ProductCodeCountBean> getCodeList() {
		return myList;
	}

	public ProductCodeCountListAdapter(Context mContext, MyItemClickListener myListener) {
		super();
		this.mContext = mContext;
		mInflater = LayoutInflater.from(mContext);
		itemClickListener = myListener;
	}

	/**
	 * Keeps only the map's values and drops its keys, so each product appears once per map entry.
	 */
	public void setCodeList(Map<String, ProductCodeCountBean> map) {
		myList = new ArrayList<ProductCodeCountBean>();
		myList.addAll(map.values());
		// The sort key is manufacturer + "+" + drug name, compared by a Chinese-locale Collator,
		// so rows group by manufacturer first; a null field becomes the text "null" in the key
		// through string concatenation.
		final Comparator<Object> cmp = Collator.getInstance(Locale.CHINA);
		Collections.sort(myList, new Comparator<ProductCodeCountBean>() {
			@Override
			public int compare(ProductCodeCountBean productCodeCountBean1, ProductCodeCountBean productCodeCountBean2) {
				String strKey1 = productCodeCountBean1.manufacturing_enterprise + "+" + productCodeCountBean1.drug_name;
				String strKey2 = productCodeCountBean2.manufacturing_enterprise + "+" + productCodeCountBean2.drug_name;
				return cmp.compare(strKey1, strKey2);
			}
		});
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// An unset list shows as an empty list.
		return null == myList ? 0 : myList.size();
	}

	@Override
	public Object getItem(int position) {
		return myList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not stay with a product after setCodeList re-sorts
		// the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This holder is used only when a new row is inflated; a recycled row replaces it with the
		// one stored in its tag.
		HolderView holder = new HolderView();
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.product_code_count_list_item, null);
			ApplicationSetting.ScaleView(convertView);
			holder.drug_name_textview = (TextView) convertView.findViewById(R.id.drug_name_textview);
			holder.manufacturing_enterprise_textview = (TextView) convertView.findViewById(R.id.manufacturing_enterprise_textview);
			holder.code_count_textview = (TextView) convertView.findViewById(R.id.code_count_textview);
			holder.expand_imageview = (ImageView) convertView.findViewById(R.id.expand_imageview);
			holder.expand_textview = (TextView) convertView.findViewById(R.id.expand_textview);
			holder.codes_listview = (ListView) convertView.findViewById(R.id.codes_listview);
			holder.codeListAdapter = new CodeListAdapter(mContext);
			holder.codes_listview.setAdapter(holder.codeListAdapter);
			holder.codelist_layout = (LinearLayout) convertView.findViewById(R.id.codelist_layout);
			convertView.setTag(holder);
		}else{
			holder = (HolderView) convertView.getTag();
		}
		final HolderView mHolder=holder; // 供内部类使用
		final ProductCodeCountBean codeBean = (ProductCodeCountBean) getItem(position);
		if (null != codeBean){
			holder.drug_name_textview.setText(codeBean.drug_name);
			holder.manufacturing_enterprise_textview.setText(codeBean.manufacturing_enterprise);
			// Each level is prepended, so levels appear in reverse of map iteration order, and
			// level "0" shows as 未知. Entries 1→5 then 2→3 give "2级[3] 1级[5] ". The total taken
			// from codeBeanMap's size is then put in front, giving "合计[8] 2级[3] 1级[5] ".
			Iterator<Map.Entry<String, Integer>> iter = codeBean.codeCount.entrySet().iterator();
			String strCount = "";
			while (iter.hasNext()) {
			    Map.Entry<String, Integer> entry = iter.next();
			    String strLevel = entry.getKey();
			    if (strLevel.equals("0"))
			    	strLevel = "未知";
			    Integer count = entry.getValue();
			    strCount = strLevel + "级[" + Integer.toString(count) + "] " + strCount;
			}
			strCount = "合计[" + Integer.toString(codeBean.codeBeanMap.size()) + "] " + strCount;
			holder.code_count_textview.setText(strCount);
			//对指定的文字添加颜色
	        SpannableStringBuilder builder = new SpannableStringBuilder(holder.code_count_textview.getText().toString());
	        ForegroundColorSpan blackForegroundColorSpan = new ForegroundColorSpan(0xff000000);
	        ForegroundColorSpan greenForegroundColorSpan = new ForegroundColorSpan(0xff009933);
	        boolean bGreen = false;
	        int iBegin = 0;
	        // Alternates two states: a black span runs from iBegin up to the next '[', then a
	        // green span runs from that '[' through the following space. For "合计[8] " black covers
	        // indexes 0–2 and green covers 2–6; any text after the last space stays uncoloured.
	        for(int i = 0; i < strCount.length(); i ++){
	        	char c = strCount.charAt(i);
	        	int iEnd;
	        	if (bGreen){
		        	if (c == ' '){
		        		iEnd = i + 1;
		        	}else
		        		continue;
	        	}else{
	        		if (c == '['){
	        			iEnd = i;
	        		}else
	        			continue;
	        	}
	        	if (bGreen){
		            // A fresh span object is made for each range, because calling setSpan again
		            // with an existing span object moves it instead of adding a second one.
		            greenForegroundColorSpan = new ForegroundColorSpan(0xff009933);
		            builder.setSpan(greenForegroundColorSpan, iBegin, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	}else{
		            blackForegroundColorSpan = new ForegroundColorSpan(0xff000000);
		            builder.setSpan(blackForegroundColorSpan, iBegin, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	}
	        	iBegin = iEnd;
	            if (!bGreen)
	            	bGreen = true;
	            else
	            	bGreen = false;
	        }
			holder.code_count_textview.setText(builder);
			
			// Toggles the state on the bean; expanding reloads the nested adapter and resizes the
			// nested list to fit its children.
			View.OnClickListener expandClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					codeBean.bExpand = !codeBean.bExpand;
					if (codeBean.bExpand){
						mHolder.expand_imageview.setBackgroundResource(R.drawable.expand_up_bg);
						mHolder.codeListAdapter.setCodeList(codeBean.codeBeanMap);
						mHolder.expand_textview.setText("收起");
						mHolder.codes_listview.setVisibility(View.VISIBLE);
						setListViewHeightBasedOnChildren(mHolder.codes_listview);
					}else{
						mHolder.expand_textview.setText("展开");
						mHolder.expand_imageview.setBackgroundResource(R.drawable.expand_down_bg);
						mHolder.codes_listview.setVisibility(View.GONE);
					}
				}
			};
			holder.expand_imageview.setOnClickListener(expandClick);
			holder.expand_textview.setOnClickListener(expandClick);
			// A recycled row may still show another product's state, and the label text serves as
			// the marker of what is shown now, so the views are switched only when the label
			// disagrees with bExpand. An expanded row reloads and resizes its nested list on every
			// bind.
			if (codeBean.bExpand){
				if (mHolder.expand_textview.getText().equals("展开")){
					mHolder.expand_imageview.setBackgroundResource(R.drawable.expand_up_bg);
					mHolder.expand_textview.setText("收起");
					mHolder.codes_listview.setVisibility(View.VISIBLE);
				}
				mHolder.codeListAdapter.setCodeList(codeBean.codeBeanMap);
				setListViewHeightBasedOnChildren(mHolder.codes_listview);
			}else{
				if (mHolder.expand_textview.getText().equals("收起")){
					mHolder.expand_textview.setText("展开");
					mHolder.expand_imageview.setBackgroundResource(R.drawable.expand_down_bg);
					mHolder.codes_listview.setVisibility(View.GONE);
				}
			}
			holder.codes_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Ignores taps outside the range of the nested adapter, then maps the tapped
					// position to count - position - 1; with 4 codes, position 0 picks item 3.
					if (position < 0 || position >= mHolder.codes_listview.getAdapter().getCount())
						return;
					CodeBean cBean = (CodeBean) mHolder.codes_listview.getAdapter().getItem(mHolder.codes_listview.getAdapter().getCount() - position - 1);
					itemClickListener.Process(view, cBean);
				}
			});
		}
		return convertView;
	}
	
	/**
	 * Sets the nested ListView's height so all its items fit, estimating from the first item
	 * alone.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
	    // 获取ListView对应的Adapter
		CodeListAdapter listAdapter = (CodeListAdapter)listView.getAdapter(); 
	    if (listAdapter != null) {
	        int totalHeight = 0;
	        if (listAdapter.getCount() == 0)
	        	totalHeight = 0;
	        else{
		        // 按第一项的高度估算ListView的总高度
		        View listItem = listAdapter.getView(0, null, listView);
	            listItem.measure(0, 0);
	            totalHeight = listItem.getMeasuredHeight() * listAdapter.getCount();
	        }
	        // 设置ListView的LayoutParams
	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	        // listView.getDividerHeight()获取子项间分隔符占用的高度
	        // params.height最后得到整个ListView完整显示需要的高度
	        listView.setLayoutParams(params);
	    }
	}
}
