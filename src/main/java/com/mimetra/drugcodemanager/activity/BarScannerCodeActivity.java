/*
 * Turns each barcode read by the camera view or by a hardware scanner into a request to the code
 * service, then shows and records the result. The scanner type comes from
 * ApplicationSetting.Scanner_Device_Name. Both scan listeners pass trimmed, non-empty codes to
 * CheckScanCode. CheckScanCode drops continuous-mode repeats and picks a work mode from the code
 * length and the checkboxes. SendCommand first tests the connection, then sends the code; its
 * callback shows the result, plays a sound, appends the bean through AddCode and restarts or stops
 * scanning. A background loop refreshes the link status and announces batch counts in continuous
 * mode, while the hardware scanner is created on resume or focus gain and released on pause or
 * focus loss.
 */
package com.mimetra.drugcodemanager.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.adapter.TranCodeListAdapter;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.listener.ScanCodeDetailListener;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.SoundUtil;
import com.mimetra.gicomscanview.ScanListener;
import com.mimetra.gicomscanview.ScanSetting;
import com.mimetra.gicomscanview.ScanView;
import com.mimetra.scannerfactory.ScannerDeviceListener;
import com.mimetra.scannerfactory.ScannerFactory;
import com.mimetra.scannernet.bean.TranCodeBean;
import com.mimetra.scannernet.listener.TestConnectListener;
import com.mimetra.scannernet.listener.TranCodeListener;
import com.mimetra.scannernet.service.PackClient;
import com.mimetra.scannernet.service.TranCodeService;
import net.sourceforge.zbar.Symbol;

import java.util.ArrayList;
import java.util.Date;

public class BarScannerCodeActivity extends Activity {
    /**
     * Loop flag for the thread running TestConnectThread. MyBackFun and onDestroy set it to false,
     * and the loop then ends after its current one-second sleep.
     */
    private boolean bRun=true;
    /**
     * Set by the polling thread and cleared inside the TestConnect callback, so it is volatile.
     * While it is true, the polling thread starts no further link test.
     */
    private volatile boolean bLinkTesting=false;
    private TextView txt_device_textview;
    /**
     * Set by startScan and cleared by stopScan. dispatchKeyEvent reads it to decide whether a
     * volume key starts or stops the camera. onWindowFocusChanged reads it to decide whether the
     * floating scan button should be shown again.
     */
    private boolean isStartScan =false;
    private Button back_button;

    private TextView barcode_textview;
    private TextView trancode_textview;
    private Button editdb_button;
    private Button set_all_button;
    private LinearLayout scan_start_right_layout;
    private LinearLayout layout_scan_stop;
    private LinearLayout layout_camera_scanview;
    private TextView net_status_textview;
    private TextView txt_version_textview;
    /**
     * 扫码状态提示
     */
    private TextView send_result_textview;
    private CheckBox continue_scan_checkbox;
    private TextView continue_scan_textview;
    private CheckBox scan_drug_number_checkbox;
    private CheckBox scan_ean13_checkbox;
    private ListView codes_listview;
    private TranCodeListAdapter codeListAdapter;
    private LinearLayout trancode_layout;
    private TextView txt_totalnumber;
    private ScannerFactory scannerDevice;
    /**
     * Latest result stored by AddCode and opened by the edit button. onResume replaces it with an
     * empty bean, so after returning to this screen the edit button opens blank fields until a new
     * result arrives.
     */
    private TranCodeBean scannerCodeBean = new TranCodeBean();
    /**
     * The same list instance is handed to the adapter in onCreate. AddCode therefore only appends
     * to it and calls notifyDataSetChanged. Nothing in this activity clears it, so the total keeps
     * growing for the life of the activity.
     */
    private ArrayList<TranCodeBean> codeList = new ArrayList<TranCodeBean>();
    /**
     * Reloaded from settings in every onResume. When false, CheckScanCode sends every code in
     * force mode, whatever its length.
     */
    private boolean bTranSend = false;
    private ScanView scanView;
    /**
     * Wall-clock milliseconds of the last new barcode, set in CheckScanCode. The polling thread
     * waits against it before it announces a batch or runs a link test.
     */
    long lastScanTime = 0;
    /**
     * Number of results in the current continuous batch, raised by AddCode. The polling thread
     * announces it and resets it to zero once scanning has been idle for two seconds.
     */
    int thisScanNumber = 0;

