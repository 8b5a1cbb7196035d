/*
 * Static helpers that build and show the app's pop-ups: a timed overlay message, confirm, input
 * and message dialogs, a single-choice list, two detail views, a server search dialog and a shared
 * wait indicator. Most dialog methods inflate a layout into a Dialog with the MyDialog style, pass
 * its decor view to ApplicationSetting.ScaleView, wire buttons that close the dialog before
 * calling the caller's listener, and then show it. Each method returns at once, so results reach
 * the caller only through the listeners. LookServer starts an asynchronous network lookup, keeps
 * the hosts on the wanted port, and lets the user pick a host and address through nested
 * SelectView dialogs. The wait helpers share one static progress dialog reference.
 */
package com.mimetra.drugcodemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.adapter.SelectViewAdapter;
import com.mimetra.drugcodemanager.bean.CodeBean;
import com.mimetra.drugcodemanager.bean.JsonBean;
import com.mimetra.drugcodemanager.listener.DrugNumberDetailListener;
import com.mimetra.drugcodemanager.listener.InputListener;
import com.mimetra.drugcodemanager.listener.ScanCodeDetailListener;
import com.mimetra.drugcodemanager.listener.SelectItemListener;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.ibs.client.AsynLookIbsListener;
import com.mimetra.ibs.client.IbsHost;
import com.mimetra.ibs.client.UdpLookClient;
import com.mimetra.scannernet.bean.ScannerHost;
import com.mimetra.scannernet.bean.TranCodeBean;
import com.mimetra.scannernet.listener.AsynLookScannerListener;
import com.mimetra.scannernet.service.BarServiceUdpLookClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-instance state; the only mutable static state that is read is the current progress
 * dialog used by the wait helpers.
 */
public class SelfDialog {
    //消息提示框位置定义
    public static final int ToastPositionTop=0;//顶部显示
    /**
     * These three values are the accepted toastPosition arguments of myToast; any other value
     * matches no case, so the window keeps its default gravity.
     */
    public static final int ToastPositionCenter=1;//中间显示
    public static final int ToastPositionBottom=2;//底部显示

