/*
 * Shows the stored bills of the retail and wholesale businesses, grouped by bill type, in three
 * modes chosen by tabs: work, upload and backup. onStart and each mode or search change run
 * loadData, which reads the bill types from DB_config and each type's bills from DB_bills,
 * filtered by the history flag and the search key; setView then fills the two lists, totals and
 * the maintenance bar. In the upload and backup modes bills can be checked, and their ids are
 * joined into one quoted, comma-separated string for upload through IbsService or deletion through
 * DB_bills. A hardware scanner is held only outside work mode, while the window has focus and no
 * search is active, and every scanned code is written into the search field. An optional web page
 * is shown above the lists on some devices, and its height is capped after it loads.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.adapter.BillsTypeListAdapter;
import com.mimetra.drugcodemanager.bean.BillsBean;
import com.mimetra.drugcodemanager.bean.BillsTypeBean;
import com.mimetra.drugcodemanager.bean.JsonBean;
import com.mimetra.drugcodemanager.database.DB_bills;
import com.mimetra.drugcodemanager.database.DB_config;
import com.mimetra.drugcodemanager.dialog.CameraScanDialog;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.dialog.SettingMenu;
import com.mimetra.drugcodemanager.listener.InputListener;
import com.mimetra.drugcodemanager.service.HttpService;
import com.mimetra.drugcodemanager.service.IbsService;
import com.mimetra.drugcodemanager.service.RegisterService;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.MyListView;
import com.mimetra.drugcodemanager.utils.ScaleAnimationHelper;
import com.mimetra.drugcodemanager.utils.SoundUtil;
import com.mimetra.gicomscanview.ScanListener;
import com.mimetra.scannerfactory.ScannerDeviceListener;
import com.mimetra.scannerfactory.ScannerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity itself is the click listener for the back, settings, scan and search buttons, and
 * its onClick tells them apart by view id.
 */
public class StockActivity extends BaseActivity implements View.OnClickListener {


    private Button back_button;
    private Button set_all_button;
    private TextView retail_no_bill_textview;
    private TextView wholesale_no_bill_textview;

    private Button scan_button;
    private Button search_bills_button;
    private EditText search_key_edittext;

    /**
     * Holds the retail bill types keyed by name, each carrying its bills. loadData rebuilds it,
     * and setTotalCount and getSelectBill_Ids read it, so it stays null until a load runs with
     * retail enabled.
     */
    Map<String, BillsTypeBean> retail_map;
    private BillsTypeListAdapter retail_BillsTypeListAdapter;
    private LinearLayout retail_bills_layout;
    private MyListView retail_bills_listview;
    private LinearLayout retail_bills_total_layout;
    private TextView retail_bills_total_count_textview;
    private TextView retail_bills_select_count_textview;
    private CheckBox retail_bills_total_checkbox;


    /**
     * Same role as retail_map for the wholesale business.
     */
    Map<String, BillsTypeBean> wholesale_map;
    private BillsTypeListAdapter wholesale_BillsTypeListAdapter;
    private LinearLayout wholesale_bills_layout;
    private MyListView wholesale_bills_listview;
    private LinearLayout wholesale_bills_total_layout;
    private TextView wholesale_bills_total_count_textview;
    private TextView wholesale_bills_select_count_textview;
    private CheckBox wholesale_bills_total_checkbox;


    private Button upload_bills_button;
    private Button delete_bills_button;
    private LinearLayout maintain_layout;

    /**
     * These two flags are set only by setMode from view_mode: work mode gives false/false, upload
     * mode false/true, and backup mode true/true.
     */
    Boolean isHistory = false;//是否为历史单据
    Boolean isMaintain = false;//是否为维护模式
    /**
     * An empty key means no filter. loadBills passes it to DB_bills for every bill type, and it is
     * reset to empty whenever the mode changes or a search is cancelled.
     */
    private String search_key = "";//查询关键字

    private LinearLayout stock_work_mode_layout;
    private ImageView stock_work_mode_imageview;
    private TextView stock_work_mode_textview;
    private LinearLayout stock_upload_mode_layout;
    private ImageView stock_upload_mode_imageview;
    private TextView stock_upload_mode_textview;
    private LinearLayout stock_backup_mode_layout;
    private ImageView stock_backup_mode_imageview;
    private TextView stock_backup_mode_textview;
    /**
     * setMode reads this for colours and flags, and onStart, onWindowFocusChanged and
     * dispatchKeyEvent read it too; in mode 0 the hardware scanner is kept released and volume
     * keys do not start camera scanning.
     */
    private int view_mode = 0;//0-工作模式  1-补传模式   2-备份模式