    private Button btn_cancel;
    private CheckBox chk_full_view;
    private CheckBox chk_open_torch;
    private CheckBox chk_close_preview;
    private TextView app_name_textview;
    /**
     * Last code accepted by CheckScanCode, used to drop repeats in continuous mode. It is cleared
     * on a failed connection test and in onResume, so the same code can then be sent again.
     */
    private String lastBarcode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //屏幕适配
        if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {//如果是LK1180设备
            // The LK1180 name gets its own layout and a fixed landscape orientation; every other
            // device name shares the default layout.
            setContentView(R.layout.activity_barscanner_code_lk);
            //设置横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setContentView(R.layout.activity_barscanner_code);
        }
        // Runs after setContentView because it scales the decor view of the layout that was just
        // set.
        ApplicationSetting.ScaleView(getWindow().getDecorView());
        ((TextView) findViewById(R.id.title_textview)).setText("模拟扫描枪");
        Button back_home_button = (Button)findViewById(R.id.back_home_button);
        back_home_button.setVisibility(View.INVISIBLE);
        back_button = (Button) findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBackFun();
            }
        });

        // First status fill for the link label. The polling thread and onResume refresh it later.
        TranCodeService.TestConnect(this, new TestConnectListener() {
            @Override
            public void Process(int iRetCode, String strLastError, String strWhatSock) {
                net_status_textview.setText(strWhatSock);//链接状态
            }
        });

        //点击编辑按钮
        editdb_button = (Button) findViewById(R.id.editdb_button);
        editdb_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes whichever bean is current when the button is clicked: the latest result,
                // or the empty bean set in onResume.
                StartEdit(scannerCodeBean);
            }
        });

        set_all_button = (Button) findViewById(R.id.set_all_button);
        set_all_button.setVisibility(View.GONE);
        //设置初始值
        app_name_textview = (TextView) findViewById(R.id.app_name_textview);

        txt_version_textview = (TextView) findViewById(R.id.txt_version_textview);
        txt_version_textview.setText(ApplicationSetting.getVersionName());
        txt_device_textview = (TextView) findViewById(R.id.txt_device_textview);
        txt_device_textview.setText("(" + ApplicationSetting.Scanner_Device_Name + ")");
        net_status_textview = (TextView) findViewById(R.id.net_status_textview);
        barcode_textview = (TextView) findViewById(R.id.barcode_textview);
        trancode_textview = (TextView) findViewById(R.id.trancode_textview);
        send_result_textview = (TextView) findViewById(R.id.send_result_textview);

        trancode_layout = (LinearLayout) findViewById(R.id.trancode_layout);
        //扫码结果列表
        list_layout = (LinearLayout) findViewById(R.id.list_layout);


        // Must run before the device-name check further down, because it assigns
        // scan_start_right_layout, list_layout and the container sizes that code uses.
        initScanview();
        scan_drug_number_checkbox = (CheckBox) findViewById(R.id.scan_drug_number_checkbox);
        // These checkboxes load their state from settings and write every change back.
        // CheckScanCode reads the checkbox state directly, not the setting.
        scan_drug_number_checkbox.setChecked(ApplicationSetting.getScanDrug_Number());

        scan_drug_number_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ApplicationSetting.setScanDrug_Number(scan_drug_number_checkbox.isChecked());
            }
        });
        scan_ean13_checkbox = (CheckBox) findViewById(R.id.scan_ean13_checkbox);
        scan_ean13_checkbox.setChecked(ApplicationSetting.getScanEan13());

        scan_ean13_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ApplicationSetting.setScanEan13(scan_ean13_checkbox.isChecked());
            }
        });
        //是否连续扫描的按钮
        continue_scan_checkbox = (CheckBox) findViewById(R.id.continue_scan_checkbox);
        continue_scan_checkbox.setChecked(ApplicationSetting.getBarScannerContinueScan());
        continue_scan_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ApplicationSetting.setBarScannerContinueScan(continue_scan_checkbox.isChecked());
            }
        });
        continue_scan_textview = (TextView) findViewById(R.id.continue_scan_textview);
        // Repeats the floating-button setup already done in initScanview; the later
        // setOnClickListener and setOnTouchListener calls replace the earlier ones.
        if (!ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {

            scan_start_right_layout.setVisibility(View.INVISIBLE);//隐藏
            scan_start_right_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startScan();//开始扫码
                }
            });
            scan_start_right_layout.setOnTouchListener(scan_button_touch);//设置浮动按钮
        } else {
            //LK1180固定连续扫描，不显示连续扫描选项和扫码按钮
            ApplicationSetting.setBarScannerContinueScan(true);
            continue_scan_checkbox.setChecked(true);
            continue_scan_checkbox.setVisibility(View.GONE);
            continue_scan_textview.setVisibility(View.GONE);
            scan_start_right_layout.setVisibility(View.GONE);
        }
        codes_listview = (ListView) findViewById(R.id.codes_listview);
        codes_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions run opposite to list order. With 5 beans, position 0 maps to index
                // 5 - 0 - 1 = 4, which is the bean added last.
                if (position >= 0 && position < codeListAdapter.getCount()) {
                    TranCodeBean scannerCodeBean = codeListAdapter.getCodeList().get(codeListAdapter.getCount() - position - 1);
                    SelfDialog.ScanCode_detail(BarScannerCodeActivity.this, scannerCodeBean, new ScanCodeDetailListener() {
                        @Override
                        public void Process(TranCodeBean scannerCodeBean) {
                            StartEdit(scannerCodeBean);
                        }
                    });
                }
            }
        });


        // The adapter is created after the click listener is attached; this works because the
        // listener reads codeListAdapter only when a row is clicked.
        codeListAdapter = new TranCodeListAdapter(this);
        codes_listview.setAdapter(codeListAdapter);
        codeListAdapter.setCodeList(codeList);

        txt_totalnumber = (TextView) findViewById(R.id.txt_totalnumber);
        // Polls about once a second until MyBackFun or onDestroy sets bRun to false.
        Thread linkTestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                TestConnectThread();
            }
        });
        // The thread is not kept or joined. It stops on its own once bRun becomes false.
        linkTestThread.start();
    }

    //初始化扫描视图
    private void initScanview() {
        // The full display size, in pixels, is used as the drag area. The touch listener clamps
        // and snaps the floating button within it, and stopScan places the button at the right
        // edge with it.
        DisplayMetrics dm = getResources().getDisplayMetrics();//获取屏幕宽高
        containerHeight = dm.heightPixels;
        containerWidth = dm.widthPixels;
        //浮动的扫码按钮的事件监听
        list_layout = (LinearLayout) findViewById(R.id.list_layout);
        scan_start_right_layout = (LinearLayout) findViewById(R.id.scan_start_right_layout);
        if (!ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
            //不是1180的时候设置浮动扫码按钮
            scan_start_right_layout.setVisibility(View.INVISIBLE);
            scan_start_right_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startScan();
                }
            });
            scan_start_right_layout.setOnTouchListener(scan_button_touch);
        } else {
            scan_start_right_layout.setVisibility(View.GONE);
        }
        layout_camera_scanview = (LinearLayout) findViewById(R.id.layout_camera_scanview);
        layout_camera_scanview.setVisibility(View.GONE);
        layout_scan_stop = (LinearLayout) findViewById(R.id.layout_scan_stop);
        layout_scan_stop.setVisibility(View.GONE);
        //摄像头相关的东西
        scanView = (ScanView) findViewById(R.id.scan_view);
        //如果选择的是摄像头扫码
        if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
            //设置摄像头扫码参数
            ScanSetting.setFocusTime(2000);
            ScanSetting.setPlayPromptBeep(false);
            ScanSetting.setPlayPromptVibrator(false);
            // The first call switches code types off, and then only CODE128 and EAN13 are switched
            // on, so other symbologies are not reported to the listener.
            ScanSetting.setCodeTypeEnable(false);
            ScanSetting.setCodeTypeEnable(Symbol.CODE128, true);//设置code128样式
            ScanSetting.setCodeTypeEnable(Symbol.EAN13, true);//设置ean13样式
            ScanSetting.setQuality(5);
            ScanSetting.setAsyncDecode(false);//同步解码
            scanView.addScanListener(new ScanListener() {//摄像头扫描的时候
                @Override
                public boolean ScanCode(String strCode, int codeType) {//成功扫码获取到条码之后
                    // Returns true only when a non-empty trimmed code was passed on. A null or
                    // blank result returns false and is not forwarded.
                    boolean ret = false;
                    if (strCode != null) {
                        strCode = strCode.trim();
                        if (strCode.length() != 0) {
                            CheckScanCode(strCode);//发送扫描条码到服务器
                            scanView.keepScreenOnDelay(30);
                            ret = true;
                        }
                    }
                    return ret;
                }
            });
            //扫码取消按钮点击事件监听
            btn_cancel = (Button) findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopScan();
                }
            });

            //扫码窗口模式切换按钮
            chk_full_view = (CheckBox) findViewById(R.id.chk_full_view);
            // A stored mode of 0 shows as a checked full-view box. Any other stored mode is
            // normalised to 3 and shown unchecked, so the box and the setting agree from the
            // start.
            if (ScanSetting.getFinderViewMode() == 0) {
                chk_full_view.setChecked(true);
            } else {
                ScanSetting.setFinderViewMode(3);
                chk_full_view.setChecked(false);
            }
            //是否打开闪光灯
            chk_open_torch = (CheckBox) findViewById(R.id.chk_open_torch);
            chk_open_torch.setChecked(ScanSetting.getOpenTorch());
            //控件的点击事件侦听
            chk_full_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        ScanSetting.setFinderViewMode(0);
                    } else {
                        ScanSetting.setFinderViewMode(3);
                    }
                }
            });
            chk_open_torch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    ScanSetting.setOpenTorch(isChecked);
                }
            });

            chk_close_preview = (CheckBox) findViewById(R.id.chk_close_preview);
            chk_close_preview.setChecked(ApplicationSetting.getClosePreview());
            // Applies a saved closed-preview state at startup. The container is shrunk to 1 pixel
            // high rather than having its visibility changed.
            if (ApplicationSetting.getClosePreview()) {
                LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams) layout_camera_scanview.getLayoutParams();
                paras.height = 1;
                layout_camera_scanview.setLayoutParams(paras);
            }
            chk_close_preview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams) layout_camera_scanview.getLayoutParams();

                        // The current height is saved before shrinking, so unchecking the box can
                        // restore it from settings, even in a later session.
                        ApplicationSetting.setPreviewHeight(paras.height);
                        paras.height = 1;
                        layout_camera_scanview.setLayoutParams(paras);
                    } else {
                        LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams) layout_camera_scanview.getLayoutParams();
                        paras.height = ApplicationSetting.getPreviewHeight();
                        layout_camera_scanview.setLayoutParams(paras);
                    }
                    ApplicationSetting.setClosePreview(isChecked);
                }
            });
        } else {
            // For a hardware scanner the camera view is taken out of its container. startScan and
            // stopScan do not touch scanView in that case.
            layout_camera_scanview.removeView(scanView);
        }

    }

    /**
     * 跳转到编辑page页面
     *
     * @param scannerCodeBean bean对象
     */
    private void StartEdit(TranCodeBean scannerCodeBean) {
        // The extra keys do not all match the bean fields: "tranCode" carries ean13 and
        // "manufacturing_enterprise" carries manufacture. The receiving screen must read these
        // exact keys.
        Intent intent = new Intent(BarScannerCodeActivity.this, EditTranActivity.class);
        intent.putExtra("scanCode", scannerCodeBean.scanCode);
        intent.putExtra("tranCode", scannerCodeBean.ean13);
        intent.putExtra("code_level", scannerCodeBean.code_level);
        intent.putExtra("drug_name", scannerCodeBean.drug_name);
        intent.putExtra("authorized_no", scannerCodeBean.authorized_no);
        intent.putExtra("manufacturing_enterprise", scannerCodeBean.manufacture);
        intent.putExtra("err_msg", scannerCodeBean.err_msg);
        startActivity(intent);
    }

    /**
     * 扫描条码结果：将扫描到的对象加入列表，并且更新各个控件的数据
     *
     * @param receiveBean 扫描到的对象
     */
    private void AddCode(TranCodeBean receiveBean) {
        // Called only from the SendTranCode callback when iRetCode is not negative, so failed
        // results from the service are also listed here, with status "失败".
        scannerCodeBean = receiveBean;
        codeList.add(receiveBean);
        txt_totalnumber.setText("共计扫描 " + Integer.toString(codeList.size()) + " 个条码");
        codeListAdapter.notifyDataSetChanged();
        // In continuous mode the count is only accumulated, and the polling thread speaks it
        // later. In single mode the total is spoken at once, e.g. the third result plays 3.
        if (continue_scan_checkbox.isChecked()) {
            thisScanNumber += 1;
        } else {
            thisScanNumber = 0;
            SoundUtil.playHaveScanBarcodeNumber(codeList.size());
        }
    }

    /**
     * 此方法是用来发送请求到服务器的
     * @param strCode 是获取到的条码
     */

    private synchronized void CheckScanCode(String strCode) {
        //如果进行连续扫描并且与上一次条码相同，则重新启动扫描
        if (continue_scan_checkbox.isChecked() && lastBarcode.equals(strCode)) {
            startScan();
        } else {//新条码，更新UI并上送
            lastBarcode = strCode;
            // Set before any send, so the polling thread holds off its link test while this code's
            // own connection test runs.
            lastScanTime = new Date().getTime();
            barcode_textview.setText(strCode);//条码
            trancode_textview.setText("");
            // Routing example with bTranSend true. A 20-character code with the drug-number box
            // checked is sent with WORK_MODE_SEND_DRUG_NUMBER. A 13-character code with the EAN-13
            // box checked is sent with WORK_MODE_SEND_EAN13. An 18-character code is not sent, and
            // scanning restarts.
            if (!bTranSend) {//不转换传送
                SendCommand(TranCodeBean.WORK_MODE_SEND_DRUG_NUMBER_FORCE);//不转换
            } else {
                if ((strCode.length() == 16 || strCode.length() == 20) && scan_drug_number_checkbox.isChecked()) {
                    SendCommand(TranCodeBean.WORK_MODE_SEND_DRUG_NUMBER);//转换药监码
                } else if (strCode.length() == 13 && scan_ean13_checkbox.isChecked()) {
                    SendCommand(TranCodeBean.WORK_MODE_SEND_EAN13);//上送13位商品码
                } else {
                    //其他条码不上送，重新扫描
                    startScan();
                }
            }
        }
    }

    /**
     * Background loop that announces finished continuous batches and refreshes the link status
     * about once a second. It runs until bRun is false.
     */
    private void TestConnectThread() {
        long iLastTestTime = new Date().getTime();
        while (bRun) {
            try {
                // Sleeping at the top of the loop also spaces out the passes that end in continue,
                // so skipped rounds do not spin.
                Thread.sleep(1000);
                // Announces the batch once scanning has been idle for 2 seconds. Example: a last
                // scan at t=10000 ms, 3 results in the batch and 12 in total; a pass at t=12500
                // plays 3 and 12, then resets the batch count so it is spoken once.
                if (ApplicationSetting.getBarScannerContinueScan() && new Date().getTime() > lastScanTime + 2000 && thisScanNumber > 0) {
                    SoundUtil.playThisScanAndTotalScanBarcodeNumber(thisScanNumber, codeList.size());
                    thisScanNumber = 0;
                }

                // The quiet time after a scan depends on the link state reported by PackClient.
                // When whatSock is 0, a pass less than 1 second after a scan is skipped; otherwise
                // the test waits 5 seconds after the last scan.
                if (PackClient.getInstance().whatSock == 0) {
                    if (new Date().getTime() < lastScanTime + 1000) {
                        continue;
                    }
                } else {
                    if (new Date().getTime() < lastScanTime + 5000) {
                        continue;
                    }
                }
                // A round still waiting for the service is not joined by another, so a scan's
                // own test waits behind one round at most.
                if (bLinkTesting) {
                    continue;
                }
                iLastTestTime = new Date().getTime();
                bLinkTesting = true;
                // The callback clears bLinkTesting and then writes the label. The next round can
                // start only after this answer arrives.
                TranCodeService.TestConnect(this, new TestConnectListener() {
                    @Override
                    public void Process(int iRetCode, String strLastError, String strWhatSock) {
                        bLinkTesting = false;
                        net_status_textview.setText(strWhatSock);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 发送请求
     * @param work_mode 0是转换药监码，1是上送商品码，2是不转换
     */
    private void SendCommand(final String work_mode) {
        //要上送到服务器的对象
        final TranCodeBean sendBean = new TranCodeBean();
        // The same barcode text goes into both fields; work_mode tells which handling is
        // wanted. It is read before the calls, so a scan arriving meanwhile does not change it.
        sendBean.drug_number = barcode_textview.getText().toString();
        sendBean.ean13 = barcode_textview.getText().toString();
        sendBean.work_mode = work_mode;
        // Both service calls run on worker threads and hand their answers back to the UI thread,
        // so the screen stays live while the service answers.
        TranCodeService.TestConnect(this, new TestConnectListener() {
            @Override
            public void Process(int iConnectRet, String strConnectError, String strWhatSock) {
                // A negative connection result stops scanning before anything is sent, shows the
                // message and plays the connection-failure sound.
                if (iConnectRet < 0) {
                    stopScan();
                    send_result_textview.setText("与扫码服务器未建立连接\n请检查网络和联线");
                    SoundUtil.PlayConnectFail();
                    // Clearing the last code lets a rescan of the same barcode pass the
                    // continuous-mode repeat check and be sent again.
                    lastBarcode = "";
                } else {
                    send_result_textview.setText("正在上送...");
                    TranCodeService.SendTranCode(BarScannerCodeActivity.this, sendBean, new TranCodeListener() {
                        @Override
                        public void Process(int iRetCode, String strLastError, TranCodeBean receiveBean) {
                            try {

                                // A negative send result shows the service error, and no bean is
                                // added to the list.
                                if (iRetCode < 0) {
                                    stopScan();
                                    SoundUtil.PlayException();
                                    send_result_textview.setText(strLastError);
                                } else {
                                    String strMsg = "";
                                    boolean bSuccess = false;
                                    String drug_info = "";
                                    // The drug details block is built from drug_name alone being
                                    // non-empty, and is appended to the status message for every
                                    // work mode.
                                    if (receiveBean.drug_name.length() != 0) {
                                        drug_info = "\n药品名称:" + receiveBean.drug_name + "\n级别:" + receiveBean.code_level + " 批准文号:" + receiveBean.authorized_no + "\n厂商:" + receiveBean.manufacture;
                                    } else {
                                        drug_info = "\n无药品信息";
                                    }
                                    // The code as scanned is stored on the returned bean, so the
                                    // list and the edit screen show what was read and not what the
                                    // service returned.
                                    receiveBean.scanCode = sendBean.drug_number;
                                    // EAN-13 mode clears any returned ean13, so the list does not
                                    // show a converted code for a code that was sent as-is.
                                    if (work_mode.equals(TranCodeBean.WORK_MODE_SEND_EAN13)) {//根据返回结果播放不同的语音，获取不同的结果信息
                                        receiveBean.ean13 = "";
                                        if (receiveBean.ret_mode.equals(TranCodeBean.RET_MODE_OK)) {//成功
                                            strMsg = "成功上送扫描的商品码:\n" + sendBean.ean13;
                                            receiveBean.result_status = "直传";
                                            SoundUtil.playPrompt(true);
                                            receiveBean.err_msg = "";
                                            bSuccess = true;
                                        } else {//失败
                                            stopScan();
                                            SoundUtil.playPrompt(false);//失败提示
                                            strMsg = receiveBean.err_msg;
                                            receiveBean.result_status = "失败";
                                        }
                                    } else if (work_mode.equals(TranCodeBean.WORK_MODE_SEND_DRUG_NUMBER)) {
                                        // On success the status is "转换" when the service returned
                                        // a converted code, which is also shown in
                                        // trancode_textview; otherwise it is "直传".
                                        if (receiveBean.ret_mode.equals(TranCodeBean.RET_MODE_OK)) {
                                            if (receiveBean.ean13.length() != 0) {
                                                trancode_textview.setText(receiveBean.ean13);
                                                strMsg = "成功上送转换的商品码:\n" + receiveBean.ean13;
                                                receiveBean.result_status = "转换";
                                            } else {
                                                strMsg = "成功上送扫描的药监码:\n" + sendBean.drug_number;
                                                receiveBean.result_status = "直传";
                                            }

                                            SoundUtil.playPrompt(true);//成功提示
                                            receiveBean.err_msg = "";
                                            bSuccess = true;
                                        } else {
                                            stopScan();
                                            strMsg = receiveBean.err_msg;
                                            receiveBean.result_status = "失败";
                                            // A missing conversion gets its own sound, so the user
                                            // can tell it apart from other failures.
                                            if (receiveBean.ret_mode.equals(TranCodeBean.RET_MODE_NO_TRAN_CODE))//没有转换数据
                                            {
                                                SoundUtil.PlayNoTranData(false);//无转换数据提示
                                            } else {
                                                SoundUtil.playPrompt(false);//失败提示
                                            }
                                        }
                                    } else if (work_mode == TranCodeBean.WORK_MODE_SEND_DRUG_NUMBER_FORCE) {
                                        //不转换
                                        receiveBean.ean13 = "";
                                        if (receiveBean.ret_mode.equals(TranCodeBean.RET_MODE_OK)) {//成功
                                            strMsg = "成功上送不转换的条码:\n" + sendBean.drug_number;
                                            receiveBean.result_status = "直传";
                                            SoundUtil.playPrompt(true);//成功提示
                                            receiveBean.err_msg = "";
                                            bSuccess = true;
                                        } else {//失败
                                            stopScan();
                                            SoundUtil.playPrompt(false);//失败提示
                                            strMsg = receiveBean.err_msg;
                                            receiveBean.result_status = "失败";
                                        }
                                    } else {
                                        if (receiveBean.ret_mode.equals(TranCodeBean.RET_MODE_OK)) {
                                            strMsg = "成功上送条码:\n" + sendBean.drug_number;
                                            receiveBean.result_status = "直传";
                                            SoundUtil.playPrompt(true);
                                            receiveBean.err_msg = "";
                                            bSuccess = true;
                                        } else {
                                            stopScan();

                                            SoundUtil.playPrompt(false);
                                            strMsg = receiveBean.err_msg;
                                            receiveBean.result_status = "失败";
                                        }

                                    }
                                    // The message is shown and the bean appended for both
                                    // outcomes; bSuccess only decides whether scanning continues.
                                    send_result_textview.setText(strMsg + drug_info);
                                    AddCode(receiveBean);
                                    // Scanning restarts by itself only in continuous mode and only
                                    // after a success; any failure leaves the scanner stopped.
                                    if (continue_scan_checkbox.isChecked() && bSuccess) {
                                        startScan();
                                    } else {
                                        stopScan();
                                    }
                                }
                            } catch (Exception ex) {
                                stopScan();
                                SoundUtil.PlayException();
                                SelfDialog.myToast(BarScannerCodeActivity.this, "处理返回数据异常:" + ex.toString(), 3000, 18, Color.RED, 0, 2);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Camera mode shows the preview and its stop bar and hides the floating button. The list is
     * moved back to x 0 because the button it was shifted for is hidden.
     */
    private void startScan() {
        //如果是摄像头扫描
        if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
            layout_camera_scanview.setVisibility(View.VISIBLE);
            layout_scan_stop.setVisibility(View.VISIBLE);
            scan_start_right_layout.setVisibility(View.GONE);//浮动的扫码按钮隐藏掉
            list_layout.setX(0);
            scanView.Start();
        } else {
            // The hardware scanner is created on first use; if it could not be created, only the
            // flag below changes.
            ScannerInit();
            if (scannerDevice != null) {
                scannerDevice.start();
            }
        }

        isStartScan = true;
    }

    /**
     * Clears the flag first, so the volume key and focus handling see the stopped state even if
     * the stop work below fails.
     */
    private void stopScan() {
        isStartScan = false;
        if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
            //正常扫码之后
            scanView.Stop();
            layout_camera_scanview.setVisibility(View.GONE);
            layout_scan_stop.setVisibility(View.GONE);
            scan_start_right_layout.setVisibility(View.VISIBLE);
            //如果本来在右边，则需要重新设置到右边
            if (ApplicationSetting.getScanButtonPosition().equals("left")) {
                scan_start_right_layout.setX(0);
                list_layout.setX(scan_start_right_layout.getWidth());
            } else {
                scan_start_right_layout.setX(containerWidth - scan_start_right_layout.getWidth());
                list_layout.setX(0);
            }
        } else {
            if (scannerDevice != null) {
                scannerDevice.stop();
            }
        }


    }

    /**
     * Does nothing when a scanner object already exists, so the repeated calls from onResume,
     * focus gain and startScan create at most one. ScannerRelease sets it back to null so the next
     * call builds a fresh one.
     */
    private void ScannerInit() {
        if (!ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
            if (scannerDevice == null) {
                scannerDevice = ScannerFactory.getInstance(ApplicationSetting.Scanner_Device_Name);
                if (scannerDevice != null) {
                    if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
                        // The LK1180 device gets fixed command strings for init and release; other
                        // devices keep the defaults from ScannerFactory.
                        scannerDevice.setInitCmd(new String[]{"24530D",
                                "2443534E524D30320D",
                                "2441730D",
                                "24520D"});
                        scannerDevice.setReleaseCmd(new String[]{"24530D",
                                "2443534E524D30300D",
                                "2441730D",
                                "24520D"
                        });
                    }
                    // A failed init is reported as a toast with the factory's last error; the
                    // listener is then not attached.
                    if (!scannerDevice.init(this)) {
                        Toast.makeText(this, ScannerFactory.getLastError(), Toast.LENGTH_LONG).show();
                    } else {
                        scannerDevice.setPromptConfig(0, false);
                        scannerDevice.setPromptConfig(1, false);
                        scannerDevice.setCodeConfig(0, true);
                        scannerDevice.addListener(new ScannerDeviceListener() {
                            @Override
                            public boolean ScanCode(String strCode) {
                                boolean ret = false;
                                if (strCode != null) {
                                    strCode = strCode.trim();
                                    if (strCode.length() != 0) {
                                        // A final copy is needed because the Runnable captures the
                                        // value, and strCode itself is reassigned above.
                                        final String strCodeTemp = strCode;

                                        // The device listener hands the code to the UI thread,
                                        // because CheckScanCode and the send path update views.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                CheckScanCode(strCodeTemp);
                                                scannerDevice.keepScreenOnDelay(30, net_status_textview);
                                            }
                                        });
                                        // true is returned as soon as the code is queued, before
                                        // it has been checked or sent.
                                        ret = true;
                                    }
                                }
                                return ret;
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
     * Stops before releasing, then drops the reference so ScannerInit builds a new instance next
     * time.
     */
    private void ScannerRelease() {
        if (scannerDevice != null) {
            scannerDevice.stop();
            scannerDevice.release();
            scannerDevice = null;
        }
    }

    private boolean bHasFocus = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        bHasFocus = hasFocus;
        // When focus returns while no scan is running, the floating button is shown again except
        // for LK1180. Only the left position is re-applied here; stopScan handles placing it on
        // the right.
        if (hasFocus) {//如果窗口取得焦点
            if (!isStartScan) {
                if (!ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
                    scan_start_right_layout.setVisibility(View.VISIBLE);
                    if (ApplicationSetting.getScanButtonPosition().equals("left")) {
                        scan_start_right_layout.setX(0);
                        list_layout.setX(scan_start_right_layout.getWidth());
                    }
                } else {
                    scan_start_right_layout.setVisibility(View.GONE);
                }
            }
            // Focus gain, such as when a dialog closes, recreates the hardware scanner; focus loss
            // releases it so it is not held while another window is in front.
            ScannerInit();
        } else {
            ScannerRelease();
        }
    }

    @Override
    protected void onResume() {
        // ScannerInit here and in onWindowFocusChanged covers both the return from another
        // activity and the focus change.
        super.onResume();
        ScannerInit();//初始化扫描设备
        // Re-read on every resume, so a conversion setting changed on another screen takes effect
        // when the user comes back here.
        bTranSend = ApplicationSetting.getTranSend();
        //如果转换则显示转换模块，否则不显示
        if (bTranSend) {
            trancode_layout.setVisibility(View.VISIBLE);
        } else {
            trancode_layout.setVisibility(View.GONE);
        }
        // Starts each visit with empty fields and no last code, so the first scan after returning
        // is always sent, even if it repeats the previous one.
        lastBarcode = "";
        barcode_textview.setText("");
        trancode_textview.setText("");
        send_result_textview.setText("");
        scannerCodeBean = new TranCodeBean();

        TranCodeService.TestConnect(this, new TestConnectListener() {
            @Override
            public void Process(int iRetCode, String strLastError, String strWhatSock) {
                net_status_textview.setText(strWhatSock);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also called on focus loss; the null check in ScannerRelease makes a second call do
        // nothing.
        ScannerRelease();
    }


    //摄像头扫码时用音量键启动或停止扫码，按键事件不再向下传递
    private long iLastPressTime = -1;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only affects camera mode: volume keys toggle scanning and are consumed by returning
        // true, so they never change the volume; all other keys go to the normal dispatch.
        boolean ret = true;
        if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
            int iKeyCode = event.getKeyCode();
            //音量键被按下，采用防抖机制
            if (iKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN || iKeyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                long thisTime = new Date().getTime();
                // Debounce example: a press at t=5000 sets the limit to 6000. The matching key-up
                // at t=5100 is swallowed, while an event at t=6200 toggles scanning again.
                if (thisTime < iLastPressTime) {//防抖
                    return ret;
                } else {
                    iLastPressTime = 1000 + thisTime;
                    if (isStartScan) {//如果正在扫码再次点击，则会关闭
                        stopScan();
                    } else {//如果没有进行扫码，则会启动扫码功能
                        startScan();
                    }
                    return ret;
                }
            }
        }
        // Every key that is not a camera-mode volume key keeps its normal handling.
        ret = super.dispatchKeyEvent(event);
        return ret;
    }

    private void MyBackFun() {
        // Clearing the loop flag before finish lets the polling thread end without waiting for
        // onDestroy.
        bRun = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when the system destroys the screen, e.g. to recreate it after a rotation.
        bRun = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back also stops the polling thread; the event is still passed on, so the default back
        // handling runs as well.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            MyBackFun();
        }
        return super.onKeyDown(keyCode, event);
    }

    private LinearLayout list_layout;
    /**
     * Display width and height in pixels from initScanview. They bound the floating button's drag
     * and snap positions.
     */
    int containerWidth;
    int containerHeight;
    /**
     * Drags the floating scan button sideways and snaps it to the nearer screen edge on release.
     * Returning false lets the view's own handling turn a short tap into a click, which starts a
     * scan.
     */
    private View.OnTouchListener scan_button_touch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            LinearLayout myView = (LinearLayout) v;
            float x;
            float y;
            switch (event.getActionMasked()) {
                // Records the starting finger and button positions; later events are measured
                // against these.
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    begin_lastX = lastX;
                    begin_lastY = lastY;

                    originalX = myView.getX();
                    originalY = myView.getY();

                    break;
                case MotionEvent.ACTION_UP:
                    x = myView.getX();

                    // A release more than 30 pixels sideways from the touch-down point counts as a
                    // drag; anything shorter is left to the click handling.
                    if (Math.abs(event.getRawX() - begin_lastX) > 30) {
                        myView.setPressed(false);

                        // Snaps by the button's left edge. With containerWidth 1080, a button
                        // dropped at x 700 goes right, and one at x 400 goes left; the chosen side
                        // is saved for stopScan and focus handling.
                        if (x < containerWidth / 2) {
                            //左
                            ObjectAnimator y1 = ObjectAnimator.ofFloat(myView, "y", myView.getY(), originalY);
                            ObjectAnimator x1 = ObjectAnimator.ofFloat(myView, "x", myView.getX(), 0);
                            AnimatorSet set1 = new AnimatorSet();
                            set1.playTogether(x1, y1);
                            // A zero-length animator set moves the view at once, so the snap shows
                            // no motion.
                            set1.setDuration(0);
                            set1.start();
                            // When the button sits on the left, the list is shifted right by the
                            // button width so the two do not overlap.
                            list_layout.setX(myView.getWidth());
                            ApplicationSetting.setScanButtonPosition("left");
                        } else {
                            //右
                            ObjectAnimator y1 = ObjectAnimator.ofFloat(myView, "y", myView.getY(), originalY);
                            ObjectAnimator x1 = ObjectAnimator.ofFloat(myView, "x", myView.getX(), containerWidth - myView.getWidth());
                            AnimatorSet set1 = new AnimatorSet();
                            set1.playTogether(x1, y1);
                            set1.setDuration(0);
                            set1.start();
                            list_layout.setX(0);
                            ApplicationSetting.setScanButtonPosition("right");
                        }


                        // Consuming the release after a drag keeps it from also counting as a
                        // click, so dragging does not start a scan.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The change from the previous event is subtracted, so the button follows the
                    // finger step by step.
                    float dx = lastX - event.getRawX();
                    float dy = lastY - event.getRawY();

                    y = myView.getY() - dy;
                    if (y < 0) {
                        y = 0;
                    } else if (y > containerHeight - myView.getHeight()) {
                        y = containerHeight - myView.getHeight();
                    }
                    // The vertical target is reset to the touch-down position, so the button moves
                    // only horizontally.
                    y = originalY;

                    // Horizontal clamp example with containerWidth 1080 and a 120-pixel button: a
                    // target of -15 becomes 0 and a target of 1000 becomes 960, so the button
                    // stays fully on screen.
                    x = myView.getX() - dx;
                    if (x < 0) {
                        x = 0;
                    } else if (x > containerWidth - myView.getWidth()) {
                        x = containerWidth - myView.getWidth();
                    }


                    ObjectAnimator y1 = ObjectAnimator.ofFloat(myView, "y", myView.getY(), y);
                    ObjectAnimator x1 = ObjectAnimator.ofFloat(myView, "x", myView.getX(), x);
                    AnimatorSet set1 = new AnimatorSet();
                    set1.playTogether(x1, y1);
                    set1.setDuration(0);
                    set1.start();

                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    break;

            }
            // Down, move and short releases all return false, so the view still sees them and can
            // turn a short tap into a click.
            return false;
        }
    };
    /**
     * Touch state shared between events of one gesture: the previous raw position, the touch-down
     * raw position and the button's position at touch-down.
     */
    float lastX;
    float lastY;
    float begin_lastX;
    float begin_lastY;
    float originalX;
    float originalY;


}