    //自定义消息提示框
    //text:提示语内容
    //millSecond:显示时间
    //textSize:字体大小
    //textColor:文字颜色
    //textBackGroundColor:文字背景颜色
    //toastPosition:显示的位置
    public static void myToast(final Context context, String text, int millSecond, float textSize,Integer textColor,Integer textBackGroundColor,int toastPosition) {
        // Adds a view straight to the window manager instead of using Toast, so size, colors and
        // duration are fully controlled by the arguments.
        final WindowManager wdm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Handler stopHandler = new Handler();
        // Inflated with no parent, so the view's placement comes only from mParams below.
        View toast=LayoutInflater.from(context).inflate(R.layout.mytoast_item, null);
        TextView textView = (TextView)toast.findViewById(R.id.textView);
        //换算缩放因子
        float newTextSize=ApplicationSetting.defaultScale*textSize*ApplicationSetting.getFontScale();
        textView.setText(text);
        textView.setTextSize(newTextSize);
        // A null color or background keeps whatever the mytoast_item layout already sets.
        if(textColor!=null){
            textView.setTextColor(textColor);
        }
        if(textBackGroundColor!=null){
            textView.setBackgroundColor(textBackGroundColor);
        }
        final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.format = PixelFormat.TRANSLUCENT;
        toast.getAnimation();
        mParams.windowAnimations = -1;
        mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        mParams.setTitle("Toast");
        // Not focusable and not touchable, so key and touch input pass through to the activity
        // underneath; the screen stays on while the message is visible.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        switch (toastPosition){
            case ToastPositionTop:
                //顶部居中
                mParams.gravity =Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                break;
            case ToastPositionCenter:
                //居中
                mParams.gravity = Gravity.CENTER;
                break;
            case ToastPositionBottom:
                //底部居中
                mParams.gravity =Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                break;
        }
        // The view is shown immediately; nothing here stops two calls from stacking two overlays.
        wdm.addView(toast,mParams);
        // The no-argument Handler binds to the calling thread's Looper, so myToast must run on a
        // thread that has one, normally the UI thread; millSecond of 2000 removes the view two
        // seconds later.
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wdm.removeView(toast);
            }
        }, millSecond);
    }

    //消息提示框（需要确认）
    public static void ConfirmAndCancel(Context context,String content,final View.OnClickListener OK_button_ClickListener){
        // Passes a null cancel listener, so closing the dialog in any way other than confirm
        // produces no callback.
        ConfirmAndCancel(context,content,OK_button_ClickListener,null);
    }
    //消息提示框（需要确认 or 取消）
    public static void ConfirmAndCancel(Context context,String content,final View.OnClickListener OK_button_ClickListener,final View.OnClickListener Cancel_button_ClickListener) {
        // Two callbacks, one per button; the back key also counts as cancel because the dialog
        // stays cancelable.
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.toast_confirm_cancel_view);
        //自定义View适配器缩放
        ApplicationSetting.ScaleView(dialog.getWindow().getDecorView());

        Button close_button = (Button)dialog.findViewById(R.id.close_button);

        // Mutable holder shared by the button and close listeners: 0 means no handler has reported
        // the close yet, 1 means it has been reported, so the cancel callback runs at most once.
        FlagWrapper selfCloseMode=new FlagWrapper();
        selfCloseMode.flag=0;
        //点击旁边Dialog不消失
        dialog.setCanceledOnTouchOutside(false);

        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before cancel() so the cancel and dismiss listeners below see 1
                // and do not report the close a second time.
                selfCloseMode.flag=1;
                dialog.cancel();
                dialog.dismiss();
                if (Cancel_button_ClickListener!=null){
                    // Only button presses pass a real view; closes reported by the listeners below
                    // pass null, so the cancel listener must accept a null view.
                    Cancel_button_ClickListener.onClick(v);
                }
            }
        });

        Button confirm_button = (Button)dialog.findViewById(R.id.confirm_button);
        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the flag first stops cancel() from also firing the cancel callback when
                // the user confirmed.
                selfCloseMode.flag=1;
                dialog.cancel();
                dialog.dismiss();
                if (OK_button_ClickListener != null) {
                    OK_button_ClickListener.onClick(v);
                }
            }
        });

        TextView message_content = (TextView)dialog.findViewById(R.id.message_content);
        message_content.setText(content);
        message_content.setTextColor(Color.RED);

        // Covers dismissals that did not go through a button or the cancel listener; with the flag
        // still 0 it reports a cancel with a null view.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (selfCloseMode.flag==0){
                    selfCloseMode.flag=1;
                    if (Cancel_button_ClickListener != null) {
                        Cancel_button_ClickListener.onClick(null);
                    }
                }
            }
        });

        // Back key trace: cancel fires here first with flag 0, the cancel callback runs with null
        // and the flag becomes 1, then onDismiss sees 1 and does nothing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (selfCloseMode.flag==0){
                    selfCloseMode.flag=1;
                    if (Cancel_button_ClickListener != null) {
                        Cancel_button_ClickListener.onClick(null);
                    }
                }
            }
        });
        //弹出框
        dialog.show();
    }

    /**
     * Shows an edit box prefilled with oldcode; only OK reports, passing the original and edited
     * text to inputListener, which must not be null. Close, or back key, ends without any
     * callback.
     */
    public static void Input(final Context context, String title, final String oldcode, Integer inputType, final InputListener inputListener) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.input_code);
        //自定义View适配器缩放
        ApplicationSetting.ScaleView(dialog.getWindow().getDecorView());

        //点击旁边Dialog不消失
        dialog.setCanceledOnTouchOutside(false);

        TextView txt_title=(TextView)dialog.findViewById(R.id.txt_title);
        txt_title.setText(title);

        Button btnOk = (Button)dialog.findViewById(R.id.input_btn_ok);
        Button btnClose = (Button)dialog.findViewById(R.id.input_btn_close);
        final EditText txtInputCode = (EditText)dialog.findViewById(R.id.txt_input_code);
        txtInputCode.setText(oldcode);
        // The title doubles as the hint, which appears only once the prefilled text is cleared.
        txtInputCode.setHint(title);

        // A null inputType leaves the keyboard type defined by the input_code layout.
        if(inputType!=null){
            txtInputCode.setInputType(inputType);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before the dialog closes so the value handed to the listener is
                // what was on screen.
                String newcode=txtInputCode.getText().toString();
                //隐藏软键盘
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context. INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtInputCode.getWindowToken(),0);
                dialog.cancel();
                dialog.dismiss();
                // The callback runs after the dialog is gone, so the listener may open another
                // dialog without overlapping this one.
                inputListener.Process(v, oldcode, newcode);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏软键盘
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context. INPUT_METHOD_SERVICE);
                // Keyboard hidden on close too; no callback is made, so the caller cannot tell a
                // close from a dialog never shown.
                imm.hideSoftInputFromWindow(txtInputCode.getWindowToken(),0);
                dialog.cancel();
                dialog.dismiss();
            }
        });
        //弹出框
        dialog.show();
    }

    /**
     * Shows a red message with one close button and no callback; the back key also closes it.
     */
    public static void Prompt(Context context, String prompt) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.toast_view);
        //自定义View适配器缩放
        ApplicationSetting.ScaleView(dialog.getWindow().getDecorView());

        Button close_button = (Button)dialog.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                dialog.dismiss();
            }
        });

        TextView message_content = (TextView)dialog.findViewById(R.id.message_content);
        message_content.setText(prompt);
        message_content.setTextColor(Color.RED);

        //点击旁边Dialog不消失
        dialog.setCanceledOnTouchOutside(false);
        //弹出框
        dialog.show();
    }

    /**
     * Same message dialog, but listener (must be non-null) runs after the close button; because
     * back and outside taps are disabled below, that button is the only way out and the listener
     * always runs.
     */
    public static void Prompt(Context context, String prompt, final View.OnClickListener listener) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.toast_view);
        //自定义View适配器缩放
        ApplicationSetting.ScaleView(dialog.getWindow().getDecorView());

        Button close_button = (Button)dialog.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                dialog.dismiss();

                listener.onClick(v);
            }
        });

        EditText message_content = (EditText)dialog.findViewById(R.id.message_content);
        message_content.setText(prompt);
        message_content.setTextColor(Color.RED);
        // Makes long messages scroll inside the box instead of being cut off.
        message_content.setMovementMethod(ScrollingMovementMethod.getInstance());

        //禁用手机下键结束dialog功能
        dialog.setCancelable(false);

        //点击旁边Dialog不消失
        dialog.setCanceledOnTouchOutside(false);
        //弹出框
        dialog.show();
    }

    /**
     * 选择视图
     *
     * @param jsonBeans        列表集合
     * @param listener        监听选中事件
     */
    public static void SelectView(Context context, final List<JsonBean> jsonBeans, final JsonBean oldJsonBean, final SelectItemListener listener) {
        // Shows the list as a single-choice list; a tap reports the chosen bean, and tapping
        // outside closes without a callback.
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.select_listview);
        //自定义View适配器缩放
        ApplicationSetting.ScaleView(dialog.getWindow().getDecorView());

        //布局
        final ListView radiolistview = (ListView) dialog.findViewById(R.id.radiolistview);

        // Finds the first item whose id equals oldJsonBean.id; e.g. ids A, B, C with old id B
        // gives 1, and an id not in the list, such as an empty one, leaves -1. oldJsonBean and
        // every list id must be non-null for the equals call.
        int selectPosition=-1;
        for(int i=0;i<jsonBeans.size();i++){
            if(jsonBeans.get(i).id.equals(oldJsonBean.id)){
                selectPosition=i;
                break;
            }
        }

        radiolistview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        final SelectViewAdapter jsonDataAdapter = new SelectViewAdapter(context);
        jsonDataAdapter.setJsonBeanList(jsonBeans);
        radiolistview.setAdapter(jsonDataAdapter);
        // The click position indexes jsonBeans directly, so the adapter must show the same list in
        // the same order.
        radiolistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JsonBean jsonBean=jsonBeans.get(position);
                dialog.cancel();
                dialog.dismiss();
                // Reports both the previous and the new bean plus the index, closing the dialog
                // first.
                listener.Process(view, oldJsonBean, jsonBean, position);
            }
        });

        //点击旁边Dialog消失
        dialog.setCanceledOnTouchOutside(true);
        //预选子项
        jsonDataAdapter.setSelectPosition(selectPosition);

        //弹出框
        dialog.show();
    }

    /**
          * 查找服务器(IBS或Barserver)
      * @param context
      * @param serverName
      * @param hostListenPort
      */
    public static void LookServer(Context context, String serverName, int hostListenPort, final InputListener listener) {
        // Shared by the local class and the click listeners: ibsHostList holds the hosts on the
        // wanted port, hostnameJsonBeans their distinct names, and ipAddressJsonBeans the
        // addresses of the host currently shown.
        final ArrayList<JsonBean> hostnameJsonBeans=new ArrayList<JsonBean>();
        final ArrayList<JsonBean> ipAddressJsonBeans=new ArrayList<JsonBean>();
        final ArrayList<IbsHost> ibsHostList=new ArrayList<IbsHost>();

        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.look_server);
        //自定义View适配器缩放
        ApplicationSetting.ScaleView(dialog.getWindow().getDecorView());

        //点击旁边Dialog不消失
        dialog.setCanceledOnTouchOutside(false);

        // Stretches the dialog to full width and pins it 150 pixels below the top of the screen.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.gravity = Gravity.TOP;
        lp.y=150;
        dialogWindow.setAttributes(lp);

        final TextView txt_info=dialog.findViewById(R.id.txt_info);
        final TextView hostname_textview=dialog.findViewById(R.id.hostname_textview);
        final TextView ipAddressList_textview=dialog.findViewById(R.id.ipAddressList_textview);
        final Button btn_cancelBack=dialog.findViewById(R.id.btn_cancelBack);
        final Button btn_selectBack=dialog.findViewById(R.id.btn_selectBack);
        final Button btn_lookServer=dialog.findViewById(R.id.btn_lookServer);
        final LinearLayout hostname_layout=dialog.findViewById(R.id.hostname_layout);
        final LinearLayout ipAddressList_layout=dialog.findViewById(R.id.ipAddressList_layout);

        // Local class so its methods can reach the views and lists above; the same instance is
        // reused for every search.
        class InnerLookServer{
            /**
             * Disables every control and clears the shown host and address while a search runs, so
             * nothing can be picked from stale results.
             */
            public void look(){
                btn_cancelBack.setEnabled(false);
                btn_selectBack.setEnabled(false);
                btn_lookServer.setEnabled(false);
                hostname_layout.setClickable(false);
                ipAddressList_layout.setClickable(false);
                hostname_textview.setText("");
                ipAddressList_textview.setText("");
                txt_info.setText("提示信息:\r\n开始查找"+serverName+",请等待...");
                // Only this exact label selects the IBS lookup; any other serverName uses the
                // scanner lookup.
                if(serverName.equals("IBS服务")){
                    //IBS服务器
                    UdpLookClient.AsynLookIbs(new AsynLookIbsListener() {
                        @Override
                        public void Process(ArrayList<IbsHost> ibsHostListNew) {
                            // Results are applied on the UI thread because they update views; the
                            // cast requires the dialog's context to be an Activity.
                            Activity activity = (Activity)context;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    checkLookResult(ibsHostListNew);
                                }
                            });
                        }
                    });
                }else{
                    //Barserver服务器
                    BarServiceUdpLookClient.AsynLookScanner(new AsynLookScannerListener() {
                        @Override
                        public void Process(ArrayList<ScannerHost> scannerHostListNew) {
                            Activity activity = (Activity)context;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Scanner hosts are copied into IbsHost objects, port, name
                                    // and address list, so one result handler serves both lookups.
                                    ArrayList<IbsHost> ibsHostListNew=new ArrayList<IbsHost>();
                                    for(int i=0;i<scannerHostListNew.size();i++){
                                        IbsHost ibsHost=new IbsHost();
                                        ibsHost.Port=scannerHostListNew.get(i).Port;
                                        ibsHost.HostName=scannerHostListNew.get(i).HostName;
                                        ibsHost.IpList=scannerHostListNew.get(i).IpList;
                                        ibsHostListNew.add(ibsHost);
                                    }
                                    checkLookResult(ibsHostListNew);
                                }
                            });
                        }
                    });
                }
            }

            /**
             * Replaces the previous results; e.g. hosts on ports 8000, 9000 and 8000 with
             * hostListenPort 8000 keep two entries.
             */
            private void checkLookResult(ArrayList<IbsHost> ibsHostListNew) {
                ibsHostList.clear();
                for(int i=0;i<ibsHostListNew.size();i++){
                    if(ibsHostListNew.get(i).Port==hostListenPort){
                        //过滤不合格的端口服务器
                        ibsHostList.add(ibsHostListNew.get(i));
                    }
                }
                // Names and addresses are rebuilt before the buttons are re-enabled, so the first
                // selection is already on screen.
                SetHostName();
                btn_lookServer.setEnabled(true);
                btn_cancelBack.setEnabled(true);
                // With no match only search and cancel come back; returning a choice and opening
                // the pickers stay disabled.
                if(ibsHostList.size()==0){
                    txt_info.setText("提示信息:\r\n没有找到"+serverName);
                    btn_selectBack.setEnabled(false);
                    hostname_layout.setClickable(false);
                    ipAddressList_layout.setClickable(false);
                }else{
                    txt_info.setText("提示信息:\r\n找到<"+ibsHostList.size()+">个"+serverName);
                    btn_selectBack.setEnabled(true);
                    hostname_layout.setClickable(true);
                    ipAddressList_layout.setClickable(true);
                }
            }

            /**
             * Builds the distinct host names in first-seen order, hosts A, B, A giving A and B,
             * using null-tolerant TextUtils.equals, then shows the first and refreshes the
             * addresses for it.
             */
            public void SetHostName(){
                hostnameJsonBeans.clear();
                for(int i=0;i<ibsHostList.size();i++){
                    boolean bHave=false;
                    for(int j=0;j<hostnameJsonBeans.size();j++){
                        if(TextUtils.equals(hostnameJsonBeans.get(j).name,ibsHostList.get(i).HostName)){
                            bHave=true;
                            break;
                        }
                    }
                    if(!bHave){
                        JsonBean jsonBean=new JsonBean();
                        jsonBean.name=ibsHostList.get(i).HostName;
                        jsonBean.id=jsonBean.name;
                        hostnameJsonBeans.add(jsonBean);
                    }
                }
                // With no hosts the name text keeps the empty value set by look().
                if(hostnameJsonBeans.size()>0){
                    hostname_textview.setText(hostnameJsonBeans.get(0).name);
                }
                UpDatePortAddress();
            }

            /**
             * Collects the addresses of every kept host whose name matches the displayed name, so
             * two hosts sharing a name have their lists merged without removing duplicates.
             */
            public void UpDatePortAddress(){
                ipAddressJsonBeans.clear();
                for(int i=0;i<ibsHostList.size();i++){
                    if(ibsHostList.get(i).HostName.equals(hostname_textview.getText().toString())){
                        for (int j=0;j<ibsHostList.get(i).IpList.size();j++){
                            JsonBean jsonBean=new JsonBean();
                            jsonBean.name=ibsHostList.get(i).IpList.get(j);
                            jsonBean.id=jsonBean.name;
                            ipAddressJsonBeans.add(jsonBean);
                        }
                    }
                }
                // When the chosen host has no addresses the previous address text is left as it
                // was.
                if(ipAddressJsonBeans.size()>0){
                    ipAddressList_textview.setText(ipAddressJsonBeans.get(0).name);
                }
            }
        }

        final InnerLookServer innerLookServer=new InnerLookServer();

        // Opens a picker over the distinct names with the shown name preselected; a new choice
        // updates the address list for that host.
        hostname_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JsonBean oldJsonBean=new JsonBean();
                oldJsonBean.name=hostname_textview.getText().toString();
                oldJsonBean.id=oldJsonBean.name;
                SelfDialog.SelectView(context, hostnameJsonBeans, oldJsonBean, new SelectItemListener() {
                    @Override
                    public void Process(View view, JsonBean oldJsonBean, JsonBean newJsonBean, int position) {
                        hostname_textview.setText(newJsonBean.name);
                        innerLookServer.UpDatePortAddress();
                    }
                });
            }
        });

        // Picker over the current host's addresses; choosing one only changes the shown address.
        ipAddressList_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JsonBean oldJsonBean=new JsonBean();
                oldJsonBean.name=ipAddressList_textview.getText().toString();
                oldJsonBean.id=oldJsonBean.name;
                SelfDialog.SelectView(context, ipAddressJsonBeans, oldJsonBean, new SelectItemListener() {
                    @Override
                    public void Process(View view, JsonBean oldJsonBean, JsonBean newJsonBean, int position) {
                        ipAddressList_textview.setText(newJsonBean.name);
                    }
                });
            }
        });

        // Closes without calling the listener.
        btn_cancelBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Returns the shown address as the new value, with an empty old value, then closes.
        btn_selectBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.Process(view,"",ipAddressList_textview.getText().toString());
                dialog.dismiss();
            }
        });

        btn_lookServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                innerLookServer.look();
            }
        });

        // Same disabled state look() sets, applied before the first show so the dialog never
        // appears with active controls.
        btn_cancelBack.setEnabled(false);
        btn_selectBack.setEnabled(false);
        btn_lookServer.setEnabled(false);
        hostname_layout.setClickable(false);
        ipAddressList_layout.setClickable(false);
        hostname_textview.setText("");
        ipAddressList_textview.setText("");
        txt_info.setMovementMethod(ScrollingMovementMethod.getInstance());

        //弹出说明框
        dialog.show();

        //开始查找
        innerLookServer.look();
    }

    /**
     * Shows a drug code's details with a close button and, unless isHistory is true, a delete
     * button that closes the dialog and passes codeBean to the listener. The listener is only
     * needed when isHistory is false.
     */
    public static void Drug_number_detail(Context context, CodeBean codeBean, boolean isHistory, final DrugNumberDetailListener listener) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.drug_number_detail_view);
        //自定义View适配器缩放
        ApplicationSetting.ScaleView(dialog.getWindow().getDecorView());

        TextView drug_number_textview=dialog.findViewById(R.id.drug_number_textview);
        drug_number_textview.setText(codeBean.drug_number);

        TextView code_level_textview=dialog.findViewById(R.id.code_level_textview);
        // Empty fields show "未知"; the four optional fields must be non-null for length() to work,
        // while drug_number is shown as given.
        code_level_textview.setText(codeBean.code_level.length()==0?"未知":codeBean.code_level);

        TextView manufacturing_enterprise_textview=dialog.findViewById(R.id.manufacturing_enterprise_textview);
        manufacturing_enterprise_textview.setText(codeBean.manufacturing_enterprise.length()==0?"未知":codeBean.manufacturing_enterprise);

        TextView authorized_no_textview=dialog.findViewById(R.id.authorized_no_textview);
        authorized_no_textview.setText(codeBean.authorized_no.length()==0?"未知":codeBean.authorized_no);

        TextView drug_name_textview=dialog.findViewById(R.id.drug_name_textview);
        drug_name_textview.setText(codeBean.drug_name.length()==0?"未知":codeBean.drug_name);

        Button delete_button=dialog.findViewById(R.id.delete_button);

        if(isHistory==true){
            delete_button.setVisibility(View.GONE);
        }else{
            delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    dialog.dismiss();
                    listener.Process(view,codeBean);
                }
            });
        }

        Button close_button=dialog.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                dialog.dismiss();
            }
        });

        //点击旁边Dialog不消失
        dialog.setCanceledOnTouchOutside(false);
        //弹出框
        dialog.show();
    }

    /**
     * Shows a scanned code's details; the edit button closes the dialog and passes the same bean
     * to the listener, while close ends without a callback.
     */
    public static void ScanCode_detail(Context context, TranCodeBean scannerCodeBean, final ScanCodeDetailListener listener) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.scancode_detail_view);
        //自定义View适配器缩放
        ApplicationSetting.ScaleView(dialog.getWindow().getDecorView());

        TextView scanCode_textview=dialog.findViewById(R.id.scanCode_textview);
        scanCode_textview.setText(scannerCodeBean.scanCode);

        TextView tranCode_textview=dialog.findViewById(R.id.tranCode_textview);
        tranCode_textview.setText(scannerCodeBean.ean13);

        TextView code_level_textview=dialog.findViewById(R.id.code_level_textview);
        // The four optional fields must be non-null; an empty one is shown as "未知".
        code_level_textview.setText(scannerCodeBean.code_level.length()==0?"未知":scannerCodeBean.code_level);

        TextView manufacturing_enterprise_textview=dialog.findViewById(R.id.manufacturing_enterprise_textview);
        manufacturing_enterprise_textview.setText(scannerCodeBean.manufacture.length()==0?"未知":scannerCodeBean.manufacture);

        TextView authorized_no_textview=dialog.findViewById(R.id.authorized_no_textview);
        authorized_no_textview.setText(scannerCodeBean.authorized_no.length()==0?"未知":scannerCodeBean.authorized_no);

        TextView drug_name_textview=dialog.findViewById(R.id.drug_name_textview);
        drug_name_textview.setText(scannerCodeBean.drug_name.length()==0?"未知":scannerCodeBean.drug_name);

        TextView result_textview=dialog.findViewById(R.id.result_textview);
        // Status and error message are joined by one space, so an empty message leaves a trailing
        // space.
        result_textview.setText(scannerCodeBean.result_status+" "+scannerCodeBean.err_msg);

        Button edit_button=dialog.findViewById(R.id.edit_button);
        edit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                dialog.dismiss();
                listener.Process(scannerCodeBean);
            }
        });

        Button close_button=dialog.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                dialog.dismiss();
            }
        });

        //点击旁边Dialog不消失
        dialog.setCanceledOnTouchOutside(false);
        //弹出框
        dialog.show();
    }

        //CustomProgressDialog:等待提示
        private static CustomProgressDialog customProgressDialog = null;
        /**
         * Any wait dialog already tracked is dismissed before a new one is created, so only one is
         * held; calling this twice simply swaps the message dialog.
         */
        public static void WaitPrompt(Context context,String msg) {
            if (customProgressDialog != null) {
                customProgressDialog.dismiss();
            }
            customProgressDialog = CustomProgressDialog.createDialog(context);
            customProgressDialog.setMessage(msg);
            customProgressDialog.show();
        }
        /**
         * Wait prompt with the default loading message.
         */
        public static void WaitLoad(Context context){
            WaitPrompt(context,"正在加载...");
        }
        /**
         * Clearing the reference makes further calls no-ops until the next WaitPrompt.
         */
        public static void CloseWaitPrompt() {
            if (customProgressDialog != null) {
                customProgressDialog.dismiss();
                customProgressDialog=null;
            }
        }

    private static boolean onToast=false;
}