    WebView webview;
    /**
     * onReceivedError sets this and onPageFinished reads it. Nothing resets it, so once a load
     * fails the web view stays hidden for the life of this activity.
     */
    boolean bHaveError = false;
    ArrayList<JsonBean> jsonBeans;

    /**
     * Null means no hardware scanner is held. ScannerInit builds one only when this is null, and
     * ScannerRelease stops, releases and nulls it, so an extra init call does not build a second
     * device and an extra release does nothing.
     */
    ScannerFactory scannerDevice = null;
    CameraScanDialog cameraScanDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One scanner device name selects a separate layout and forces landscape; every other name
        // uses the default layout.
        if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
            this.setContentView(R.layout.activity_stock_lk);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //强制横屏
        } else {
            this.setContentView(R.layout.activity_stock);
        }

        ApplicationSetting.ScaleView(this.getWindow().getDecorView());

        webview = (WebView) findViewById(R.id.webview);
        // The web view starts hidden on every device and is shown only when a page finishes
        // loading without an error.
        webview.setVisibility(View.GONE);

        // For the three named devices no page is loaded at all, so the web view stays gone there.
        if (!(ApplicationSetting.Scanner_Device_Name.equals("LK1180") ||
                ApplicationSetting.Scanner_Device_Name.equals("GC350") ||
                ApplicationSetting.Scanner_Device_Name.equals("GC450"))) {
            //添加广告
            webview = (WebView) findViewById(R.id.webview);
            webview.setVisibility(View.GONE);
            // LOAD_NO_CACHE makes every load fetch the page from the network rather than from a
            // cached copy.
            webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webview.setWebViewClient(new WebViewClient() {
                // 页面跳转交给外部打开
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the web view from navigating itself, so any link the
                    // page follows is handed to HttpService.openWeb instead.
                    HttpService.openWeb(StockActivity.this, url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // onPageFinished is also called after a failed load, so the error flag decides
                    // whether the view is shown.
                    if (bHaveError) {
                        webview.setVisibility(View.GONE);
                    } else {
                        webview.setVisibility(View.VISIBLE);
                        Handler handler = new Handler();
                        // The height is checked 1 s after the view is shown, then 1 s and 2 s
                        // later, because the content can keep growing after loading. The first
                        // check that finds it taller than a third of widthPixels caps it there and
                        // schedules no more checks. For example, with widthPixels 1080 the cap is
                        // 360, so a 500 pixel page is cut to 360.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int height = webview.getMeasuredHeight();
                                if (height > ApplicationSetting.widthPixels / 3f) {
                                    ViewGroup.LayoutParams ls = webview.getLayoutParams();
                                    // The cast drops the fraction: with widthPixels 1000, 1000 /
                                    // 3f is 333.33 and the height becomes 333.
                                    ls.height = (int) (ApplicationSetting.widthPixels / 3f);
                                    webview.setLayoutParams(ls);
                                } else {
                                    Handler handler1 = new Handler();
                                    handler1.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            int height = webview.getMeasuredHeight();
                                            if (height > ApplicationSetting.widthPixels / 3f) {
                                                ViewGroup.LayoutParams ls = webview.getLayoutParams();
                                                ls.height = (int) (ApplicationSetting.widthPixels / 3f);
                                                webview.setLayoutParams(ls);
                                            } else {
                                                Handler handler2 = new Handler();
                                                handler2.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        int height = webview.getMeasuredHeight();
                                                        if (height > ApplicationSetting.widthPixels / 3f) {
                                                            ViewGroup.LayoutParams ls = webview.getLayoutParams();
                                                            ls.height = (int) (ApplicationSetting.widthPixels / 3f);
                                                            webview.setLayoutParams(ls);
                                                        }
                                                    }
                                                }, 2000);
                                            }
                                        }
                                    }, 1000);
                                }
                            }
                        }, 1000);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Setting the flag here, when the error arrives before onPageFinished, makes
                    // that callback hide the view instead of showing it.
                    bHaveError = true;
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });
            webview.loadUrl(ApplicationSetting.AdHttpUrl);
        }


        back_button = (Button) findViewById(R.id.back_button);
        back_button.setOnClickListener(this);

        set_all_button = (Button) findViewById(R.id.set_all_button);
        set_all_button.setOnClickListener(this);

        retail_bills_layout = (LinearLayout) findViewById(R.id.retail_bills_layout);
        retail_bills_listview = (MyListView) findViewById(R.id.retail_bills_listview);
        // Field initialisers run before onCreate, so retail_checkedChanged already exists when it
        // is passed here. The flags given now are the initial false values; setView later passes
        // the current flags through setBillsTypeBeanMap.
        retail_BillsTypeListAdapter = new BillsTypeListAdapter(this, isHistory, isMaintain, retail_checkedChanged);
        retail_bills_listview.setAdapter(retail_BillsTypeListAdapter);

        wholesale_bills_layout = (LinearLayout) findViewById(R.id.wholesale_bills_layout);
        wholesale_bills_listview = (MyListView) findViewById(R.id.wholesale_bills_listview);

        retail_no_bill_textview = (TextView) findViewById(R.id.retail_no_bill_textview);
        wholesale_no_bill_textview = (TextView) findViewById(R.id.wholesale_no_bill_textview);

        wholesale_BillsTypeListAdapter = new BillsTypeListAdapter(this, isHistory, isMaintain, wholesale_checkedChanged);
        wholesale_bills_listview.setAdapter(wholesale_BillsTypeListAdapter);

        // Both sections stay hidden until setView shows the ones whose business is enabled.
        retail_bills_layout.setVisibility(View.GONE);
        wholesale_bills_layout.setVisibility(View.GONE);

        //维护菜单
        maintain_layout = (LinearLayout) findViewById(R.id.maintain_layout);
        // The maintenance bar with the upload and delete buttons stays hidden until setView
        // animates it in for the upload or backup mode.
        maintain_layout.setVisibility(View.GONE);

        retail_bills_total_layout = (LinearLayout) findViewById(R.id.retail_bills_total_layout);
        wholesale_bills_total_layout = (LinearLayout) findViewById(R.id.wholesale_bills_total_layout);

        retail_bills_total_count_textview = (TextView) findViewById(R.id.retail_bills_total_count_textview);
        retail_bills_select_count_textview = (TextView) findViewById(R.id.retail_bills_select_count_textview);

        retail_bills_total_checkbox = (CheckBox) findViewById(R.id.retail_bills_total_checkbox);
        // Ticking or unticking select-all passes the new state to the adapter, then recounts. The
        // recount may call setChecked on this same box, but a CompoundButton fires this listener
        // only when its state actually changes, so that call does not loop.
        retail_bills_total_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                retail_BillsTypeListAdapter.setCheckedMode(b);
                setTotalCount(retail_map, retail_bills_total_count_textview, retail_bills_select_count_textview, retail_bills_total_checkbox);
            }
        });
        wholesale_bills_total_count_textview = (TextView) findViewById(R.id.wholesale_bills_total_count_textview);
        wholesale_bills_select_count_textview = (TextView) findViewById(R.id.wholesale_bills_select_count_textview);

        wholesale_bills_total_checkbox = (CheckBox) findViewById(R.id.wholesale_bills_total_checkbox);

        // Same select-all handling for the wholesale list.
        wholesale_bills_total_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                wholesale_BillsTypeListAdapter.setCheckedMode(b);
                setTotalCount(wholesale_map, wholesale_bills_total_count_textview, wholesale_bills_select_count_textview, wholesale_bills_total_checkbox);
            }
        });

        delete_bills_button = (Button) findViewById(R.id.delete_bills_button);
        // Delete and upload have their own listeners rather than cases in onClick; both act on the
        // bills checked in either list.
        delete_bills_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteBills();
            }
        });
        upload_bills_button = (Button) findViewById(R.id.upload_bills_button);
        upload_bills_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadBills();
            }
        });
        search_bills_button = (Button) findViewById(R.id.search_bills_button);
        // Search and scan go through the activity's onClick switch.
        search_bills_button.setOnClickListener(this);
        scan_button = (Button) findViewById(R.id.scan_button);
        scan_button.setOnClickListener(this);

        search_key_edittext = (EditText) findViewById(R.id.search_key_edittext);

        stock_work_mode_layout = (LinearLayout) findViewById(R.id.stock_work_mode_layout);
        stock_work_mode_imageview = (ImageView) findViewById(R.id.stock_work_mode_imageview);
        stock_work_mode_textview = (TextView) findViewById(R.id.stock_work_mode_textview);
        stock_upload_mode_layout = (LinearLayout) findViewById(R.id.stock_upload_mode_layout);
        stock_upload_mode_imageview = (ImageView) findViewById(R.id.stock_upload_mode_imageview);
        stock_upload_mode_textview = (TextView) findViewById(R.id.stock_upload_mode_textview);
        stock_backup_mode_layout = (LinearLayout) findViewById(R.id.stock_backup_mode_layout);
        stock_backup_mode_imageview = (ImageView) findViewById(R.id.stock_backup_mode_imageview);
        stock_backup_mode_textview = (TextView) findViewById(R.id.stock_backup_mode_textview);

        // All three mode tabs share one listener, which tells them apart by view id.
        stock_work_mode_layout.setOnClickListener(modeMenuClick);
        stock_upload_mode_layout.setOnClickListener(modeMenuClick);
        stock_backup_mode_layout.setOnClickListener(modeMenuClick);
        // This only colours the tabs for the starting mode 0; the data itself is loaded in
        // onStart.
        setMode();
    }


    /**
     * Clicking the tab of the current mode returns early and reloads nothing. Any other tab stores
     * the new mode, ends a running search, re-enables the search field and reloads through
     * updateData, whose pre-step calls setMode so the flags change before the background load
     * reads them.
     */
    private View.OnClickListener modeMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.stock_work_mode_layout:
                    if (view_mode != 0) {
                        view_mode = 0;
                    } else {
                        return;
                    }
                    break;
                case R.id.stock_upload_mode_layout:
                    if (view_mode != 1) {
                        view_mode = 1;
                    } else {
                        return;
                    }
                    break;
                case R.id.stock_backup_mode_layout:
                    if (view_mode != 2) {
                        view_mode = 2;
                    } else {
                        return;
                    }
                    break;
            }
            search_key = "";
            search_bills_button.setText("搜索");
            search_key_edittext.setText("");
            search_key_edittext.setEnabled(true);
            // That device name never shows the scan button, which matches the search cancel branch
            // in onClick.
            if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
                scan_button.setVisibility(View.GONE);
            } else {
                scan_button.setVisibility(View.VISIBLE);
            }
            //加载数据
            updateData();
        }
    };

    /**
     * 根据模式修改界面地颜色
     */
    private void setMode() {
        // Green (#009933) marks the active tab and black the other two, and the mode's isHistory
        // and isMaintain flags are set here. A view_mode outside 0 to 2 changes nothing, including
        // the flags.
        switch (view_mode) {
            case 0:
                stock_work_mode_textview.setTextColor(Color.parseColor("#009933"));
                stock_work_mode_imageview.setBackgroundResource(R.drawable.stock_work_green);
                stock_upload_mode_textview.setTextColor(Color.parseColor("#ff000000"));
                stock_upload_mode_imageview.setBackgroundResource(R.drawable.stock_upload);
                stock_backup_mode_textview.setTextColor(Color.parseColor("#ff000000"));
                stock_backup_mode_imageview.setBackgroundResource(R.drawable.stock_backup);
                isHistory = false;
                isMaintain = false;
                break;
            case 1:
                stock_work_mode_textview.setTextColor(Color.parseColor("#ff000000"));
                stock_work_mode_imageview.setBackgroundResource(R.drawable.stock_work);
                stock_upload_mode_textview.setTextColor(Color.parseColor("#009933"));
                stock_upload_mode_imageview.setBackgroundResource(R.drawable.stock_upload_green);
                stock_backup_mode_textview.setTextColor(Color.parseColor("#ff000000"));
                stock_backup_mode_imageview.setBackgroundResource(R.drawable.stock_backup);
                isHistory = false;
                isMaintain = true;
                break;
            case 2:
                stock_work_mode_textview.setTextColor(Color.parseColor("#ff000000"));
                stock_work_mode_imageview.setBackgroundResource(R.drawable.stock_work);
                stock_upload_mode_textview.setTextColor(Color.parseColor("#ff000000"));
                stock_upload_mode_imageview.setBackgroundResource(R.drawable.stock_upload);
                stock_backup_mode_textview.setTextColor(Color.parseColor("#009933"));
                stock_backup_mode_imageview.setBackgroundResource(R.drawable.stock_backup_green);
                isHistory = true;
                isMaintain = true;
                break;
        }
    }


    /**
     * 上传单据
     */
    private void uploadBills() {
        // An empty id string means nothing is checked, so only a prompt is shown. Otherwise the
        // user confirms, RegisterService.autoRegisterSync runs, and its callback starts the
        // upload. When IbsService reports back, the lists are reloaded and redrawn.
        final String bills_ids = getSelectBill_Ids();
        if (bills_ids.length() == 0) {
            SelfDialog.Prompt(StockActivity.this, "请选择需要上传的单据");
        } else {
            SelfDialog.ConfirmAndCancel(StockActivity.this, "确定要上传选定的单据吗？", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RegisterService.autoRegisterSync(StockActivity.this, new InputListener() {
                        @Override
                        public void Process(View view, String oldcode, String newcode) {
                            // Only the string "0" starts the upload; any other newcode ends the
                            // flow here with nothing done.
                            if (newcode.equals("0")) {
                                IbsService ibsService = new IbsService();
                                // The current isHistory flag is passed so the upload works on the
                                // same store the listed ids came from.
                                ibsService.uploadData(StockActivity.this, bills_ids, isHistory, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        loadData();
                                        setView();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }


    }

    /**
     * 获得选中单据
     */
    private String getSelectBill_Ids() {
        // The selected counts are read back from the count text views that setTotalCount writes,
        // so those views must be up to date. Text that does not parse, such as an empty string,
        // counts as 0.
        int retail_select_count = 0;
        try {
            retail_select_count = Integer.parseInt(retail_bills_select_count_textview.getText().toString());
        } catch (Exception e) {
        }

        int wholesale_select_count = 0;
        try {
            wholesale_select_count = Integer.parseInt(wholesale_bills_select_count_textview.getText().toString());
        } catch (Exception e) {
        }

        // Returning the empty string is how the callers detect that nothing is selected.
        if (retail_select_count + wholesale_select_count == 0) {
            return "";
        } else {
            StringBuilder bills_ids = new StringBuilder();
            // A map is walked only when its displayed count is above zero.
            if (retail_select_count > 0) {
                for (BillsTypeBean billsTypeBean : retail_map.values()) {
                    for (BillsBean billsBean : billsTypeBean.billsBeanList) {
                        if (billsBean.isChecked) {
                            // Each checked id is wrapped in single quotes and preceded by a comma.
                            bills_ids.append(",'" + billsBean.bills_id + "'");
                        }
                    }
                }
            }
            if (wholesale_select_count > 0) {
                for (BillsTypeBean billsTypeBean : wholesale_map.values()) {
                    for (BillsBean billsBean : billsTypeBean.billsBeanList) {
                        if (billsBean.isChecked) {
                            bills_ids.append(",'" + billsBean.bills_id + "'");
                        }
                    }
                }
            }
            if (bills_ids.length() > 0) {
                // This removes the leading comma. For example, checked ids A1 and B2 build
                // ",'A1','B2'", which becomes "'A1','B2'".
                bills_ids = bills_ids.delete(0, 1);
            }
            return bills_ids.toString();
        }
    }

    /*****
     * 功能：删除指定的单据
     * 返回：无
     ****/
    private void deleteBills() {
        // Uses the same quoted id list as uploadBills, and deleteBills runs the delete directly in
        // the confirm click, after the wait prompt is shown.
        final String bills_ids = getSelectBill_Ids();
        if (bills_ids.length() == 0) {
            SelfDialog.Prompt(StockActivity.this, "请选择需要删除的单据");
        } else {
            SelfDialog.ConfirmAndCancel(StockActivity.this, "确定要删除选定的单据吗？", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelfDialog.WaitPrompt(StockActivity.this, "正在处理...");
                    String strResult = DB_bills.deleteBillsRecordById(bills_ids, isHistory);
                    // A null or empty result means success. On success the data is reloaded and
                    // redrawn before the wait prompt closes and the success prompt appears; any
                    // other text is shown as the failure reason.
                    if (strResult == null || strResult.length() == 0) {
                        loadData();
                        setView();
                        SelfDialog.CloseWaitPrompt();
                        SelfDialog.Prompt(StockActivity.this, "删除单据成功");
                    } else {
                        SelfDialog.CloseWaitPrompt();
                        SelfDialog.Prompt(StockActivity.this, "删除单据失败,原因:\n" + strResult);
                    }
                }
            });
        }

    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Each enabled business gets a fresh type map, and each type's bill list is then filled in
        // place by loadBills. In the upload and backup modes, types with no bills are dropped,
        // while work mode keeps them. A disabled business leaves its map as it was. updateData
        // calls this off the main thread, and onStart and the upload and delete callbacks call it
        // directly.
        if (ApplicationSetting.getRetailEnable()) {
            // The Chinese literal is the retail business name; the wholesale block below passes
            // the wholesale name the same way.
            retail_map = DB_config.searchBillsTypes("零售", null, String.valueOf(true));
            loadBills(retail_map, isHistory);
            if (isMaintain) {
                retail_map = removeBlank(retail_map);
            }
        }
        if (ApplicationSetting.getWholesaleEnable()) {
            wholesale_map = DB_config.searchBillsTypes("批发", null, String.valueOf(true));
            loadBills(wholesale_map, isHistory);
            if (isMaintain) {
                wholesale_map = removeBlank(wholesale_map);
            }
        }
    }

    /*****
     * 功能：对于没有单据的项去除
     * 返回：出来以后的单据项目
     ****/
    private Map<String, BillsTypeBean> removeBlank(Map<String, BillsTypeBean> map) {
        // A LinkedHashMap keeps the input's iteration order, and entries are keyed by each type's
        // name. For example, types X with 2 bills, Y with 0 and Z with 1 give X then Z.
        Map<String, BillsTypeBean> new_map = new LinkedHashMap<String, BillsTypeBean>();
        for (BillsTypeBean billsTypeBean : map.values()) {
            if (billsTypeBean.billsBeanList.size() > 0) {
                new_map.put(billsTypeBean.name, billsTypeBean);
            }
        }
        return new_map;
    }

    /*****
     * 功能：设置视图
     * 返回：无
     ****/
    private void setView() {

        // For each enabled business, either the list or a no-bills message is shown, and the
        // section is then made visible. The message says nothing needs maintenance in the upload
        // or backup mode, and that no business function is on in work mode. In the maintenance
        // modes the totals bar is shown, and the adapter gets the same setCheckedMode(true) call
        // that ticking select-all makes; the counts are then recomputed so getSelectBill_Ids reads
        // fresh numbers.
        if (ApplicationSetting.getRetailEnable()) {
            if (retail_map.size() > 0) {
                retail_bills_listview.setVisibility(View.VISIBLE);
                retail_no_bill_textview.setVisibility(View.GONE);
                retail_BillsTypeListAdapter.setBillsTypeBeanMap(retail_map, isHistory, isMaintain);
            } else {
                retail_bills_listview.setVisibility(View.GONE);
                retail_no_bill_textview.setVisibility(View.VISIBLE);
                if (isMaintain) {
                    retail_no_bill_textview.setText("没有需要维护的单据");
                } else {
                    retail_no_bill_textview.setText("没有开启任何业务功能");
                }
            }
            retail_bills_layout.setVisibility(View.VISIBLE);
            if (isMaintain) {
                retail_bills_total_layout.setVisibility(View.VISIBLE);
                retail_BillsTypeListAdapter.setCheckedMode(true);
                setTotalCount(retail_map, retail_bills_total_count_textview, retail_bills_select_count_textview, retail_bills_total_checkbox);
            } else {
                retail_bills_total_layout.setVisibility(View.GONE);
            }
        } else {
            retail_bills_layout.setVisibility(View.GONE);
            retail_bills_total_layout.setVisibility(View.GONE);
        }


        // Same steps as the retail block above, for the wholesale business.
        if (ApplicationSetting.getWholesaleEnable()) {
            if (wholesale_map.size() > 0) {
                wholesale_bills_listview.setVisibility(View.VISIBLE);
                wholesale_no_bill_textview.setVisibility(View.GONE);
                wholesale_BillsTypeListAdapter.setBillsTypeBeanMap(wholesale_map, isHistory, isMaintain);
            } else {
                wholesale_bills_listview.setVisibility(View.GONE);
                wholesale_no_bill_textview.setVisibility(View.VISIBLE);
                if (isMaintain) {
                    wholesale_no_bill_textview.setText("没有需要维护的单据");
                } else {
                    wholesale_no_bill_textview.setText("没有开启任何业务功能");
                }
            }
            wholesale_bills_layout.setVisibility(View.VISIBLE);
            if (isMaintain) {
                wholesale_bills_total_layout.setVisibility(View.VISIBLE);
                wholesale_BillsTypeListAdapter.setCheckedMode(true);
                setTotalCount(wholesale_map, wholesale_bills_total_count_textview, wholesale_bills_select_count_textview, wholesale_bills_total_checkbox);
            } else {
                wholesale_bills_total_layout.setVisibility(View.GONE);
            }
        } else {
            wholesale_bills_layout.setVisibility(View.GONE);
            wholesale_bills_total_layout.setVisibility(View.GONE);
        }


        // When entering maintenance, the bar is made visible before its scale animation starts.
        // When leaving, it is hidden only in onAnimationEnd, so the shrinking animation can still
        // be seen.
        if (isMaintain) {
            ScaleAnimationHelper scaleAnimHelp = new ScaleAnimationHelper(this);
            maintain_layout.setVisibility(View.VISIBLE);
            scaleAnimHelp.ScaleOutAnimation(maintain_layout, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            ScaleAnimationHelper scaleAnimHelp = new ScaleAnimationHelper(this);
            scaleAnimHelp.ScaleInAnimation(maintain_layout, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    maintain_layout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        // The wait prompt shown by the delete and update paths is closed here; updateData closes
        // it once more after this returns.
        SelfDialog.CloseWaitPrompt();
    }

    /**
     * 更新加载数据
     */
    private void updateData() {
        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
        // thread. setMode therefore updates the tabs and flags before loadData reads them, and
        // setView draws only after the maps are filled.
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                SelfDialog.WaitLoad(StockActivity.this);
                setMode();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                setView();
                SelfDialog.CloseWaitPrompt();
            }

            @Override
            protected String doInBackground(String... strings) {
                loadData();
                return null;
            }
        }.execute("");
    }

    /**
     * 统计总数
     *
     * @param map
     * @param total_count_textview
     * @param select_count_textview
     * @param total_checkbox
     */
    private void setTotalCount(Map<String, BillsTypeBean> map, TextView total_count_textview, TextView select_count_textview, CheckBox total_checkbox) {
        // total_count counts all bills in the map and select_count the checked ones; both are
        // written to the text views. Select-all is ticked only when every bill is checked and
        // there is at least one, and unticked only when none are checked; a partial selection
        // leaves it as it is. For example, 5 of 5 checked ticks it, 0 of 5 unticks it, 3 of 5
        // leaves it unchanged, and an empty map unticks it.
        int total_count = 0;
        int select_count = 0;

        for (BillsTypeBean billsTypeBean : map.values()) {
            for (BillsBean billsBean : billsTypeBean.billsBeanList) {
                if (billsBean.isChecked) {
                    select_count++;
                }
            }
            total_count += billsTypeBean.billsBeanList.size();
        }

        total_count_textview.setText(String.valueOf(total_count));
        select_count_textview.setText(String.valueOf(select_count));

        if (total_count == select_count && total_count != 0) {
            total_checkbox.setChecked(true);
        } else {
            if (select_count == 0) {
                total_checkbox.setChecked(false);
            }
        }
    }

    /**
     * 零售选择改变触发
     */
    private View.OnClickListener retail_checkedChanged = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setTotalCount(retail_map, retail_bills_total_count_textview, retail_bills_select_count_textview, retail_bills_total_checkbox);
        }
    };

    /**
     * 批发选择改变触发
     */
    private View.OnClickListener wholesale_checkedChanged = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setTotalCount(wholesale_map, wholesale_bills_total_count_textview, wholesale_bills_select_count_textview, wholesale_bills_total_checkbox);
        }
    };


    /**
     * 加载所有指定属性的单据
     */
    private void loadBills(Map<String, BillsTypeBean> map, boolean isHistory) {
        // Each type's bills are looked up by type name, history flag and search key; the parameter
        // isHistory hides the field of the same name. A null result is taken as a read failure: a
        // prompt is shown and the type gets an empty list, so later code that walks billsBeanList
        // still finds a list.
        for (BillsTypeBean billsTypeBean : map.values()) {
            List<BillsBean> billsBeanList = DB_bills.searchBillsBeanByBusiness_id(billsTypeBean.name, isHistory, search_key);
            if (billsBeanList != null) {
                billsTypeBean.billsBeanList = billsBeanList;
            } else {
                SelfDialog.Prompt(StockActivity.this, "获取单据数据异常");
                billsTypeBean.billsBeanList = new ArrayList<>();
            }
        }
    }


    @Override
    public void onClick(View view) {
        // set_all_button opens the settings menu, back_button leaves the activity, and the scan
        // and search cases are explained below.
        switch (view.getId()) {
            case R.id.set_all_button:
                SettingMenu.showMenu(this, view);
                break;
            case R.id.back_button:
                Back_fun();
                break;
            case R.id.scan_button:
                // With the camera as scanner, a scan listener is registered and the camera
                // activity is started; the scanned code goes into the search field, a prompt sound
                // plays and the camera activity closes. With any other device the held scanner is
                // started, and if none is held nothing happens.
                if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
                    CameraScanDialog.addScanListener(new ScanListener() {
                        @Override
                        public boolean ScanCode(String code, int CodeType) {
                            search_key_edittext.setText(code);
                            CameraScanDialog.getInstance().playPrompt();
                            CameraScanDialog.getInstance().finish();
                            return true;
                        }
                    });
                    startActivity(new Intent(this, CameraScanDialog.class));
                } else if (scannerDevice != null) {
                    scannerDevice.start();
                }
                break;
            case R.id.search_bills_button:
                // The button's label is the search state: "搜索" means idle and "取消" means a search
                // is active. An empty or blank key only prompts and breaks before updateData, so
                // nothing reloads. Starting a search locks the field, hides the scan button and
                // releases the scanner so that no scan can overwrite the key. Cancelling clears
                // the key, restores the controls and calls ScannerInit. Both paths then reload
                // through updateData.
                if (search_bills_button.getText().equals("搜索")) {
                    search_key = search_key_edittext.getText().toString();
                    // Only the blank check trims the key; search_key keeps the text exactly as
                    // typed, so "  A1 " is searched with its spaces.
                    if (search_key.trim().length() == 0) {
                        SelfDialog.Prompt(this, "请输入查询条件");
                        break;
                    }
                    search_key_edittext.setEnabled(false);
                    scan_button.setVisibility(View.GONE);
                    search_bills_button.setText("取消");
                    ScannerRelease();
                } else {
                    search_key_edittext.setText("");
                    search_key = "";
                    search_bills_button.setText("搜索");
                    search_key_edittext.setEnabled(true);
                    if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
                        scan_button.setVisibility(View.GONE);
                    } else {
                        scan_button.setVisibility(View.VISIBLE);
                    }
                    ScannerInit();
                }
                updateData();
                break;
            default:
                break;
        }
    }


    /**
     * This is the earliest time at which a volume key may open camera scanning again. The starting
     * value of -1 lets the first press through.
     */
    private long iLastPressTime = -1;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With the camera as scanner and outside work mode, the volume keys open camera scanning
        // and are consumed, so the volume does not change. Each accepted event blocks further
        // volume events for 1000 ms. For example, an event at time t is accepted and sets t +
        // 1000, so another at t + 400 is swallowed and one at t + 1200 opens the camera again.
        if (ApplicationSetting.Scanner_Device_Name.equals("Camera") && view_mode != 0) {
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_VOLUME_DOWN || key == KeyEvent.KEYCODE_VOLUME_UP) {
                long iTime = new Date().getTime();
                if (iTime < iLastPressTime) return true;
                iLastPressTime = iTime + 1000;
                CameraScanDialog.addScanListener(new ScanListener() {
                    @Override
                    public boolean ScanCode(String code, int CodeType) {
                        search_key_edittext.setText(code);
                        CameraScanDialog.getInstance().playPrompt();
                        CameraScanDialog.getInstance().finish();
                        return true;
                    }
                });
                startActivity(new Intent(this, CameraScanDialog.class));
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back_fun finishes the activity, and the key event is still passed on to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Back_fun();
        }
        return super.onKeyDown(keyCode, event);
    }

    /***
     *功能 ：处理返回事件
     */

    private void Back_fun() {
        // The wait prompt is shown before finish, so it covers the time while the activity closes.
        SelfDialog.WaitLoad(this);
        finish();
    }

    /*****
     * 功能：根据窗口焦点初始化或释放扫描设备
     * 返回：无
     ****/
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus always releases the scanner, for example when the camera activity, a dialog
        // or the settings menu takes over. Gaining focus starts it again only outside work mode
        // and when no search is active.
        if (hasFocus) {
            if (view_mode != 0 && !search_bills_button.getText().equals("取消")) {
                ScannerInit();
            }
        } else {
            ScannerRelease();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Every return to the activity reloads and redraws the data on the main thread. The
        // scanner is then released in work mode and started in the other modes.
        loadData();
        setView();

        if (view_mode == 0) {
            ScannerRelease();
        } else {
            ScannerInit();
        }

    }

    private void ScannerInit() {
        // With the camera as scanner there is no hardware device; scanning goes through
        // CameraScanDialog instead.
        if (!ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
            //扫描设备的初始化
            if (scannerDevice == null) {

                scannerDevice = ScannerFactory.getInstance(ApplicationSetting.Scanner_Device_Name);
                if (scannerDevice != null) {
                    if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
                        // These command strings are set for that one device before init is called
                        // and are passed as given.
                        scannerDevice.setInitCmd(new String[]{"24530D", "2443534E524D30320D", "2441730D", "24520D"});
                        scannerDevice.setReleaseCmd(new String[]{"24530D", "2443534E524D30300D", "2441730D", "24520D"});
                    }
                    // When init fails, the error is shown but scannerDevice stays non-null, so
                    // later ScannerInit calls do nothing until ScannerRelease clears it.
                    if (!scannerDevice.init(this)) {
                        Toast.makeText(this, ScannerFactory.getLastError(), Toast.LENGTH_LONG).show();
                    } else {
                        // These prompt and code settings are applied only after a successful init.
                        scannerDevice.setPromptConfig(0, false);
                        scannerDevice.setPromptConfig(1, false);
                        scannerDevice.setCodeConfig(15, true);
                        scannerDevice.setCodeConfig(5, true);
                        scannerDevice.setCodeConfig(1, true);

                        scannerDevice.addListener(new ScannerDeviceListener() {
                            @Override
                            public boolean ScanCode(String code) {
                                // Every scanned code replaces the search field's text and plays a
                                // prompt sound.
                                search_key_edittext.setText(code);
                                SoundUtil.playPrompt(true);
                                return false;
                            }
                        });
                    }
                } else {
                    // A toast, not a prompt: closing a prompt gives the focus back, which would
                    // call this again and show it again.
                    Toast.makeText(this, ScannerFactory.getLastError(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The device is stopped, then released, then nulled, so the next ScannerInit builds a fresh
     * one.
     */
    private void ScannerRelease() {
        //扫描设备的反初始化
        if (scannerDevice != null) {
            scannerDevice.stop();
            scannerDevice.release();
            scannerDevice = null;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here pairs with the init calls in onStart and onWindowFocusChanged, so no
        // hardware scanner is held while the activity is paused.
        ScannerRelease();
    }
}
