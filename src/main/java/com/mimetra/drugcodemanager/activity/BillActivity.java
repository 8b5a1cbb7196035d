/*
 * Edits one drug-code bill: scanned or typed 16- or 20-character codes are checked, optionally
 * sent through TranCodeService, stored through DB_bills and kept in billsBean.codeBeanMap. Each
 * stored code is also grouped by manufacturer and drug name in productCodeCountBeanMap, which
 * feeds the product tab. Every change to the bill's header fields is written back at once with
 * DB_bills.updateBillsById. List refreshes are not done directly: callers mark them in updateMark,
 * and UpdateThread polls that mark and posts adapter updates to the UI thread. The hardware
 * scanner is created on resume or focus gain and released on pause or focus loss, so dialogs shown
 * over the screen also release it.
 */
package com.mimetra.drugcodemanager.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.adapter.CodeListAdapter;
import com.mimetra.drugcodemanager.adapter.ProductCodeCountListAdapter;
import com.mimetra.drugcodemanager.bean.BillsBean;
import com.mimetra.drugcodemanager.bean.BillsTypeBean;
import com.mimetra.drugcodemanager.bean.CodeBean;
import com.mimetra.drugcodemanager.bean.JsonBean;
import com.mimetra.drugcodemanager.bean.ProductBean;
import com.mimetra.drugcodemanager.bean.ProductCodeCountBean;
import com.mimetra.drugcodemanager.database.DB_Product;
import com.mimetra.drugcodemanager.database.DB_bills;
import com.mimetra.drugcodemanager.dialog.ScanInputDialog;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.listener.DrugNumberDetailListener;
import com.mimetra.drugcodemanager.listener.InputListener;
import com.mimetra.drugcodemanager.listener.MyItemClickListener;
import com.mimetra.drugcodemanager.listener.ScanCodeDetailListener;
import com.mimetra.drugcodemanager.listener.SelectItemListener;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.BillUtil;
import com.mimetra.drugcodemanager.utils.FileHelper;
import com.mimetra.drugcodemanager.utils.SoundUtil;
import com.mimetra.gicomscanview.ScanListener;
import com.mimetra.gicomscanview.ScanSetting;
import com.mimetra.gicomscanview.ScanView;
import com.mimetra.scannerfactory.ScannerDeviceListener;
import com.mimetra.scannerfactory.ScannerFactory;
import com.mimetra.scannernet.bean.TranCodeBean;
import com.mimetra.scannernet.service.PackClient;
import com.mimetra.scannernet.service.TranCodeService;
import com.mimetra.scannernet.service.TrancodeResult;
import net.sourceforge.zbar.Symbol;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Screen for one bill; the static billsBean and isHistory choose which bill is shown and whether
 * it can be edited.
 */
public class BillActivity extends BaseActivity implements OnClickListener{
	
	/**
	 * Static, so a value placed here before the screen starts is what initData reads; a null
	 * bills_id makes initData create a new bill, otherwise initData replaces this object with the
	 * stored copy.
	 */
	public static BillsBean billsBean=new BillsBean("102");
	/**
	 * When true, the screen is read-only: editing listeners are not attached, the scanner is never
	 * initialised and the scan controls are hidden. finish resets it to false.
	 */
	public static boolean isHistory=false;

	private Button back_button;

	private TextView company_name_textview;

	private Button company_select_button;

	/**
	 * Replaced by initLayout with a label that fits the bill type; the company search screen takes
	 * its title and field label from it.
	 */
	private String companyPrompt="往来单位";

	private Button delete_button;

	private TextView credentials_textview;

	private EditText bills_number_edittext;

	private CheckBox chk_ignoreDuplicate;

	private Button drug_number_button;

	private TextView drug_number_textview;

	private EditText credentials_number_edittext;

	/**
	 * Holds a manual entry that failed the length check, so the next manual-entry dialog opens
	 * with it for correction; a valid length clears it.
	 */
	private String lastErrorInputCode="";

	private Button credentials_number_select_button;

	private Button credentials_select_button;

	private Button bills_number_button;

	private TextView txt_totalnumber;

	private ListView codes_listview;

	private CodeListAdapter codeListAdapter;

	private ListView product_code_count_listview;

	TextView product_title_textview;

	private TextView drug_name_textview;

	private TextView manufacturing_enterprise_textview;

	private Button return_reason_select_button;

	private TextView return_reason_textview;

	private LinearLayout other_return_reason_layout;

	private ProductCodeCountListAdapter productCodeCountListAdapter;

	private TextView txt_totalProduct;

	private LinearLayout productList_layout;

	private LinearLayout codeList_layout;

	private TextView txt_order_tab;

	private TextView txt_drugcode_tab;

	/**
	 * True from startScan until stopScan. The volume keys toggle scanning on it, and
	 * onWindowFocusChanged only re-shows the floating scan button while it is false.
	 */
	private boolean isStartScan=false;
	/**
	 * Key is manufacturer + "+" + drug name, with empty parts replaced by placeholders. Example:
	 * manufacturer "" and drug "X" give "[未知厂商]+X". addProductCount, removeProductCount and
	 * getPositionCodeCountList must build the key the same way or lookups miss.
	 */
	private Map<String,ProductCodeCountBean> productCodeCountBeanMap=new HashMap<String,ProductCodeCountBean>();
	/**
	 * Screen size in pixels from the display metrics, used as the bounds for dragging the floating
	 * scan button and for placing it on the right edge.
	 */
	int containerWidth;
	int containerHeight;

	private TextView txt_continue;

	private CheckBox chk_continue;

	private LinearLayout layout_scan_start;

	private LinearLayout list_layout;

	private LinearLayout scan_start_right_layout;
	/**
	 * 0 while the product tab is shown, 1 while the code tab is shown; the tab listeners act only
	 * when the mode changes.
	 */
	private int tabMode=0;
	private LinearLayout layout_camera_scanview;

	private Button btn_cancel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ApplicationSetting.Scanner_Device_Name.equals("LK1180")){
			setContentView(R.layout.activity_bill_lk);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setContentView(R.layout.activity_bill);
		}
		ApplicationSetting.ScaleView(getWindow().getDecorView());
		initComponent();
		initData();
		product_code_count_listview=(ListView)findViewById(R.id.product_code_count_listview);
		// Tapping a product row opens the detail dialog for a code; its callback deletes that code
		// the same way as the code list and the duplicate prompt do.
		productCodeCountListAdapter=new ProductCodeCountListAdapter(this ,new MyItemClickListener() {
			
			@Override
			public void Process(View view, CodeBean codeBean) {
				SelfDialog.Drug_number_detail(BillActivity.this, codeBean, isHistory, new DrugNumberDetailListener() {
					
					@Override
					public void Process(View view, CodeBean codeBean) {
						// The delete steps are kept in this order in every place they occur:
						// delete the stored row, drop it from the bill's map, reset drugTypeMode
						// when the bill is empty so the next scan may be of either type, then
						// refresh the code list and the product groups.
						DB_bills.deleteCodeById(codeBean.codes_id);
						billsBean.codeBeanMap.remove(codeBean.drug_number);
						if (billsBean.codeBeanMap.size()==0) {
							drugTypeMode=0;
						}
						updateCodeListView();
						removeProductCount(codeBean);
						updateCodeCountList();
					}
				});
			}
		});
		product_code_count_listview.setAdapter(productCodeCountListAdapter);
		txt_totalProduct =(TextView)findViewById(R.id.txt_totalProduct);
		productList_layout=(LinearLayout)findViewById(R.id.productList_layout);
		codeList_layout=(LinearLayout)findViewById(R.id.codeList_layout);
		txt_order_tab=(TextView)findViewById(R.id.txt_order_tab);
		txt_drugcode_tab=(TextView)findViewById(R.id.txt_drugcode_tab);
		txt_order_tab.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Counts are refreshed before the product tab is shown, because the product tab
				// may have been hidden while codes changed.
				if (tabMode!=0) {
					tabMode=0;
					txt_order_tab.setTextColor(0xff009933);
					txt_drugcode_tab.setTextColor(0xff000000);
					updateCodeCountList();
					productList_layout.setVisibility(View.VISIBLE);
					codeList_layout.setVisibility(View.GONE);
				}
			}
		});
		txt_drugcode_tab.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (tabMode!=1) {
					tabMode=1;
					txt_order_tab.setTextColor(0xff000000);
					txt_drugcode_tab.setTextColor(0xff009933);
					productList_layout.setVisibility(View.GONE);
					codeList_layout.setVisibility(View.VISIBLE);
				}
			}
		});
		// The screen always opens on the product tab, matching tabMode's start value of 0.
		productList_layout.setVisibility(View.VISIBLE);
		codeList_layout.setVisibility(View.GONE);
		initCodeCountList();
		updateCodeCountList();
		UpdateThread.start();
		
	}
	/**
	 * initScanview runs before initLayout because initLayout changes the visibility of
	 * layout_scan_start, which initScanview looks up.
	 */
	private void initComponent() {

		back_button = (Button)this.findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		
		delete_button = (Button)this.findViewById(R.id.delete_button);
		delete_button.setOnClickListener(this);
		
		initScanview();
		initLayout();

		//往来单位
		initCompany();
		//退货原因
		initReturnReason();
		//销毁原因
		initDestroyReason();
		//证件信息
		initPerson();
		//药品信息
		initDrugNumber();
		
			
	}
	/**
	 * Either creates and stores a new bill or reloads the chosen one, then copies its fields into
	 * the views.
	 */
	private void initData(){

		if (billsBean.bills_id==null) {
			//重新建立单据
			billsBean.bills_id=BillUtil.getUUID();
			billsBean.bills_number="";
			billsBean.actor=ApplicationSetting.loginOperatorBean.id;
			BillsTypeBean billsTypeBean=ApplicationSetting.getBillsTypeInit().get(billsBean.business_id);
			// For retail bill types, some business ids get preset reason, person or credentials
			// values so those fields start filled; other ids and all wholesale types keep the
			// bean's defaults.
			if (billsTypeBean.enterprise_type.equals("零售")) {
				//零售单据，按类型填入默认的原因、人员和证件信息
				switch (Integer.parseInt(billsBean.business_id)) {
				case 102:
					break;
				case 103:
					billsBean.reason="其他";
					billsBean.reason_id="6";
					billsBean.reason_desc="其他原因";
					break;
				case 202:
					
					billsBean.reason="其他";
					billsBean.reason_id="6";
					billsBean.reason_desc="其他原因";
					break;
				case 205:
					billsBean.reason="其他";
					billsBean.reason_id="4";
					billsBean.reason_desc="其他原因";
					
					billsBean.performer_name="执行人";
					billsBean.performer_number="其他号码";
					billsBean.supervisor_name="监督人";
					billsBean.supervisor_number="其他号码";
					break;
				case 206:
					break;
				case 209:
					
					break;
				case 321:
				case 322:
				case 323:
					
					billsBean.credentials_number="其他号码";
					billsBean.credentials_id="9";
					billsBean.credentials_type="其他";
					break;
				case 1103:
					billsBean.reason="其他";
					billsBean.reason_id="6";
					billsBean.reason_desc="其他原因";
					billsBean.credentials_type="其他";
					billsBean.credentials_id="9";
					billsBean.credentials_number="其他号码";
					break;
				default:
					break;
				}
				
			}
			
			// DB_bills methods return an error text; null or an empty string means success, and
			// any other text is shown to the user. The same test follows every DB_bills write in
			// this class.
			String result=DB_bills.insertBills(billsBean);
			if (result!=null&&result.length()!=0) {

				SelfDialog.Prompt(this, result);
			}
		}else{
			// Replaces the static bean, including codeBeanMap, with what is stored for this id,
			// from the history store when isHistory is true.
			billsBean=DB_bills.searchBillsBeanById(billsBean.bills_id, isHistory);
			
			//判断扫码类型
			for(CodeBean codeBean:billsBean.codeBeanMap.values()){
				String strFirstCode=codeBean.drug_number;
				drugTypeMode=CheckDrugTypeMode(strFirstCode);
				break;
			}
		}
		//填充数据
		//单号
		bills_number_edittext.setText(billsBean.bills_number);
		//往来单位
		company_name_textview.setText(billsBean.company_name);
		//退货原因
		return_reason_textview.setText(billsBean.reason);
		// Return and destroy reasons share billsBean.reason and reason_desc, so both sets of views
		// are filled from the same values; initLayout shows at most one of their sections for a
		// given bill type.
		if(billsBean.reason.equals("其他")){
			other_return_reason_layout.setVisibility(View.VISIBLE);
			other_return_reason_edittext.setText(billsBean.reason_desc);
		}else{
			other_return_reason_layout.setVisibility(View.GONE);
		}
		
		//销毁原因
		destory_reason_textview.setText(billsBean.reason);
		if(billsBean.reason.equals("其他")){
			other_destory_reason_layout.setVisibility(View.VISIBLE);
			other_destory_reason_edittext.setText(billsBean.reason_desc);
		}else{
			other_destory_reason_layout.setVisibility(View.GONE);
		}
		//证件类型证件号
		credentials_textview.setText(billsBean.credentials_type);
		credentials_number_edittext.setText(billsBean.credentials_number);
		//执行人
		performer_name_edittext.setText(billsBean.performer_name);
		performer_credentials_number_edittext.setText(billsBean.performer_number);
		//监督人
		supervisor_name_edittext.setText(billsBean.supervisor_name);
		supervisor_credentials_number_edittext.setText(billsBean.supervisor_number);
		updateCodeListView();
	}
	
	/**
	 * Builds productCodeCountBeanMap from scratch out of the loaded codes. addProductCount counts
	 * up, so running this a second time without clearing the map would double every count.
	 */
	private void initCodeCountList(){
		Iterator<Entry<String, CodeBean>> iter = billsBean.codeBeanMap.entrySet().iterator();  
		while(iter.hasNext()){
			Entry<String, CodeBean> entry = iter.next();  
			CodeBean bean = entry.getValue();
			addProductCount(bean);
		}
	}
	/**
	 * Adds one code to its product group, creating the group on first use. Example: drug "A",
	 * manufacturer "" and level "" give key "[未知厂商]+A" with codeCount {"0":1}; a second such code
	 * makes it {"0":2}, and the group's codeBeanMap then holds both codes. The bean's name,
	 * manufacturer and level must not be null, since equals is called on them.
	 */
	private void addProductCount(CodeBean bean){
		String drug_name=bean.drug_name;
		String manufacturing_enterprise=bean.manufacturing_enterprise;
		String code_level=bean.code_level;
		if (drug_name.equals("")) {
			drug_name="[未知药品]";
		}
		if (manufacturing_enterprise.equals("")) {
			manufacturing_enterprise="[未知厂商]";
		}
		if (code_level.equals("")) {
			code_level="0";
		}
		// The key is built the same way as in removeProductCount and getPositionCodeCountList; if
		// one of them changes, lookups in the others miss.
		if (productCodeCountBeanMap.containsKey(manufacturing_enterprise+"+"+drug_name)) {
			ProductCodeCountBean pBean=productCodeCountBeanMap.get(manufacturing_enterprise+"+"+drug_name);
			if (pBean.codeCount.containsKey(code_level)) {
				Integer count =pBean.codeCount.get(code_level);
				count=count+1;
				pBean.codeCount.put(code_level, count);
			}else{
				pBean.codeCount.put(code_level, 1);
			}
			pBean.codeBeanMap.put(bean.drug_number, bean);
		}else{
			ProductCodeCountBean pBean=new ProductCodeCountBean();
			pBean.drug_name=drug_name;
			pBean.manufacturing_enterprise=manufacturing_enterprise;
			pBean.codeCount.put(code_level, 1);
			productCodeCountBeanMap.put(manufacturing_enterprise+"+"+drug_name,pBean);
			pBean.codeBeanMap.put(bean.drug_number, bean);
		}
	}
	/**
	 * Marks the group that the code belongs to as expanded and every other group as collapsed, by
	 * comparing each group's manufacturer and drug name with the code's placeholder-filled ones.
	 */
	private void expandProductCount(CodeBean bean){
		String drug_name=bean.drug_name;
		String manufacturing_enterprise=bean.manufacturing_enterprise;
		String code_level=bean.code_level;
		if (drug_name.equals("")) {
			drug_name="[未知药品]";
		}
		if (manufacturing_enterprise.equals("")) {
			manufacturing_enterprise="[未知厂商]";
		}
		if (code_level.equals("")) {
			
		}
		Iterator<Entry<String, ProductCodeCountBean>> iter = productCodeCountBeanMap.entrySet().iterator();  
		while(iter.hasNext()){
			Entry<String, ProductCodeCountBean> entry = iter.next();  
			ProductCodeCountBean pBean = entry.getValue();
			if ((pBean.manufacturing_enterprise+"+"+pBean.drug_name).equals(manufacturing_enterprise+"+"+drug_name)) {
				//候选扩展
				pBean.bExpand=true;
			}else{
				pBean.bExpand=false;
			}
		}
	}
	/**
	 * Reverses addProductCount. Example: a group with codeCount {"0":2,"1":1} becomes {"0":2} when
	 * a level "1" code is removed; once the last level is gone the whole group leaves the map. A
	 * level or group that is not there is skipped without error.
	 */
	private void removeProductCount(CodeBean bean){
		String drug_name=bean.drug_name;
		String manufacturing_enterprise=bean.manufacturing_enterprise;
		String code_level=bean.code_level;
		if (drug_name.equals("")) {
			drug_name="[未知药品]";
		}
		if (manufacturing_enterprise.equals("")) {
			manufacturing_enterprise="[未知厂商]";
		}
		if (code_level.equals("")) {
			code_level="0";
		}
		if (productCodeCountBeanMap.containsKey(manufacturing_enterprise+"+"+drug_name)) {
			ProductCodeCountBean pBean=productCodeCountBeanMap.get(manufacturing_enterprise+"+"+drug_name);
			if (pBean.codeCount.containsKey(code_level)) {
				Integer count =pBean.codeCount.get(code_level);
				count=count-1;
				// A count that would reach zero removes its level key, so codeCount.size() is the
				// number of levels still in use and can be used to drop empty groups.
				if (count<=0) {
					pBean.codeCount.remove(code_level);
				}else{
					pBean.codeCount.put(code_level, count);
				}
			}
			if (pBean.codeCount.size()==0) {
				productCodeCountBeanMap.remove(manufacturing_enterprise+"+"+drug_name);
			}
			pBean.codeBeanMap.remove(bean.drug_number);
		}
	}

	/**
	 * Updates the totals line at once; the list itself is refreshed later by UpdateThread.
	 * Example: two groups and five codes give "共计 2 种药品 5 个药监码".
	 */
	private void updateCodeCountList(){
		txt_totalProduct.setText("共计 "+Integer.toString(productCodeCountBeanMap.size())+" 种药品 "
							+Integer.toString(billsBean.codeBeanMap.size())+" 个药监码");
		// Passing null keeps the code last given to updateMark, so the delayed refresh selects
		// that code's group again rather than none.
		updateMark.set(null);
	}
	
	/**
	 * Returns the adapter position of the group that holds the code, or -1 when there is none, and
	 * marks only that group as expanded. Example: with rows "X+A", "Y+B" and a code of
	 * manufacturer Y and drug B, it returns 1 and sets bExpand on row 1 only.
	 */
	private int getPositionCodeCountList(CodeBean bean){
		String drug_name=bean.drug_name;
		String manufacturing_enterprise=bean.manufacturing_enterprise;
		if (drug_name.equals("")) {
			drug_name="[未知药品]";
		}
		if (manufacturing_enterprise.equals("")) {
			manufacturing_enterprise="[未知厂商]";
		}
		int iPositionY=-1;
		for (int i=0;i<productCodeCountListAdapter.getCount();i++) {
			ProductCodeCountBean pBean=(ProductCodeCountBean)productCodeCountListAdapter.getItem(i);
			if ((pBean.manufacturing_enterprise+"+"+pBean.drug_name).equals(manufacturing_enterprise+"+"+drug_name)) {
				//候选扩展
				iPositionY=i;
				pBean.bExpand=true;
			}else{
				pBean.bExpand=false;
			}
		}
		return iPositionY;
	}

	private TextView return_reason_id_textview;
	private EditText other_return_reason_edittext;
	/**
	 * Every optional section (company, return reason, destroy people and reason, credentials)
	 * starts hidden; the bill type then turns on only the ones it uses and sets the title and
	 * prompt labels.
	 */
	private void initLayout(){
		TextView history_prompt_textview=(TextView)findViewById(R.id.history_prompt_textview);
		if (isHistory) {
			
			layout_scan_start.setVisibility(View.GONE);
			history_prompt_textview.setVisibility(View.VISIBLE);
		}else{
			layout_scan_start.setVisibility(View.VISIBLE);
			history_prompt_textview.setVisibility(View.GONE);
			//读取扫码枪和转码发送设置
			bUseBarScanner=ApplicationSetting.getUseBarScanner();
			bTranSend=ApplicationSetting.getTranSend();
		}
		LinearLayout layout_wldw=(LinearLayout)findViewById(R.id.layout_wldw);
		LinearLayout layout_thyy=(LinearLayout)findViewById(R.id.layout_thyy);
		LinearLayout layout_xhr_xhyy=(LinearLayout)findViewById(R.id.layout_xhr_xhyy);
		LinearLayout layout_zjlx_zjhm=(LinearLayout)findViewById(R.id.layout_zjlx_zjhm);
		layout_wldw.setVisibility(View.GONE);
		layout_thyy.setVisibility(View.GONE);
		layout_xhr_xhyy.setVisibility(View.GONE);
		layout_zjlx_zjhm.setVisibility(View.GONE);
		
		TextView company_prompt=(TextView)findViewById(R.id.company_prompt);
		TextView bills_number_prompt=(TextView)findViewById(R.id.bills_number_prompt);
		TextView title_textview=(TextView)findViewById(R.id.title_textview);
		BillsTypeBean billsTypeBean=ApplicationSetting.getBillsTypeInit().get(billsBean.business_id);
		// Retail types pick their sections by business id; an id with no case keeps every optional
		// section hidden and only logs it. Wholesale types always show the company section,
		// labelled by whether the stock type is "入库".
		if (billsTypeBean.enterprise_type.equals("零售")) {
			title_textview.setText(billsTypeBean.display_name+"-零售");
			switch (Integer.parseInt(billsBean.business_id)) {
			case 102:
				layout_wldw.setVisibility(View.VISIBLE);
				companyPrompt="供货单位";
				company_prompt.setText(companyPrompt);
				bills_number_prompt.setText("入库单号");
				break;
			case 103:
				companyPrompt="退货机构";
				company_prompt.setText(companyPrompt);
				layout_wldw.setVisibility(View.VISIBLE);
				layout_thyy.setVisibility(View.VISIBLE);
				bills_number_prompt.setText("入库单号");
				break;
			case 202:
				layout_wldw.setVisibility(View.VISIBLE);
				layout_thyy.setVisibility(View.VISIBLE);
				companyPrompt="收货单位";
				company_prompt.setText(companyPrompt);
				bills_number_prompt.setText("出库单号");
				break;
			case 205:
				layout_xhr_xhyy.setVisibility(View.VISIBLE);
				bills_number_prompt.setText("出库单号");
				break;
			case 206:
				bills_number_prompt.setText("出库单号");
				break;
			case 209:
				layout_wldw.setVisibility(View.VISIBLE);
				companyPrompt="收货单位";
				company_prompt.setText(companyPrompt);
				bills_number_prompt.setText("出库单号");
				break;
			case 321:
				layout_zjlx_zjhm.setVisibility(View.VISIBLE);
				bills_number_prompt.setText("出库单号");
				break;
			case 322:
				layout_zjlx_zjhm.setVisibility(View.VISIBLE);
				bills_number_prompt.setText("出库单号");
				break;
			case 323:
				layout_zjlx_zjhm.setVisibility(View.VISIBLE);
				bills_number_prompt.setText("出库单号");
				break;
			case 1103:
				layout_zjlx_zjhm.setVisibility(View.VISIBLE);
				layout_thyy.setVisibility(View.VISIBLE);
				bills_number_prompt.setText("入库单号");
				break;
			default:
				System.out.println("未知单据类型:"+billsBean.business_id);
				break;
			}
			
		}else{
			title_textview.setText(billsTypeBean.display_name+"-批发");
			layout_wldw.setVisibility(View.VISIBLE);
			if (billsTypeBean.stock_type.equals("入库")) {
				companyPrompt="发货单位";
				company_prompt.setText(companyPrompt);
				bills_number_prompt.setText("入库单号");
			}else{
				companyPrompt="收货单位";
				company_prompt.setText(companyPrompt);
				bills_number_prompt.setText("出库单号");
			}
			
		}
	}

	/**
	 * Gate checked first in CheckScanCode: while it is false every incoming code is dropped. It is
	 * set false whenever a dialog is opened from a scan, and onWindowFocusChanged sets it back
	 * when the window regains focus.
	 */
	private boolean bHasFocus=true;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		bHasFocus=hasFocus;
		if (hasFocus) {
			if (isHistory) {
				scan_start_right_layout.setVisibility(View.GONE);
				layout_scan_start.setVisibility(View.GONE);
			}else{
				// The floating button is shown only when not scanning, and placed on the left edge
				// when that position was saved by the drag handler.
				if (!isStartScan) {
					if(!ApplicationSetting.Scanner_Device_Name.equals("LK1180")){
						scan_start_right_layout.setVisibility(View.VISIBLE);
						if (ApplicationSetting.getScanButtonPosition().equals("left")) {
							scan_start_right_layout.setX(0);
							list_layout.setX(scan_start_right_layout.getWidth());
						}
					}else{
						scan_start_right_layout.setVisibility(View.GONE);
					}
				}
				ScannerInit();
			}
		}else{
			ScannerRelease();
		}
	}

	/**
	 * Finds the scan controls and, for the camera scanner, configures ScanView and its option
	 * boxes; for any other scanner the camera view is removed from the layout.
	 */
	private void initScanview() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		containerHeight = dm.heightPixels;
		containerWidth = dm.widthPixels;
		layout_scan_start=(LinearLayout)findViewById(R.id.layout_scan_start);
		list_layout=(LinearLayout)findViewById(R.id.list_layout);
		scan_start_right_layout=(LinearLayout)findViewById(R.id.scan_start_right_layout);
		if(!ApplicationSetting.Scanner_Device_Name.equals("LK1180")){
			
			// Starts invisible; onWindowFocusChanged makes it visible once the window has focus.
			scan_start_right_layout.setVisibility(View.INVISIBLE);
			scan_start_right_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startScan();
				}
			});
			// The touch listener returns false for short movements, so a tap still reaches the
			// click listener above and starts scanning; only a horizontal drag of more than 30
			// pixels is consumed.
			scan_start_right_layout.setOnTouchListener(scan_button_touch);
			
		}else{
			scan_start_right_layout.setVisibility(View.GONE);
		}
		
		layout_camera_scanview=(LinearLayout)findViewById(R.id.layout_camera_scanview);
		layout_camera_scanview.setVisibility(View.GONE);
		
		layout_scan_stop=(LinearLayout)findViewById(R.id.layout_scan_stop);
		layout_scan_stop.setVisibility(View.GONE);
		if (isHistory) {
			
			layout_scan_start.setVisibility(View.GONE);
		}
		scanView=(ScanView)findViewById(R.id.scan_view);
		if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
			ScanSetting.setFocusTime(2000);
			ScanSetting.setPlayPromptBeep(false);
			ScanSetting.setPlayPromptVibrator(false);
			// All symbologies are disabled first and then only CODE128 is enabled.
			ScanSetting.setCodeTypeEnable(false);
			ScanSetting.setCodeTypeEnable(Symbol.CODE128, true);
			ScanSetting.setQuality(5);
			ScanSetting.setAsyncDecode(false);
			scanView.addScanListener(new ScanListener() {

				@Override
				public boolean ScanCode(String drug_number, int code_type) {
					boolean bResult=false;
					// Returns true only when the code was handed to CheckScanCode, which requires
					// a CODE128 code of 16 or 20 characters; anything else is left unhandled.
					if ((drug_number.length()==20||drug_number.length()==16)
							&&code_type==Symbol.CODE128) {
						bResult=true;
						CheckScanCode(drug_number);
						scanView.keepScreenOnDelay(30);
					}
					return bResult;
				}
			});
			btn_cancel=(Button)findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					stopScan();
				}
			});
			chk_full_view=(CheckBox)findViewById(R.id.chk_full_view);
			if (ApplicationSetting.getScanFullView()) {
				ScanSetting.setFinderViewMode(0);
				chk_full_view.setChecked(true);
			}else{
				ScanSetting.setFinderViewMode(3);
				chk_full_view.setChecked(false);
			}
			
			this.chk_open_torch=(CheckBox)findViewById(R.id.chk_open_torch);
			chk_open_torch.setChecked(ScanSetting.getOpenTorch());
			
			chk_full_view.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						ScanSetting.setFinderViewMode(0);
					}else{
						ScanSetting.setFinderViewMode(3);
					}
					ApplicationSetting.setScanFullView(isChecked);
				}
			});
			chk_open_torch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ScanSetting.setOpenTorch(isChecked);
				}
			});
			chk_close_preview=(CheckBox)findViewById(R.id.chk_close_preview);
			chk_close_preview.setChecked(ApplicationSetting.getClosePreview());
			if (ApplicationSetting.getClosePreview()) {
				// A closed preview is shrunk to 1 pixel high rather than hidden.
				LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams)layout_camera_scanview.getLayoutParams();
				paras.height=1;
				layout_camera_scanview.setLayoutParams(paras);
			}
			chk_close_preview.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams)layout_camera_scanview.getLayoutParams();
						// The current height is saved before shrinking, so unchecking the box
						// restores the earlier preview size.
						ApplicationSetting.setPreviewHeight(paras.height);
						paras.height=1;
						layout_camera_scanview.setLayoutParams(paras);
					}else{
						LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams)layout_camera_scanview.getLayoutParams();
						paras.height=ApplicationSetting.getPreviewHeight();
						layout_camera_scanview.setLayoutParams(paras);
					}
					ApplicationSetting.setClosePreview(isChecked);
				}
			});
		}else{
			layout_camera_scanview.removeView(scanView);
		}
	}
	/**
	 * Besides the company field, sets up the continuous-scan, ignore-duplicate and accept-unknown
	 * boxes from stored settings, each of which writes its setting back when toggled.
	 */
	private void initCompany() {
		
		//连续扫码
		txt_continue=(TextView)this.findViewById(R.id.txt_continue);
		chk_continue=(CheckBox)this.findViewById(R.id.chk_continue);
		chk_continue.setChecked(ApplicationSetting.getContinueScan());
		if(ApplicationSetting.Scanner_Device_Name.equals("LK1180")){
			//LK1180 隐藏连续扫码选项并固定开启
			txt_continue.setVisibility(View.GONE);
			chk_continue.setVisibility(View.GONE);
			// These setChecked calls run before the listener below is attached, so they neither
			// start scanning nor overwrite the stored setting.
			chk_continue.setChecked(true);
		}
		chk_continue.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Toggling starts or stops scanning at once, besides storing the choice.
				ApplicationSetting.setContinueScan(isChecked);
				if (isChecked) {
					startScan();
				}else{
					stopScan();
				}
			}
		});
		
		//重码不记录
		chk_ignoreDuplicate=(CheckBox)this.findViewById(R.id.chk_ignoreDuplicate);
		chk_ignoreDuplicate.setChecked(ApplicationSetting.getIgnoreDuplicate());
		chk_ignoreDuplicate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ApplicationSetting.setIgnoreDuplicate(isChecked);
			}
		});
		
		//接受不识别药监码
		chk_acceptUnknown=(CheckBox)this.findViewById(R.id.chk_acceptUnknown);
		chk_acceptUnknown.setChecked(ApplicationSetting.getAcceptUnknown());
		chk_acceptUnknown.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ApplicationSetting.setAcceptUnknown(isChecked);
			}
		});
		//往来单位
		company_select_button = (Button)this.findViewById(R.id.company_select_button);
		company_select_button.setOnClickListener(this);
		company_name_textview = (TextView)this.findViewById(R.id.company_name_textview);
		company_name_textview.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BillActivity.this.onClick(company_select_button);
			}
		});
		// Saves the company name whenever the shown text differs from the bean. The comparison
		// skips the write when initData sets the stored name back into the view.
		company_name_textview.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String company_name=company_name_textview.getText().toString();
				if(!billsBean.company_name.equals(company_name)){
					billsBean.company_name=company_name;
					ContentValues values=new ContentValues();
					values.put("company_name", billsBean.company_name);
					// company_id is written with the name; onActivityResult sets the id before it
					// sets the text, so both reach the database together.
					values.put("company_id", billsBean.company_id);
					String result=DB_bills.updateBillsById(values, billsBean.bills_id);
					if (result!=null&&result.length()!=0) {
						SelfDialog.Prompt(BillActivity.this, result);
					}
				}
			}
		});
		
	}
	/**
	 * Sets up the return reason selector and the editable other-reason text; in history mode the
	 * text is shown but cannot be edited.
	 */
	private void initReturnReason() {
		//退货原因
				return_reason_select_button = (Button)this.findViewById(R.id.return_reason_select_button);
				return_reason_select_button.setOnClickListener(this);
				return_reason_textview = (TextView)this.findViewById(R.id.return_reason_textview);
				return_reason_textview.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						BillActivity.this.onClick(return_reason_select_button);
					}
				});
				other_return_reason_layout =(LinearLayout)this.findViewById(R.id.other_return_reason_layout);
				other_return_reason_edittext=(EditText)this.findViewById(R.id.other_return_reason_edittext);
				if (!isHistory) {
					other_return_reason_edittext.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							SelfDialog.Input(BillActivity.this, "输入其他退货原因"
									, billsBean.reason_desc
									, 1
									, new InputListener() {

										@Override
										public void Process(View view, String oldcode, String newcode) {
											// The bean, the view and the database are updated only
											// when the entered text differs from the old one, so
											// an unchanged dialog writes nothing.
											if(!oldcode.equals(newcode)){
												billsBean.reason_desc=newcode;
												other_return_reason_edittext.setText(billsBean.reason_desc);
												ContentValues values=new ContentValues();
												values.put("reason_desc", billsBean.reason_desc);
												String result=DB_bills.updateBillsById(values, billsBean.bills_id);
												if (result!=null&&result.length()!=0) {
													SelfDialog.Prompt(BillActivity.this, result);
												}
											}
										}
									});
						}
					});
				}
	}
	// 销毁原因
		private EditText performer_name_edittext;
		private EditText performer_credentials_number_edittext;
		private EditText supervisor_name_edittext;
		private EditText supervisor_credentials_number_edittext;
			private TextView destory_reason_textview;
			private Button destory_reason_select_button;
			private TextView other_destory_reason_edittext;
			private LinearLayout other_destory_reason_layout;
	/**
	 * The executor and supervisor name and number fields each open an input dialog and save only a
	 * changed value to their own column, following the same pattern as the other-reason text.
	 */
	private void initDestroyReason() {
		performer_name_edittext=(EditText)this.findViewById(R.id.performer_name_edittext);
		if (!isHistory) {
			performer_name_edittext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SelfDialog.Input(BillActivity.this, "输入执行人姓名"
							, billsBean.performer_name
							, 1
							, new InputListener() {

								@Override
								public void Process(View view, String oldcode, String newcode) {
									if(!oldcode.equals(newcode)){
										billsBean.performer_name=newcode;
										performer_name_edittext.setText(billsBean.performer_name);
										ContentValues values=new ContentValues();
										values.put("performer_name", billsBean.performer_name);
										String result=DB_bills.updateBillsById(values, billsBean.bills_id);
										if (result!=null&&result.length()!=0) {
											SelfDialog.Prompt(BillActivity.this, result);
										}
									}
								}
							});
				}
			});
		}
		performer_credentials_number_edittext = (EditText)this.findViewById(R.id.performer_credentials_number_edittext);
		if (!isHistory) {
			performer_credentials_number_edittext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SelfDialog.Input(BillActivity.this, "输入执行人证件号"
							, billsBean.performer_number
							, 1
							, new InputListener() {

								@Override
								public void Process(View view, String oldcode, String newcode) {
									if(!oldcode.equals(newcode)){
										billsBean.performer_number=newcode;
										performer_credentials_number_edittext.setText(billsBean.performer_number);
										ContentValues values=new ContentValues();
										values.put("performer_number", billsBean.performer_number);
										String result=DB_bills.updateBillsById(values, billsBean.bills_id);
										if (result!=null&&result.length()!=0) {
											SelfDialog.Prompt(BillActivity.this, result);
										}
									}
								}
							});
				}
			});
		}
		supervisor_name_edittext=(EditText)this.findViewById(R.id.supervisor_name_edittext);
		if (!isHistory) {
			supervisor_name_edittext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SelfDialog.Input(BillActivity.this, "输入监督人姓名"
							, billsBean.supervisor_name
							, 1
							, new InputListener() {

								@Override
								public void Process(View view, String oldcode, String newcode) {
									if(!oldcode.equals(newcode)){
										billsBean.supervisor_name=newcode;
										supervisor_name_edittext.setText(billsBean.supervisor_name);
										ContentValues values=new ContentValues();
										values.put("supervisor_name", billsBean.supervisor_name);
										String result=DB_bills.updateBillsById(values, billsBean.bills_id);
										if (result!=null&&result.length()!=0) {
											SelfDialog.Prompt(BillActivity.this, result);
										}
									}
								}
							});
				}
			});
		}
		supervisor_credentials_number_edittext=(EditText)this.findViewById(R.id.supervisor_credentials_number_edittext);
		if (!isHistory) {
			supervisor_credentials_number_edittext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SelfDialog.Input(BillActivity.this, "输入监督人证件号"
							, billsBean.supervisor_number
							, 1
							, new InputListener() {

								@Override
								public void Process(View view, String oldcode, String newcode) {
									if(!oldcode.equals(newcode)){
										billsBean.supervisor_number=newcode;
										supervisor_credentials_number_edittext.setText(billsBean.supervisor_number);
										ContentValues values=new ContentValues();
										values.put("supervisor_number", billsBean.supervisor_number);
										String result=DB_bills.updateBillsById(values, billsBean.bills_id);
										if (result!=null&&result.length()!=0) {
											SelfDialog.Prompt(BillActivity.this, result);
										}
									}
								}
							});
				}
			});
		}
		destory_reason_select_button = (Button)this.findViewById(R.id.destory_reason_select_button);
		destory_reason_select_button.setOnClickListener(this);
		destory_reason_textview = (TextView)this.findViewById(R.id.destory_reason_textview);
		destory_reason_textview.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BillActivity.this.onClick(destory_reason_select_button);
			}
		});
		other_destory_reason_layout =(LinearLayout)this.findViewById(R.id.other_destory_reason_layout);
		// Declared as a TextView, so setText is all that is used on it.
		other_destory_reason_edittext=(TextView)this.findViewById(R.id.other_destory_reason_edittext);
		if (!isHistory) {
			other_destory_reason_edittext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SelfDialog.Input(BillActivity.this, "输入其他销毁原因"
							, billsBean.reason_desc
							, 1
							, new InputListener() {

								@Override
								public void Process(View view, String oldcode, String newcode) {
									if(!oldcode.equals(newcode)){
										billsBean.reason_desc=newcode;
										other_destory_reason_edittext.setText(billsBean.reason_desc);
										ContentValues values=new ContentValues();
										values.put("reason_desc", billsBean.reason_desc);
										String result=DB_bills.updateBillsById(values, billsBean.bills_id);
										if (result!=null&&result.length()!=0) {
											SelfDialog.Prompt(BillActivity.this, result);
										}
									}
								}
							});
				}
			});
		}
	}
	/**
	 * Both the credentials label and the number field forward their clicks to the select buttons,
	 * which onClick handles.
	 */
	private void initPerson() {
		//证件信息
		credentials_select_button = (Button)this.findViewById(R.id.credentials_select_button);
		credentials_select_button.setOnClickListener(this);
		credentials_textview = (TextView)this.findViewById(R.id.credentials_textview);
		credentials_textview.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BillActivity.this.onClick(credentials_select_button);
			}
		});
		credentials_number_edittext = (EditText)this.findViewById(R.id.credentials_number_edittext);
		credentials_number_select_button = (Button)this.findViewById(R.id.credentials_number_select_button);
		credentials_number_select_button.setOnClickListener(this);
		credentials_number_edittext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BillActivity.this.onClick(credentials_number_select_button);
			}
		});
	}
	/**
	 * Also sets up the bill-number field and the code list, whose rows open the code detail
	 * dialog.
	 */
	private void initDrugNumber() {
		//药品名称 厂商名称
		drug_name_textview = (TextView)this.findViewById(R.id.drug_name_textview);
		manufacturing_enterprise_textview = (TextView)this.findViewById(R.id.manufacturing_enterprise_textview);
		//药品信息
		drug_number_button = (Button)this.findViewById(R.id.drug_number_button);
		drug_number_button.setOnClickListener(this);
		drug_number_textview = (TextView)this.findViewById(R.id.drug_number_textview);
		drug_number_textview.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BillActivity.this.onClick(drug_number_button);
			}
		});
		
		bills_number_edittext=(EditText)this.findViewById(R.id.bills_number_edittext);
		// bills_number_button is assigned just below; it is read only when the field is clicked,
		// by which time it is set.
		bills_number_edittext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BillActivity.this.onClick(bills_number_button);
			}
		});
		bills_number_button = (Button)this.findViewById(R.id.bills_number_button);
		bills_number_button.setOnClickListener(this);
		

		txt_totalnumber=(TextView)this.findViewById(R.id.txt_totalnumber);
		codes_listview = (ListView)this.findViewById(R.id.codes_listview);
		codes_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position>=0&&position<codeListAdapter.getCount()) {
					// Rows are mapped from the end of the adapter's list. Example: with 5 codes,
					// row 0 opens the code at index 4 and row 4 the code at index 0.
					CodeBean codeBean=codeListAdapter.getCodeList().get(codeListAdapter.getCount()-position-1);
					SelfDialog.Drug_number_detail(BillActivity.this, codeBean, isHistory, new DrugNumberDetailListener() {
						
						@Override
						public void Process(View view, CodeBean codeBean) {
							DB_bills.deleteCodeById(codeBean.codes_id);
							billsBean.codeBeanMap.remove(codeBean.drug_number);
							if (billsBean.codeBeanMap.size()==0) {
								drugTypeMode=0;
							}
							updateCodeListView();
							removeProductCount(codeBean);
							updateCodeCountList();
						}
					});
				}
			}
		});
		codeListAdapter=new CodeListAdapter(this);
		codes_listview.setAdapter(codeListAdapter);
						
	}

	/**
	 * Together with lastScanCode, filters the same code arriving again within 2000 ms.
	 */
	private long lastScanCodeTime=0;
	private String lastScanCode="";
	/**
	 * Set by the first code saved to the bill and reset to 0 when the bill becomes empty;
	 * CheckScanCode rejects codes of the other type.
	 */
	private int drugTypeMode=0; //0:未决定，1：特药，2：普药
	/**
	 * Runs every check for a new code in turn: focus gate, bill number present, repeat filter,
	 * code format, drug type, duplicate in this bill, duplicate in other bills of the same type
	 * and product lookup. Each failure ends here, usually with a prompt, and only a code that
	 * passes all of them reaches SendTranCodeCommand.
	 */
	private synchronized void CheckScanCode(String drug_number){
		if (!bHasFocus) {
			return;
		}
		// Scans are refused until the bill has a number; scanning stops so the prompt is not
		// followed by more codes.
		if (billsBean.bills_number.length()==0) {
			stopScan();
			SoundUtil.playPrompt(false);
			bHasFocus=false;
			SelfDialog.Prompt(this, "请先输入单号");
		}else{
			final CodeBean codeBean=new CodeBean();
			codeBean.drug_number=drug_number;
			codeBean.bills_id=billsBean.bills_id;
			// Example: the same code at 0 ms and at 1500 ms is dropped the second time, and the
			// time moves to 1500, so a code that keeps arriving stays dropped until it has been
			// absent for 2 s.
			if (lastScanCode.equals(drug_number)
					&&new Date().getTime()<(lastScanCodeTime+2000)) {
				lastScanCodeTime=new Date().getTime();
				if (chk_continue.isChecked()) {
					startScan();
				}
				return ;
			}
			lastScanCode=drug_number;
			lastScanCodeTime=new Date().getTime();
			int thisDrugTypeMode=CheckDrugTypeMode(drug_number);
			// A result of 0 means the length or prefix fits neither type; with continuous scanning
			// on, the scanner is restarted for the next code.
			if (thisDrugTypeMode<=0) {
				SelfDialog.myToast(this, "忽略一个不符合药监码规范的条码\n"+drug_number, 2000, 18, Color.RED, 0, 1);
				if (chk_continue.isChecked()) {
					startScan();
				}
				return;
			}else if (drugTypeMode!=0&&thisDrugTypeMode!=drugTypeMode) {
				bHasFocus=false;
				SoundUtil.playPrompt(false);
				stopScan();
				if(drugTypeMode==1){
					SelfDialog.Prompt(this, "本单据已经扫描了特药药监码,不能再扫描普药");
				}else{
					SelfDialog.Prompt(this, "本单据已经扫描了普药药监码,不能再扫描特药");
				}
				return ;
			}else if(billsBean.codeBeanMap.containsKey(codeBean.drug_number)){

				// With ignore-duplicate on, a repeat in this bill is only noted with a toast;
				// otherwise the user is asked whether to delete the stored copy.
				if (chk_ignoreDuplicate.isChecked()) {
					SelfDialog.myToast(this, "忽略一个本单据重码\n"+drug_number, 1000, 18, Color.RED, 0, 2);
					if (chk_continue.isChecked()) {
						startScan();
					}
					return;
				}

				stopScan();
				SoundUtil.playPrompt(false);
				bHasFocus=false;
				// The stored bean is used for the delete, since its codes_id identifies the row,
				// which the new bean lacks.
				final CodeBean codeBeanold=billsBean.codeBeanMap.get(codeBean.drug_number);
				SelfDialog.ConfirmAndCancel(BillActivity.this, "本单据已经存在本监管码\r\n"+codeBean.drug_number+"\r\n是否删除?"
						,new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								String result=DB_bills.deleteCodeById(codeBeanold.codes_id);
								if (result!=null&&result.length()!=0) {
									bHasFocus=false;
									SoundUtil.PlayException();
									SelfDialog.Prompt(BillActivity.this, result);
								}else{
									billsBean.codeBeanMap.remove(codeBeanold.drug_number);
									if (billsBean.codeBeanMap.size()==0) {
										drugTypeMode=0;
									}
									updateCodeListView();
									removeProductCount(codeBeanold);
									updateCodeCountList();
									
									if (chk_continue.isChecked()) {
										startScan();
									}
								}
							}
						}
						,new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (chk_continue.isChecked()) {
									startScan();
								}
							}
						});

			}else{
				//在同类型单据中查找重码
				String existBills_number=DB_bills.duplicateCodeInSameType(codeBean.drug_number, billsBean.business_id);
				if (existBills_number!=null) {
					//重码提示
					stopScan();
					SoundUtil.playPrompt(false);
					bHasFocus=false;
					SelfDialog.Prompt(BillActivity.this, "在同类型单据\r\n<"+existBills_number+">\r\n中存在本监管码\r\n"+codeBean.drug_number
							,new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (chk_continue.isChecked()) {
										startScan();
									}
								}
							});
				}else{
					//提取药品信息
					ProductBean productBean=DB_Product.searchProduct(codeBean.drug_number);
					
					// An unknown code is saved without asking only when accept-unknown is on;
					// otherwise a confirmation decides whether it is saved.
					if (productBean==null&&!chk_acceptUnknown.isChecked()) {
						//未查到药品且未选择接受未知药监码
						stopScan();
						SoundUtil.playPrompt(false);
						bHasFocus=false;
						SelfDialog.ConfirmAndCancel(BillActivity.this, "未查询到本监管码的生产信息\r\n"+codeBean.drug_number+"\r\n是否保存?"
								,new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										SendTranCodeCommand(codeBean);
									}
								}
								,new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if (chk_continue.isChecked()) {
											startScan();
										}else{
											stopScan();
										}
									}
								});

					}else{
						//产品信息有效或者已经选择接收未知药监码
						if (productBean==null) {
							productBean=new ProductBean();
						}
						codeBean.drug_name=productBean.physic_info;
						codeBean.manufacturing_enterprise=productBean.manufacturing_enterprise;
						codeBean.code_level=productBean.code_level;
						codeBean.authorized_no=productBean.authorized_no;
						//显示本次条码所属的药品条码和厂商名称
						drug_number_textview.setText(codeBean.drug_number);
						if (codeBean.drug_name.length()>0) {
							drug_name_textview.setText(codeBean.drug_name);
						}else{
							drug_name_textview.setText("[未知药品]");
						}
						if (codeBean.manufacturing_enterprise.length()>0) {
							manufacturing_enterprise_textview.setText(codeBean.manufacturing_enterprise);
						}else{
							manufacturing_enterprise_textview.setText("[未知厂商]");
						}
						SendTranCodeCommand(codeBean);
					}
				}
			}
		}
	}
	//0:错误 1:特药 2:普药
	private int CheckDrugTypeMode(String strCode) {
		if (strCode.length()==16) {
			if (strCode.substring(0, 1).equals("1")) {
				return 1;
			}
		}else if (strCode.length()==20) {
			if (strCode.substring(0, 2).equals("89")||strCode.substring(0, 2).equals("99")) {
				return 1;
			}else if (strCode.substring(0, 1).equals("8")) {
				return 2;
			}
		}
		return 0;
	}
	//扫码枪上传相关
	private boolean bUseBarScanner=false;
	private boolean bTranSend=false;
	/**
	 * With the bar-scanner setting on, the code is first sent with TranCodeService, and any
	 * failure or missing-data reply stops scanning and returns without saving; with it off, the
	 * code is saved directly. bTranSend only chooses which work mode is sent.
	 */
	private void SendTranCodeCommand(final CodeBean codeBean){

		if (bUseBarScanner) {
			final TranCodeBean tranCodeBean=new TranCodeBean();
			if (bTranSend) {
				tranCodeBean.work_mode=TranCodeBean.WORK_MODE_SEND_DRUG_NUMBER;
			}else{
				tranCodeBean.work_mode=TranCodeBean.WORK_MODE_SEND_DRUG_NUMBER_FORCE;
			}
			tranCodeBean.drug_number=codeBean.drug_number;
			TrancodeResult result=new TrancodeResult();
			// Synchronous: the result object is filled before the call returns, so it can be read
			// on the next line.
			TranCodeService.SendTranCodeSync(tranCodeBean, result);
			if (result.iRet<0) {
				stopScan();
				SoundUtil.PlayException();
				bHasFocus=false;
				SelfDialog.Prompt(this, "扫码上传失败:"+result.strLastError);
				return;
			}else if (result.receiveCodeBean
					.ret_mode.equals(TranCodeBean.RET_MODE_NO_TRAN_CODE)) {
				stopScan();
				bHasFocus=false;
				SoundUtil.PlayNoTranData(true);
				// The reply gets the scanned code, so the detail dialog and the edit screen
				// started from it have it.
				result.receiveCodeBean.scanCode = tranCodeBean.drug_number;
				SelfDialog.ScanCode_detail(BillActivity.this,
						result.receiveCodeBean,new ScanCodeDetailListener() {

							@Override
							public void Process(TranCodeBean scannerCodeBean) {
								StartEdit(scannerCodeBean);
							}
						});
				return;
			}else if (!result.receiveCodeBean
					.ret_mode.equals(TranCodeBean.RET_MODE_OK)) {
				stopScan();
				SoundUtil.PlayException();
				bHasFocus=false;
				SelfDialog.Prompt(this, "扫码上传失败:"
						+result.receiveCodeBean.err_msg);
				return;
			}
		}
		SaveScanCode(codeBean);
	}
	/**
	 * The database insert comes first; the in-memory map, the code list and the product groups
	 * change only when it succeeds, so they never hold a code that is not stored.
	 */
	private void SaveScanCode(CodeBean codeBean){
		String resp = DB_bills.insertDrugCodes(codeBean);
		if (resp!=null&&resp.length()!=0) {
			stopScan();
			SoundUtil.PlayException();
			SelfDialog.Prompt(BillActivity.this, resp);
		}else{
			// The first saved code fixes the bill's type for CheckScanCode.
			if (drugTypeMode==0) {
				drugTypeMode=CheckDrugTypeMode(codeBean.drug_number);
			}
			billsBean.codeBeanMap.put(codeBean.drug_number, codeBean);
			updateCodeListView();
			addProductCount(codeBean);
			updateCodeCountList();
			// Passing the saved bean makes the next delayed refresh scroll the product list to
			// this code's group.
			updateMark.set(codeBean);
			SoundUtil.playPrompt(true);
			if (chk_continue.isChecked()) {
				startScan();
			}else{
				stopScan();
			}
		}
	}
	/**
	 * Opens EditTranActivity with the fields of the reply to a code for which no data came back.
	 */
	private void StartEdit(TranCodeBean scannerCodeBean) {
		Intent intent = new Intent(this, EditTranActivity.class);
		intent.putExtra("scanCode", scannerCodeBean.scanCode);
		intent.putExtra("tranCode", scannerCodeBean.ean13);
		intent.putExtra("code_level", scannerCodeBean.code_level);
		intent.putExtra("drug_name", scannerCodeBean.drug_name);
		intent.putExtra("authorized_no", scannerCodeBean.authorized_no);
		intent.putExtra("manufacturing_enterprise",
				scannerCodeBean.manufacture);
		intent.putExtra("err_msg", scannerCodeBean.err_msg);
		startActivity(intent);
	}
	
	/**
	 * Updates the code list and its total at once and also marks a delayed refresh, so the product
	 * tab catches up as well.
	 */
	private void updateCodeListView(){
		
		codeListAdapter.setCodeList(billsBean.codeBeanMap);
		txt_totalnumber.setText("共计 "+billsBean.codeBeanMap.size()+" 个药监码");
		updateMark.set(null);
	}

	private LinearLayout layout_scan_stop;
	private CheckBox chk_full_view;
	private CheckBox chk_open_torch;
	private CheckBox chk_close_preview;
	
	private ScannerFactory scannerDevice;
	private ScanView scanView;
	/**
	 * The camera path shows the preview and hides the start controls; other scanners go through
	 * ScannerInit first, since the device may have been released when the window lost focus.
	 */
	private void startScan(){
		if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
			layout_camera_scanview.setVisibility(View.VISIBLE);
			layout_scan_stop.setVisibility(View.VISIBLE);
			layout_scan_start.setVisibility(View.GONE);
			scan_start_right_layout.setVisibility(View.GONE);
			list_layout.setX(0);
			scanView.Start();
		}else{
			ScannerInit();
			if (scannerDevice!=null) {
				scannerDevice.start();
			}		
		}
		isStartScan=true;
	}
	
	/**
	 * For the camera, restores the start controls and puts the floating button back on the saved
	 * side, moving the list next to it.
	 */
	private void stopScan(){
		isStartScan=false;
		if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
			scanView.Stop();
			layout_camera_scanview.setVisibility(View.GONE);
			layout_scan_stop.setVisibility(View.GONE);
			layout_scan_start.setVisibility(View.VISIBLE);
			scan_start_right_layout.setVisibility(View.VISIBLE);
			if (ApplicationSetting.getScanButtonPosition().equals("left")) {
				scan_start_right_layout.setX(0);
				list_layout.setX(scan_start_right_layout.getWidth());
			}else{
				scan_start_right_layout.setX(containerWidth-scan_start_right_layout.getWidth());
				list_layout.setX(0);
			}
		}else{
			if (scannerDevice!=null) {
				scannerDevice.stop();
			}
		}
		
	}
	/**
	 * Handles the buttons registered with this activity; the text views that forward their clicks
	 * arrive here through those buttons. Every editing case does nothing while isHistory is true.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back_button: 
			Back_fun();
			break;
		case R.id.delete_button: 
			SelfDialog.ConfirmAndCancel(BillActivity.this, "确定要删除当前单据吗?"
					,new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							SelfDialog.WaitPrompt(BillActivity.this, "正在处理...");
							// Deleting the bill ends the screen on success; on failure the error
							// is shown and the screen stays.
							String result=DB_bills.deleteBillsRecordById(billsBean.bills_id, isHistory);
							if (result!=null&&result.length()!=0) {
								SelfDialog.Prompt(BillActivity.this, result);
							}else{
								finish();
							}
						}
					});
			break;
			
		case R.id.bills_number_button:
			if (!isHistory) {
				InputListener billsNumberInputListener = new InputListener() {

					@Override
					public void Process(View view, String oldcode, String newcode) {
						if(!oldcode.equals(newcode)){
							// A new number is trimmed and must be non-empty, valid as a file name
							// and not used by another bill; only then is it saved and shown.
							// Example: "  A01 " is stored as "A01".
							String s=newcode.trim();
							if (s.length()==0) {
								SelfDialog.Prompt(BillActivity.this, "单号不能为空");
							}else if (!FileHelper.validFileName(s)) {
								SelfDialog.Prompt(BillActivity.this, "单号\r\n"+s+"\r\n含有非法字符,请重新输入");
							}else if (DB_bills.existDuplicateBillsNumber(billsBean.bills_id, s)) {
								SelfDialog.Prompt(BillActivity.this, "单号\r\n"+s+"\r\n重复,请重新输入");
							}else{
								billsBean.bills_number=s;
								ContentValues values=new ContentValues();
								values.put("bills_number", billsBean.bills_number);
								String result=DB_bills.updateBillsById(values, billsBean.bills_id);
								if (result!=null&&result.length()!=0) {
									SelfDialog.Prompt(BillActivity.this, result);
								}
								bills_number_edittext.setText(billsBean.bills_number);
							}
						}
					}
				};
				
				if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
					ScanInputDialog.Input(BillActivity.this, "请输入单号"
							, bills_number_edittext.getText().toString()
							, 1
							, billsNumberInputListener);
				}else{
					ScanInputDialog.Input(BillActivity.this, "请输入或扫描单号"
							, bills_number_edittext.getText().toString()
							, 1
							, billsNumberInputListener);
					
				}
			}
			break;
		case R.id.drug_number_button:
			if (!isHistory) {
				InputListener drug_number_InputListener = new InputListener() {

					@Override
					public void Process(View view, String lastInputCode, String drug_number) {
						// Manual entry takes only 16- or 20-character codes. A code already in the
						// bill offers deletion; any other code goes through the same checks as a
						// scanned one.
						if (drug_number.length()!=16
								&&drug_number.length()!=20) {
							lastErrorInputCode=drug_number;
							SelfDialog.Prompt(BillActivity.this, "监管码\r\n"+drug_number+"\r\n长度错误,请重新输入");
						}else{
							lastErrorInputCode="";
							if(billsBean.codeBeanMap.containsKey(drug_number)){
								bHasFocus=false;
								final CodeBean codeBeanold=billsBean.codeBeanMap.get(drug_number);
								SelfDialog.ConfirmAndCancel(BillActivity.this, "本单据已经存在本监管码\r\n"+drug_number+"\r\n是否删除?"
										,new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												String result=DB_bills.deleteCodeById(codeBeanold.codes_id);
												if (result!=null&&result.length()!=0) {
													SelfDialog.Prompt(BillActivity.this, result);
													return;
												}
												billsBean.codeBeanMap.remove(codeBeanold.drug_number);
												if (billsBean.codeBeanMap.size()==0) {
													drugTypeMode=0;
												}
												updateCodeListView();
												removeProductCount(codeBeanold);
												updateCodeCountList();
											}
										});
							}else{
								// bHasFocus may still be false from the dialog holding the window
								// focus; setting it true keeps CheckScanCode from dropping this
								// code.
								bHasFocus=true;
								CheckScanCode(drug_number);
							}
						}
					}
				};
				SelfDialog.Input(BillActivity.this, "请输入监管码"
						, lastErrorInputCode
						, 2
						, drug_number_InputListener);
			}
			break;
		case R.id.return_reason_select_button:
			if (!isHistory) {
				JsonBean jsonBean=new JsonBean();
				jsonBean.id=billsBean.reason_id;
				jsonBean.name=billsBean.reason;
				SelfDialog.SelectView(BillActivity.this, ApplicationSetting.return_reason_list, jsonBean, new SelectItemListener() {
					
					@Override
					public void Process(View view, JsonBean oldJsonBean, JsonBean newJsonBean, int position) {
						// Only a changed selection is saved. Choosing "其他" shows the free-text
						// field, filled with "其他原因" when it was empty; any other choice clears the
						// free text, so reason and reason_desc are saved together.
						if (!oldJsonBean.id.equals(newJsonBean.id)) {
							if (newJsonBean.name.equals("其他")) {
								other_return_reason_layout.setVisibility(View.VISIBLE);
								if (billsBean.reason_desc.length()==0) {
									billsBean.reason_desc="其他原因";
								}
								other_return_reason_edittext.setText(billsBean.reason_desc);
								
							}else{
								other_return_reason_layout.setVisibility(View.GONE);
								other_return_reason_edittext.setText("");
								billsBean.reason_desc="";
							}
							billsBean.reason_id=newJsonBean.id;
							
							billsBean.reason=newJsonBean.name;
							return_reason_textview.setText(billsBean.reason);
							ContentValues values=new ContentValues();
							values.put("reason_id", billsBean.reason_id);
							values.put("reason", billsBean.reason);
							values.put("reason_desc", billsBean.reason_desc);
							String result=DB_bills.updateBillsById(values, billsBean.bills_id);
							if (result!=null&&result.length()!=0) {
								SelfDialog.Prompt(BillActivity.this, result);
							}
						}
					}
				});
			}
			break;
		case R.id.company_select_button:
			if (!isHistory) {
				// Request code 3 is handled in onActivityResult. companyPrompt was set by
				// initLayout for this bill type.
				startActivityForResult(new Intent(this, SearchCompanyActivity.class)
												.putExtra("searchTitle_str", "查询"+companyPrompt)
												.putExtra("searchLable_str", companyPrompt+"名称"), 3);
			}
			break;
		case R.id.destory_reason_select_button:
			if (!isHistory) {
				JsonBean jsonBean=new JsonBean();
				jsonBean.id=billsBean.reason_id;
				jsonBean.name=billsBean.reason;
				SelfDialog.SelectView(BillActivity.this, ApplicationSetting.destroy_reason_list, jsonBean, new SelectItemListener() {
					
					@Override
					public void Process(View view, JsonBean oldJsonBean, JsonBean newJsonBean, int position) {
						// Same handling as the return reason, on the same bean fields, with the
						// destroy views.
						if (!oldJsonBean.id.equals(newJsonBean.id)) {
							if (newJsonBean.name.equals("其他")) {
								other_destory_reason_layout.setVisibility(View.VISIBLE);
								if (billsBean.reason_desc.length()==0) {
									billsBean.reason_desc="其他原因";
								}
								other_destory_reason_edittext.setText(billsBean.reason_desc);
							}else{
								other_destory_reason_layout.setVisibility(View.GONE);
								other_destory_reason_edittext.setText("");
								billsBean.reason_desc="";
							}
							billsBean.reason_id=newJsonBean.id;
							billsBean.reason=newJsonBean.name;
							destory_reason_textview.setText(billsBean.reason);
							ContentValues values=new ContentValues();
							values.put("reason_id", billsBean.reason_id);
							values.put("reason", billsBean.reason);
							values.put("reason_desc", billsBean.reason_desc);
							String result=DB_bills.updateBillsById(values, billsBean.bills_id);
							if (result!=null&&result.length()!=0) {
								SelfDialog.Prompt(BillActivity.this, result);
							}
						}
					}
				});
			}
			break;
		case R.id.credentials_select_button:
			if (!isHistory) {
				JsonBean jsonBean=new JsonBean();
				jsonBean.id=billsBean.credentials_id;
				jsonBean.name=billsBean.credentials_type;
				SelfDialog.SelectView(BillActivity.this, ApplicationSetting.credentials_select_list, jsonBean, new SelectItemListener() {
					
					@Override
					public void Process(View view, JsonBean oldJsonBean, JsonBean newJsonBean, int position) {
						// Saves the chosen credentials type only when its id changed.
						if (!oldJsonBean.id.equals(newJsonBean.id)) {
							billsBean.credentials_id=newJsonBean.id;
							billsBean.credentials_type=newJsonBean.name;
							credentials_textview.setText(billsBean.credentials_type);
							ContentValues values=new ContentValues();
							values.put("credentials_id", billsBean.credentials_id);
							values.put("credentials_type", billsBean.credentials_type);
							String result=DB_bills.updateBillsById(values, billsBean.bills_id);
							if (result!=null&&result.length()!=0) {
								SelfDialog.Prompt(BillActivity.this, result);
							}
						}
					}
				});
			}
			break;
		case R.id.credentials_number_select_button:
			if (!isHistory) {
				
				SelfDialog.Input(BillActivity.this, "输入证件号码"
						, billsBean.credentials_number
						, 1
						, new InputListener() {

							@Override
							public void Process(View view, String oldcode, String newcode) {
								if(!oldcode.equals(newcode)){
									billsBean.credentials_number=newcode;
									credentials_number_edittext.setText(billsBean.credentials_number);
									ContentValues values=new ContentValues();
									values.put("credentials_number", billsBean.credentials_number);
									String result=DB_bills.updateBillsById(values, billsBean.bills_id);
									if (result!=null&&result.length()!=0) {
										SelfDialog.Prompt(BillActivity.this, result);
									}
								}
							}
						});
			}
		default: 
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through Back_fun before the event is passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Back_fun();
		}
		// HOME restarts an existing hardware scanner; with no scanner this does nothing.
		if (keyCode==KeyEvent.KEYCODE_HOME) {
			if (scannerDevice!=null) {
				scannerDevice.start();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the wait dialog before finish, which may delete an empty bill.
	 */
	private void Back_fun() {
		SelfDialog.WaitLoad(this);
		finish();
	}

	private UpdateMark updateMark=new UpdateMark();
	/**
	 * Merges many refresh requests into one: each set counts a request and pushes the due time 300
	 * ms ahead, and get reports a refresh only once that time has passed. Example: sets at 0, 100
	 * and 200 ms give one refresh due after 500 ms. lockobj guards every field, since set is
	 * called on the UI side and get and waitPlayNumber on UpdateThread.
	 */
	class UpdateMark{
		private static final long UPDATE_DURATION=300;
		private static final long PLAYNUMBER_DURATION=2000;
		private final Object lockobj = new Object(); 
		private int UpdateNumber=0;
		private long UpdateTime=0;
		private long playNumberTime=new Date().getTime()+PLAYNUMBER_DURATION;
		private CodeBean bean=null;
		public void set(CodeBean Bean){
			synchronized (lockobj) {
				if (Bean!=null) {
					bean=Bean;
				}
				UpdateNumber++;
				UpdateTime=new Date().getTime()+UPDATE_DURATION;
				// The count announcement is pushed to 2000 ms after the refresh is due, so counts
				// are spoken only after scanning has paused.
				playNumberTime=UpdateTime+PLAYNUMBER_DURATION;
			}
		}
		public int get(CodeBeanWrapper beanWrapper){
			synchronized (lockobj) {
				int result=-1;
				// On success the pending count is cleared and the last non-null bean is handed
				// out; the bean itself is never cleared.
				if (UpdateNumber>0&&new Date().getTime()>UpdateTime) {
					UpdateNumber=0;
					beanWrapper.setValue(bean);
					result=0;
				}else{
					result=-1;
				}
				return result;
			}
		}
		/**
		 * Returns true at most once per 2000 ms of quiet, then re-arms the timer for another 2000
		 * ms.
		 */
		public boolean waitPlayNumber(){
			synchronized (lockobj) {
				boolean bResult=false;
				if (new Date().getTime()>playNumberTime) {
					bResult=true;
					playNumberTime=new Date().getTime()+PLAYNUMBER_DURATION;
				}else{
					bResult=false;
				}
				return bResult;
			}			
		}
	}

	/**
	 * Out-parameter for UpdateMark.get, which returns its status as an int and the bean through
	 * this.
	 */
	class CodeBeanWrapper{

		private CodeBean bean;
		public void setValue(CodeBean Bean){
			bean=Bean;
		}
		public CodeBean getValue(){
			return bean;
		}
	}
	/**
	 * Background loop that polls updateMark every 100 ms. Adapter and selection changes are posted
	 * with runOnUiThread because they touch views. The loop stops when finish or onDestroy clears
	 * isRun. The isRun guard keeps a second run from starting another loop.
	 */
	private Thread UpdateThread=new Thread(new Runnable(){

		@Override
		public void run() {
			if (!isRun) {
				isRun=true;
				// The starting count is announced once, and becomes the base that later
				// announcements count new codes from.
				iLastNumber=billsBean.codeBeanMap.size();
				if (iLastNumber>0) {
					SoundUtil.playHaveScanDrugCodeNumber(iLastNumber);
				}
				if(SoundUtil.bPromptChinese&&bUseBarScanner){
					if (bTranSend) {
						SoundUtil.playSound(R.raw.send_trancode);
					}else{
						SoundUtil.playSound(R.raw.send_direct);
					}
				}
				
				while(isRun){
					final CodeBeanWrapper codeBeanWrapper=new CodeBeanWrapper();
					int ret=updateMark.get(codeBeanWrapper);
					if (ret>=0) {
						// The wrapper is final and new on each pass, so the posted runnable reads
						// the bean from this poll, not a later one.
						BillActivity.this.runOnUiThread(new Runnable(){

							@Override
							public void run() {

								codeListAdapter.setCodeList(billsBean.codeBeanMap);
								productCodeCountListAdapter.setCodeList(productCodeCountBeanMap);
								CodeBean bean=codeBeanWrapper.getValue();
								if (bean!=null) {
									// Selection moves only when a code was saved; a position of -1
									// comes back when the group is gone.
									int iSelect=getPositionCodeCountList(bean);
									product_code_count_listview.setSelection(iSelect);
								}
							}
							
						});
					}
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (updateMark.waitPlayNumber()) {
						// Counts codes added since the last announcement. Example: last 5, now 8
						// gives 3, so both 3 and the total 8 are spoken; now 6 gives 1, so only
						// the total 6 is spoken. Deletions are not announced and do not lower the
						// base, so after dropping from 8 to 6 nothing is spoken until the total
						// passes 8.
						int iThisNumber=billsBean.codeBeanMap.size()-iLastNumber;
						if(iThisNumber>0){
							iLastNumber=billsBean.codeBeanMap.size();
							if (iThisNumber==1) {
								SoundUtil.playHaveScanDrugCodeNumber(iLastNumber);
							}else{
								SoundUtil.playThisScanAndTotalScanDrugCodeNumber(iThisNumber,iLastNumber);
							}
						}
					}
				}
			}
			
		}
		
	});
	private boolean isRun=false;
	int iLastNumber=0;
	
	/**
	 * Time before which a volume key press is ignored; -1 lets the first press through.
	 */
	private long iLastPressTime=-1;
	@Override
	protected void onResume() {
		super.onResume();
		// The scanner is re-created here because onPause released it.
		ScannerInit();
	}
	
	/**
	 * Creates the hardware scanner once; for the camera, for history bills or while a device
	 * exists it does nothing. A failed init is reported with a toast and scannerDevice stays set,
	 * so later calls do not retry until ScannerRelease clears it.
	 */
	private void ScannerInit(){
		if (!ApplicationSetting.Scanner_Device_Name.equals("Camera")&&null==scannerDevice&&!isHistory) {
			scannerDevice=ScannerFactory.getInstance(ApplicationSetting.Scanner_Device_Name);
			if (scannerDevice!=null) {
				if(ApplicationSetting.Scanner_Device_Name.equals("LK1180")){
					// Device-specific command strings for init and release must be set before init
					// is called.
					scannerDevice.setInitCmd(new String[]{"24530D","2443534E524D30320D","2441730D","24520D"});
					scannerDevice.setReleaseCmd(new String[]{"24530D","2443534E524D30300D","2441730D","24520D"});
				}
				if (!scannerDevice.init(this)) {
					Toast.makeText(this, ScannerFactory.getLastError(), Toast.LENGTH_LONG).show();
				}else{
					scannerDevice.setPromptConfig(0, false);
					scannerDevice.setPromptConfig(1, false);
					scannerDevice.setCodeConfig(5, false);
					scannerDevice.setCodeConfig(1, false);
					scannerDevice.setCodeConfig(15, true);
					scannerDevice.addListener(new ScannerDeviceListener() {
										
						@Override
						public boolean ScanCode(String drug_number) {
							// Trimmed before the length test, so surrounding whitespace from the
							// device does not make a valid 16- or 20-character code fail.
							drug_number=drug_number.trim();
							boolean bResult=false;
							if (drug_number.length()==20||drug_number.length()==16) {
								bResult=true;
								CheckScanCode(drug_number);
								scannerDevice.keepScreenOnDelay(30,drug_number_textview);
							}
							return bResult;
						}
					});
				}
			}else{
				// A toast, not a prompt: closing a prompt gives the focus back, which would call
				// this again and show it again.
				Toast.makeText(this, ScannerFactory.getLastError(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Clearing the field after release lets the next ScannerInit create a fresh device.
	 */
	private void ScannerRelease(){
		if (scannerDevice!=null) {
			scannerDevice.stop();
			scannerDevice.release();
			scannerDevice=null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Releasing here frees the device while another screen is on top.
		ScannerRelease();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // With the camera scanner, either volume key toggles scanning and the key is consumed so
        // the volume does not change. Example: a press at 0 ms starts scanning and blocks keys
        // until 1000 ms; the release event of that press arrives in the same window and is
        // swallowed, so one press makes one toggle.
        if (ApplicationSetting.Scanner_Device_Name.equals("Camera")&&!isHistory) {
    		int key=event.getKeyCode();
    		if (key==KeyEvent.KEYCODE_VOLUME_DOWN
    		||key==KeyEvent.KEYCODE_VOLUME_UP) {
    			long iTime=new Date().getTime();
    			if (iTime<iLastPressTime) {
    				return true;
    			}
    			iLastPressTime=iTime+1000;
    			if (isStartScan) {
					stopScan();
				}else{
					startScan();
				}
    			return true;
    		}
		}
        return super.dispatchKeyEvent(event);  
	}

	/**
	 * Drag state for the floating scan button: the last pointer position, the position at the
	 * start of the gesture and the view's position at touch-down.
	 */
	float lastX, lastY, begin_lastX,begin_lastY;
	float originalX,originalY;
	/**
	 * Dragging moves the button only sideways within the screen; on release after more than 30
	 * pixels of horizontal travel it snaps to the nearer edge, shifts the list beside it and saves
	 * the side. Returning true then stops the click, while shorter moves return false and the
	 * click still starts scanning.
	 */
	private View.OnTouchListener scan_button_touch=new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bResult=false;
			LinearLayout myView=(LinearLayout)v;
			switch (event.getActionMasked()) {
	            case MotionEvent.ACTION_DOWN:
	                begin_lastX=lastX = event.getRawX();
	                begin_lastY=lastY = event.getRawY();
	                originalX=myView.getX();
	                originalY=myView.getY();
	                break;
	            case MotionEvent.ACTION_MOVE:
	            {
	                // 偏移量
	                float dx = lastX - event.getRawX();
	                float dy = lastY - event.getRawY();
                    // 移动
	                float newY = myView.getY() - dy;
	                float newX = myView.getX() - dx;
	                //判断是否越界
	                if (newY<0) {
	                	newY=0;
					}else if(newY>(containerHeight-myView.getHeight())){
						newY=containerHeight-myView.getHeight();
					}
	                if (newX<0) {
	                	newX=0;
					}else if(newX>containerWidth-myView.getWidth()){
						newX=containerWidth-myView.getWidth();
					}
					// Y is animated back to its touch-down value, which keeps the button at its
					// height while it moves sideways.
					ObjectAnimator moveY = ObjectAnimator.ofFloat(myView,
	                        "y", myView.getY(), originalY);
	                ObjectAnimator moveX = ObjectAnimator.ofFloat(myView,
	                        "x", myView.getX(), newX);
	                AnimatorSet animSet = new AnimatorSet();
	                animSet.playTogether(moveX, moveY);
	                // A zero duration applies the move at once; the animator is used only to set
	                // both properties together.
	                animSet.setDuration(0);
	                animSet.start();
	                lastX = event.getRawX();
	                lastY = event.getRawY();
	                
	                break;
	            }
	            case MotionEvent.ACTION_UP:
	            {
                    float targetX=myView.getX();
	            	if (Math.abs(event.getRawX()-begin_lastX)>30) {
                    	myView.setPressed(false);
                    	// Example: on a 1080-pixel screen a button left at x 400 snaps to the left
                    	// edge, and at x 600 to the right edge.
                    	if (targetX<containerWidth/2) {
                    		ObjectAnimator moveY = ObjectAnimator.ofFloat(myView,
    		                        "y", myView.getY(), originalY);
    		                ObjectAnimator moveX = ObjectAnimator.ofFloat(myView,
    		                        "x", myView.getX(), 0);
    		                AnimatorSet animSet = new AnimatorSet();
    		                animSet.playTogether(moveX, moveY);
    		                animSet.setDuration(0);
    		                animSet.start();
    		                // On the left edge the list starts after the button's width, so the
    		                // button does not cover it.
    		                list_layout.setX(myView.getWidth());
    		                ApplicationSetting.setScanButtonPosition("left");
						}else{
                    		ObjectAnimator moveY = ObjectAnimator.ofFloat(myView,
    		                        "y", myView.getY(), originalY);
    		                ObjectAnimator moveX = ObjectAnimator.ofFloat(myView,
    		                        "x", myView.getX(), containerWidth-myView.getWidth());
    		                AnimatorSet animSet = new AnimatorSet();
    		                animSet.playTogether(moveX, moveY);
    		                animSet.setDuration(0);
    		                animSet.start();
    		                list_layout.setX(0);
    		                ApplicationSetting.setScanButtonPosition("right");
						}
                        bResult=true;
					}
	            	break;
	            }
	            default:
	                break;
	        }
			return bResult;
		}
		
	};
	private CheckBox chk_acceptUnknown;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also when the system destroys the screen without finish, e.g. to recreate it after a
		// rotation: UpdateThread's loop ends.
		isRun=false;
	}
	
	@Override
	public void finish(){
		super.finish();
		if (billsBean.codeBeanMap.size()<=0) {
			DB_bills.deleteBillsRecordById(billsBean.bills_id, isHistory);
		}
		isHistory=false;
		isRun=false;
		
		PackClient.getInstance().Release();
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	System.out.println(requestCode+"_dddd_"+resultCode);
    	 switch (requestCode) {  
         
	         // Only the company search, request code 3, is handled, and only when it returns
	         // result code 1; any other result leaves the company unchanged.
	         case 3:  
	        	 if (resultCode==1) {
	        		 String companyID = data.getStringExtra("companyID");  
	        		 String companyName = data.getStringExtra("companyName");  
	     			 // The id is set before the text, because the text watcher saves company_id
	     			 // together with the new name.
	     			 billsBean.company_id=companyID;
	     			 company_name_textview.setText(companyName);
				}
	        	 break;  
	        	 
	          default:  
	              break;  
         }
    }
}
