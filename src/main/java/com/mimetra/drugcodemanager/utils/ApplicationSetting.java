/*
 * Keeps the app's process-wide state and user settings in static fields. It also wraps the
 * DB_config key/value parameter store with typed getters and setters, mostly through getValue and
 * setValue. init must run first. It saves the context, works out the device type and app id from
 * the build model and package name, builds the lookup and font-scale lists, seeds bill types, and
 * starts the barcode scanner monitor and PackClient endpoint from stored settings. The host and
 * port setters compare the new value with the live one, and only when it changed do they release
 * the scanner client or restart the monitor.
 */
package com.mimetra.drugcodemanager.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.activity.StartActivity;
import com.mimetra.drugcodemanager.bean.BillsTypeBean;
import com.mimetra.drugcodemanager.bean.JsonBean;
import com.mimetra.drugcodemanager.bean.OperatorBean;
import com.mimetra.drugcodemanager.database.DB_config;
import com.mimetra.drugcodemanager.database.DB_operator;
import com.mimetra.ibs.android.AdbService;
import com.mimetra.ibs.android.AndroidClientFrameWork;
import com.mimetra.ibs.client.Config;
import com.mimetra.scannernet.service.BarScannerAdbService;
import com.mimetra.scannernet.service.PackClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so one set of values is shared by all callers for the life of the
 * process.
 */
public class ApplicationSetting {

    /**
     * Assigned only in init; the methods that reach resources, the package manager, the content
     * resolver or telephony read this field and so need init to have run.
     */
    private static Context context;
    /**
     * Filled by the first getSn call and reused after that; nothing resets it.
     */
    private static String phoneSn = null;

    public static final String CHARSET = "UTF-8";

    public static int Trancode_WholeSale_DownLoadPath = 211051;
    public static int Trancode_WholeSale_UpLoadPath = 211050;

    public static int Trancode_Retail_DownLoadPath = 800015;
    public static int Trancode_Retail_UpLoadPath = 800016;

    public static int Trancode_Register = 920001;

    /**
     * These two flags are overwritten by init from the app id, and getBillsTypeInit reads them to
     * turn off the matching stored enable flag.
     */
    public static boolean Function_WholeSale = false;
    public static boolean Function_Retail = true;

    /**
     * init replaces this from the build model and manufacturer; "Camera" means no built-in scanner
     * was recognised, and the ypa01 variant refuses to start on such a device unless it is a test
     * build.
     */
    public static String Scanner_Device_Name = "Camera";
    /**
     * init rebuilds this from the last segment of the package name, then splices the device type
     * digit into it; the ad URL and version-check command are built from the rewritten value.
     */
    public static String Inner_AppID = "yda11";


    /**
     * Set to 1 for the yda01 variant and 0 for ypa01 during init.
     */
    public static int Ibs_AppId = 0;

    public static String UpGradeApkName = "upgrade.apk";
    public static String HttpUrl = "http://service.example/androidservice.aspx";

    public static int App_logo_id = 0;
    /**
     * init appends the final Inner_AppID to this base string, so it is only complete after init.
     */
    public static String AdHttpUrl = "http://service.example/GetImageAds.aspx?ApplicationID=";
    /**
     * Two %s placeholders, filled in order with the device identifier and the scanned code via
     * String.format.
     */
    public static String DrugcodeQueryUrl = "http://203.0.113.10/95app/druginfo/ShowResultforAndroid.jsp?imei=%s&type=CODE_128&code=%s";
    /**
     * Stays null until init builds it from the rewritten app id.
     */
    public static String CheckVersionCmd;

    /**
     * Five font-scale choices built by setScaleList; each id parses as a float and each name is a
     * display label ending with that id.
     */
    public static ArrayList<JsonBean> ScaleList;

    /**
     * Index into ScaleList; the default 2 selects the "1.0" entry, and getFontScaleIndex also uses
     * the current value as the fallback it stores.
     */
    public static int ScaleIndex = 2;
    /**
     * Holds DisplayMetrics.scaledDensity after setScaleList, so text sizes in pixels can be turned
     * back into sp.
     */
    public static float density = 1;
    /**
     * Width in dp divided by a reference width, set by setScaleList; multiplied with the user font
     * scale in ScaleView.
     */
    public static float defaultScale = 1;
    public static float widthPixels = 0;
    public static float heightPixels = 0;

    public static  String app_Name = "";

    public static int app_Icon = 0;

    public static List<JsonBean> return_reason_list;

    public static List<JsonBean> credentials_select_list;

    public static List<JsonBean> destroy_reason_list;

    public static Context getContext(){
        return context;
    }
    /**
     * Set by init from the device model and spliced into Inner_AppID as its second-to-last
     * character.
     */
    public static String devieTypeId="0"; //0 GC350，1 手机，2 GC450，3 LK1180
    /**
     * True when the package name's last segment ends in "t"; that letter is removed before the app
     * id is matched.
     */
    public static boolean isTestVersion=false;
    /**
     * init fills this with the saved credentials and isLogin false; only a matching userLogin
     * replaces it and sets isLogin true.
     */
    public static OperatorBean loginOperatorBean = null;

    //按字体比例递归缩放控件尺寸、边距、内边距和字号
    public static void ScaleView(View aRootView) {

        // Combined factor: for example a 720 px wide portrait screen at scaledDensity 2 gives
        // defaultScale 720/2/360 = 1.0, and with the 1.1 entry chosen the scale is 1.1.
        float scale = getFontScale() * defaultScale;
        // A factor close to 1 leaves the whole tree untouched, children included, because every
        // child would get the same factor.
        if (scale > 0.95 && scale < 1.05f)
            return;
        // A view without layout params skips resizing and text scaling but still has its children
        // visited below.
        ViewGroup.LayoutParams params = aRootView.getLayoutParams();
        if (params != null) {
            // FILL_PARENT and WRAP_CONTENT are negative sentinel values, so only explicit pixel
            // sizes are multiplied; scaling a sentinel would corrupt it.
            if (params.width != ViewGroup.LayoutParams.FILL_PARENT && params.width != ViewGroup.LayoutParams.WRAP_CONTENT)
                params.width = (int) (params.width * scale);
            if (params.height != ViewGroup.LayoutParams.FILL_PARENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT)
                params.height = (int) (params.height * scale);
            // Margins exist only on MarginLayoutParams; plain LayoutParams carry none.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) params;
                mParams.leftMargin = (int) (mParams.leftMargin * scale);
                mParams.topMargin = (int) (mParams.topMargin * scale);
                mParams.rightMargin = (int) (mParams.rightMargin * scale);
                mParams.bottomMargin = (int) (mParams.bottomMargin * scale);
            }
            // The params object is changed in place and set back so the view picks up the new size
            // and margins.
            aRootView.setLayoutParams(params);
            // Padding is multiplied by the same factor. Each call compounds, so a tree should be
            // scaled only once after it is inflated.
            aRootView.setPadding((int) (aRootView.getPaddingLeft() * scale), (int) (aRootView.getPaddingTop() * scale), (int) (aRootView.getPaddingRight() * scale), (int) (aRootView.getPaddingBottom() * scale));
            // getTextSize returns pixels while setTextSize(float) takes sp, so dividing by density
            // converts: 30 px at density 2 and scale 1.1 gives 33/2 = 16.5 sp, which draws as 33
            // px.
            if (aRootView instanceof TextView) {
                TextView tv = (TextView) aRootView;
                tv.setTextSize(tv.getTextSize() * scale / density);
                tv.getTextSize();
                return;
            } else if (aRootView instanceof EditText) {
                EditText edit = (EditText) aRootView;
                edit.setTextSize(edit.getTextSize() * scale / density);
                return;
            } else if (aRootView instanceof Button) {
                Button btn = (Button) aRootView;
                btn.setTextSize(btn.getTextSize() * scale / density);
                return;
            } else if (aRootView instanceof CheckBox) {
                CheckBox checkbox = (CheckBox) aRootView;
                checkbox.setTextSize(checkbox.getTextSize() * scale / density);
                return;
            }
        }
        // Containers recurse into each child with the same factor; the container's own size and
        // padding were already scaled above.
        if (aRootView instanceof ViewGroup) {
            ViewGroup rootView = (ViewGroup) aRootView;
            for (int i = 0; i < rootView.getChildCount(); i++) {
                ScaleView(rootView.getChildAt(i));
            }
        }
    }

    public static void setScaleList() {
        // Needs init to have set the context first.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;
        density = dm.scaledDensity;
        // The screen width in dp is compared with 360 in portrait and 640 in landscape; for
        // example 1080 px at scaledDensity 3 in portrait gives 1080/3/360 = 1.0.
        if (widthPixels < heightPixels)
            defaultScale = widthPixels / density / 360;
        else
            defaultScale = widthPixels / density / 640;
        // Rebuilt on each call. The entry order matters because the stored setting is an index
        // into this list.
        ScaleList = new ArrayList<JsonBean>();
        JsonBean info;
        info = new JsonBean();
        info.id = "0.8";
        info.name = "超小(" + info.id + ")";
        ScaleList.add(info);
        info = new JsonBean();
        info.id = "0.9";
        info.name = "小号(" + info.id + ")";
        ScaleList.add(info);
        info = new JsonBean();
        info.id = "1.0";
        info.name = "中号(" + info.id + ")";
        ScaleList.add(info);
        info = new JsonBean();
        info.id = "1.1";
        info.name = "大号(" + info.id + ")";
        ScaleList.add(info);
        info = new JsonBean();
        info.id = "1.2";
        info.name = "超大(" + info.id + ")";
        ScaleList.add(info);
    }

    public static void init(Context app_context) throws Exception {

        // Set first, because every step below that reaches the package manager, resources, the
        // database or the sound utility goes through this context.
        ApplicationSetting.context = app_context;
        String appName= context.getPackageName();
        PackageManager pm = context.getPackageManager();
        // A missing package throws PackageManager.NameNotFoundException, which propagates out of
        // init through its throws clause.
        ApplicationInfo appInfo =pm.getApplicationInfo(context.getPackageName(),0);
        ApplicationSetting.app_Name=((String) pm.getApplicationLabel(appInfo));
        ApplicationSetting.app_Icon=appInfo.icon;
        // The "model+manufacturer" string must match one of the listed builds exactly; any other
        // device is treated as a phone that scans with the camera.
        String devicename = android.os.Build.MODEL + "+" + android.os.Build.MANUFACTURER;
        if (devicename.equals("LPT82+PiTECH") || devicename.equals("magcomm82_slt_cb_kk+alps")) {
            ApplicationSetting.Scanner_Device_Name = "GC350";
            ApplicationSetting.devieTypeId = "0";
        }
        else if(devicename.equals("HandHeld-1+alps")){
            ApplicationSetting.Scanner_Device_Name = "GC450";
            ApplicationSetting.devieTypeId = "2";
        }
        else if(devicename.equals("v201+unknown")){
            ApplicationSetting.Scanner_Device_Name = "LK1180";
            ApplicationSetting.devieTypeId = "3";
        }
        else {
            ApplicationSetting.devieTypeId = "1"; //手机其它扫描设备
            ApplicationSetting.Scanner_Device_Name = "Camera";
        }

        // If the package name has no dot, lastIndexOf returns -1 and the whole name is used.
        int startIndex=appName.lastIndexOf(".");
        ApplicationSetting.Inner_AppID = appName.substring(startIndex+1,appName.length());
        // The trailing "t" marks a test build; it is removed so the test and release packages
        // match the same id below.
        if(ApplicationSetting.Inner_AppID.endsWith("t")){
            ApplicationSetting.Inner_AppID=ApplicationSetting.Inner_AppID.substring(0,ApplicationSetting.Inner_AppID.length()-1);
            ApplicationSetting.isTestVersion=true;

        }
        // Only two ids are accepted; any other id throws, so init fails before any settings, lists
        // or services are set up.
        if (ApplicationSetting.Inner_AppID.equals("yda01")) {
            ApplicationSetting.Function_WholeSale = false;
            ApplicationSetting.Function_Retail = true;
            ApplicationSetting.App_logo_id = R.drawable.yd_app_logo;
            ApplicationSetting.Ibs_AppId = 1;

        } else if (ApplicationSetting.Inner_AppID.equals("ypa01")) {
            ApplicationSetting.Function_WholeSale = true;
            ApplicationSetting.Function_Retail = false;
            ApplicationSetting.App_logo_id = R.drawable.yp_app_logo;
            ApplicationSetting.Ibs_AppId = 0;
            // The ypa01 variant may run on a phone without a built-in scanner only as a test
            // build.
            if (ApplicationSetting.Scanner_Device_Name.equals("Camera")&&(!ApplicationSetting.isTestVersion)) {
                throw  new Exception("本程序不支持在此设备上运行,程序退出");
            }
        } else {
            throw  new Exception("错误的AppID<"+ApplicationSetting.Inner_AppID+">程序退出");
        }
        // Replaces the second-to-last character with the device type digit and keeps the last one;
        // for example "yda01" on a device of type "2" becomes "yda" + "2" + "1" = "yda21".
        ApplicationSetting.Inner_AppID=ApplicationSetting.Inner_AppID.substring(0,ApplicationSetting.Inner_AppID.length()-2)+ApplicationSetting.devieTypeId+ApplicationSetting.Inner_AppID.substring(ApplicationSetting.Inner_AppID.length()-1,ApplicationSetting.Inner_AppID.length());

        ApplicationSetting.AdHttpUrl = ApplicationSetting.AdHttpUrl + ApplicationSetting.Inner_AppID;
        ApplicationSetting.CheckVersionCmd = "?ApplicationID=" + ApplicationSetting.Inner_AppID;
        ApplicationSetting.setScaleList();
        // On a first run the stored index does not parse, so getFontScaleIndex saves the default
        // index 2 and returns it.
        ApplicationSetting.ScaleIndex = ApplicationSetting.getFontScaleIndex();
        ApplicationSetting.set_return_reason_list();
        ApplicationSetting.set_credentials_select_list();
        ApplicationSetting.set_destroy_reason_list();
        // Restores the credentials from the last successful userLogin, still marked as not logged
        // in.
        ApplicationSetting.loginOperatorBean = ApplicationSetting.getSaveLoginUser();
        SoundUtil.init(context);
        // Must come after the Function_* flags are set, because getBillsTypeInit writes the retail
        // and wholesale enable flags from them.
        DB_config.insertBillsTypes(ApplicationSetting.getBillsTypeInit());

        // First run means no version name is stored; init does not store one, so this stays true
        // until SaveVersionName is called.
        if (ApplicationSetting.isFirstRun()) {
            ApplicationSetting.createShortcut();
        }

        // The monitor starts on the stored port (6606 when unset or invalid). PackClient is then
        // pointed at the ibs host or at the separate scanner host, depending on the
        // ScannerUseMuseIp setting.
        BarScannerAdbService.getInstance().StartMonitor(context, ApplicationSetting.Scanner_Device_Name, ApplicationSetting.getVersionName(), ApplicationSetting.getScannerPort());
        if (ApplicationSetting.getScannerUseMuseIp())
            PackClient.hostname = ApplicationSetting.GetStrHostIP();
        else
            PackClient.hostname = ApplicationSetting.getStrScannerHostIP();
        PackClient.listenPort = ApplicationSetting.getScannerPort();
        // Copies the stored sound prompt settings into SoundUtil; the volume defaults to 5 when
        // unset.
        SoundUtil.bPromptChinese = ApplicationSetting.getPlayChinese();
        SoundUtil.bPromptScanNumber = ApplicationSetting.getPlayScanNumber();
        SoundUtil.PlayVolume = ApplicationSetting.getPlayVolume();
    }

    //创建程序桌面快捷方式
    private static void createShortcut() {
        // The install broadcast is sent only when neither launcher provider lists a shortcut with
        // this app's title.
        boolean isInstallShortcut = isInstallShortcut();

        if (!isInstallShortcut) {
            Intent shortcut = getShortcutToDesktopIntent();
            context.sendBroadcast(shortcut);
        }
    }

    //判断是否已创建桌面快捷方式
    private static boolean isInstallShortcut() {
        final String AUTHORITY = "com.android.launcher.settings";
        final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
        final String[] PROJECTION = new String[]{"title", "iconResource"};
        final String SELECTION = "title=?";

        boolean isInstallShortcut = false;
        ContentResolver cr = context.getContentResolver();
        String app_title = app_Name;

        // 查询
        String[] TITLES = new String[1];
        TITLES[0] = app_title;
        // Looks for a favorites row whose title equals the app label; a null cursor, for example
        // from a missing provider, counts as not installed.
        Cursor c = cr.query(CONTENT_URI, PROJECTION, SELECTION, TITLES, null);
        if (c != null && c.getCount() > 0) {
            isInstallShortcut = true;
        }
        if (c != null) {
            c.close();
        }

        // 未找到时再查询launcher2
        if (!isInstallShortcut) {
            final String AUTHORITY_NEW = "com.android.launcher2.settings";
            final Uri CONTENT_URI_NEW = Uri.parse("content://" + AUTHORITY_NEW + "/favorites?notify=true");
            c = cr.query(CONTENT_URI_NEW, PROJECTION, SELECTION, TITLES, null);
            if (c != null && c.getCount() > 0) {
                isInstallShortcut = true;
            }
            if (c != null) {
                c.close();
            }
        }
        return isInstallShortcut;
    }

    public static Intent getShortcutToDesktopIntent() {
        //创建桌面快捷方式
        Intent intent = new Intent(context, StartActivity.class);//这里一定是App的入口类
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // "duplicate" false asks the launcher not to add a second copy of an existing shortcut.
        shortcut.putExtra("duplicate", false);
        // 快捷方式的标题
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, app_Name);
        // 快捷方式的图标
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, app_Icon));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        return shortcut;
    }

    /**
     * Builds a list with a single operator whose fields are fixed literals.
     */
    public static List<OperatorBean> getOperatorsInit() {
        List<OperatorBean> operatorBeansInit = new ArrayList<OperatorBean>();

        OperatorBean operatorBean = new OperatorBean();
        operatorBean.id = "1111";
        operatorBean.name = "1111";
        operatorBean.password = "11111111";
        operatorBeansInit.add(operatorBean);

        return operatorBeansInit;
    }

    public static boolean userLogin(OperatorBean operatorBean) {
        boolean result = false;
        // Looks up operators by id and password; the first match becomes the logged-in operator.
        List<OperatorBean> operatorBeans = DB_operator.searchOperators(operatorBean.id, operatorBean.password);
        if (operatorBeans.size() > 0) {
            loginOperatorBean = operatorBeans.get(0);
            loginOperatorBean.isLogin = true;
            // The stored values are what getSaveLoginUser reads back on the next init. When
            // nothing matches, this method returns false and leaves loginOperatorBean unchanged.
            setValue("loginUserId", loginOperatorBean.id);
            setValue("loginUserName", loginOperatorBean.name);
            setValue("loginUserPassword", loginOperatorBean.password);
            result = true;
        }
        return result;
    }

    public static OperatorBean getSaveLoginUser() {
        OperatorBean operatorBean = new OperatorBean();
        operatorBean.id = getValue("loginUserId");
        operatorBean.name = getValue("loginUserName");
        operatorBean.password = getValue("loginUserPassword");
        operatorBean.isLogin = false;

        return operatorBean;
    }

    public static String getSn() {
        // Cached after the first call, so the telephony service is asked only once per process.
        if (phoneSn != null)
            return phoneSn;
        TelephonyManager telephonyManager = (TelephonyManager)(ApplicationSetting.context.getSystemService(Context.TELEPHONY_SERVICE));
        // Wraps the telephony device id between the fixed prefix "1*" and suffix "*0".
        phoneSn = "1*" + telephonyManager.getDeviceId() + "*0";
        return phoneSn;
    }

    //是否升级
    public static boolean isUpGrade() {
        // Also true on a first run, because an empty stored name differs from the installed one.
        return !getSaveVersionName().equals(getVersionName());
    }

    public static boolean isFirstRun() {
        return (getSaveVersionName().length() == 0);
    }

    public static String getVersionName() {
        String name = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // String.valueOf turns a null versionName into the text "null". On any failure the
            // error is logged and an empty string is returned.
            name = String.valueOf(packageInfo.versionName);
        } catch (Exception ex) {
            LogUtil.error("获取versionName error:" + ex.toString(), ex);
        }
        return name;
    }

    public static void SaveVersionName() {
        String versionName = getVersionName();
        ApplicationSetting.setValue("VersionName", versionName);
    }

    public static String getSaveVersionName() {

        return getValue("VersionName");
    }

    public static void setAutologin(boolean auto) {
        // The key is spelled "aotologin" here and in getAutoLogin; both must keep the same
        // spelling or the setting is lost.
        ApplicationSetting.setValue("aotologin", auto);
    }

    public static boolean getAutoLogin() {
        return getValueBoolean("aotologin");
    }

    //保存本机连接ibs服务器的ip
    public static boolean SaveHostIP(String[] strIP) {
        return SaveIbsHostIP(strIP);
    }

    public static String[] GetHostIP() {
        return getIbsHostIP();
    }

    public static String GetStrHostIP() {
        String[] strIP = getIbsHostIP();
        // getIbsHostIP always returns a non-null array, at least the four-part default, so the
        // string can be built from its first four entries.
        return strIP[0] + "." + strIP[1] + "." + strIP[2] + "." + strIP[3];
    }

    //保存本机连接ibs服务器的ip
    private static boolean SaveIbsHostIP(String[] strIP) {
        boolean result = true;
        try {
            // An array shorter than four elements throws ArrayIndexOutOfBoundsException; this and
            // any other failure is caught below and reported as false.
            String strHostIP = strIP[0] + "." + strIP[1] + "." + strIP[2] + "." + strIP[3];
            // Throws UnknownHostException for text that cannot be resolved, which sends control to
            // the catch and returns false.
            Inet4Address.getByName(strHostIP);
            Config config = Config.getInstance();
            // Only a changed address is saved and the client framework re-initialised; the result
            // of that init becomes the return value.
            if (!config.ip.equals(strHostIP)) {
                config.ip = strHostIP;
                config.Save();
                result = AndroidClientFrameWork.init(context, FileHelper.CurrentVersionDataRoot);
            } else {
                // With the same address, the ADB monitor is only brought in line with the config
                // flag, starting or stopping it when the two differ.
                if (Config.getInstance().bAdbwork != AdbService.getInstance().bAdbWork) {
                    AdbService.getInstance().bAdbWork = Config.getInstance().bAdbwork;
                    if (Config.getInstance().bAdbwork) {
                        AdbService.getInstance().StartMonitor();
                    } else {
                        AdbService.getInstance().StopMonitor();
                    }
                }
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    //获取本机连接ibs服务器的ip
    private static String[] getIbsHostIP() {
        String[] strIP;
        try {
            String strHostIP = Config.getInstance().ip;
            Inet4Address.getByName(strHostIP);
            // The dot is escaped because split takes a regex; an unescaped "." would match every
            // character.
            strIP = strHostIP.split("\\.");
        } catch (Exception ex) {
            // A config address that fails resolution is replaced by a fixed four-part default.
            strIP = new String[]{"192", "168", "1", "1"}; //默认
        }
        return strIP;
    }

    //取得是否忽略重复
    public static boolean getIgnoreDuplicate() {
        return getValueBoolean("IgnoreDuplicate");
    }

    //设置是否忽略重复
    public static void setIgnoreDuplicate(boolean bEnable) {
        setValue("IgnoreDuplicate", Boolean.toString(bEnable));
    }

    //取得是否接受未知药品
    public static boolean getAcceptUnknown() {
        return getValueBoolean("AcceptUnknown");
    }

    //设置是否接受未知药品
    public static void setAcceptUnknown(boolean bEnable) {
        setValue("AcceptUnknown", Boolean.toString(bEnable));
    }

    //取得是否连续扫描
    public static boolean getContinueScan() {
        return getValueBoolean("ContinueScan");
    }

    //设置是否连续扫描
    public static void setContinueScan(boolean bEnable) {
        setValue("ContinueScan", Boolean.toString(bEnable));
    }

    //取得条码扫描是否使用MuseIP
    public static boolean getScannerUseMuseIp() {
        boolean result = true;
        try {
            // Defaults to true when the setting was never stored; if reading throws, the default
            // true is kept.
            result = getValueBoolean("ScannerUseMuseIp", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    //设置条码扫描是否使用MuseIP
    public static void setScannerUseMuseIp(boolean bEnable) {
        setValue("ScannerUseMuseIp", Boolean.toString(bEnable));
    }

    //取得是否使用扫描枪进行扫描(默认使用摄像头)
    public static boolean getUseBarScanner() {
        return getValueBoolean("UseBarScanner");
    }

    //设置是否使用条码扫描(默认使用摄像头)
    public static void setUseBarScanner(boolean bEnable) {
        setValue("UseBarScanner", Boolean.toString(bEnable));
    }

    //设置连接条码扫描的ip
    public static boolean setScannerHostIP(String[] strIP) {
        boolean result = true;
        try {
            String strHostIP;
            // When Muse IP is off, the given parts are trimmed, joined, resolved and stored. When
            // it is on, the input is ignored and the ibs host is used.
            if (!ApplicationSetting.getScannerUseMuseIp()) {
                strHostIP = strIP[0].trim() + "." + strIP[1].trim() + "." + strIP[2].trim() + "." + strIP[3].trim();
                Inet4Address.getByName(strHostIP);
                ApplicationSetting.setValue("ScannerHostIP", strHostIP);
            } else {
                String[] strMuseIP = ApplicationSetting.getIbsHostIP();
                strHostIP = strMuseIP[0].trim() + "." + strMuseIP[1].trim() + "." + strMuseIP[2].trim() + "." + strMuseIP[3].trim();
            }
            // PackClient is released only when the host changed; an unchanged host leaves the
            // client as it is.
            if (!PackClient.hostname.equals(strHostIP)) {
                PackClient.hostname = strHostIP;
                PackClient.getInstance().Release();
            }

        } catch (Exception ex) {
            result = false;
        }

        return result;

    }

    //获取连接条码扫描的ip
    public static String[] getScannerHostIP() {
        String[] strIP;
        try {
            // getStrScannerHostIP always returns some address, but the parse is repeated here and
            // a failure falls back to the default array.
            String strHostIP = ApplicationSetting.getStrScannerHostIP();
            Inet4Address.getByName(strHostIP);
            strIP = strHostIP.split("\\.");
        } catch (Exception ex) {
            strIP = new String[]{"192", "168", "1", "1"};
        }
        return strIP;
    }

    public static String getStrScannerHostIP() {
        String strHostIP;
        try {
            strHostIP = ApplicationSetting.getValue("ScannerHostIP");
            // An empty stored value takes the fixed default without a lookup; a stored value that
            // fails resolution also falls back in the catch.
            if (strHostIP.equals("")) {
                strHostIP = "192.168.1.1";
            } else {
                Inet4Address.getByName(strHostIP);
            }
        } catch (Exception ex) {
            strHostIP = "192.168.1.1";
        }
        return strHostIP;
    }

    public static boolean setScannerPort(String strPort) {
        boolean result = true;
        try {
            // Non-numeric text throws NumberFormatException, which is caught, printed and reported
            // as false.
            int port = Integer.parseInt(strPort);
            if (port >= 1 && port <= 65535) {
                ApplicationSetting.setValue("ScannerPort", Integer.toString(port));
                // Storing the same port again only rewrites the setting; a new port releases
                // PackClient and restarts the scanner monitor on it, for example "7000" while
                // listening on 6606.
                if (PackClient.listenPort != port) {
                    PackClient.listenPort = port;
                    PackClient.getInstance().Release();
                    BarScannerAdbService.getInstance().StopMonitor();
                    BarScannerAdbService.getInstance().StartMonitor(context, Scanner_Device_Name, ApplicationSetting.getVersionName(), port);
                }
            } else {
                result = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    public static int getScannerPort() {
        // 6606 is returned for an empty, unparsable or out-of-range value; for example a stored
        // "70000" gives 6606.
        int port = 6606;
        try {
            String strPort = ApplicationSetting.getValue("ScannerPort");
            if (strPort.trim().equals(""))
                port = 6606;
            else {
                port = Integer.parseInt(strPort);
                if (port < 1 || port > 65535)
                    port = 6606;
            }
        } catch (Exception ex) {
            port = 6606;
        }
        return port;
    }

    public static void setScanDrug_Number(boolean bEnable) {
        ApplicationSetting.setValue("ScanDrug_Number", Boolean.toString(bEnable));
    }

    public static boolean getScanDrug_Number() {
        // Unlike the one-argument getter, an unset value reads as true here; only a stored
        // non-"true" value turns it off.
        return ApplicationSetting.getValueBoolean("ScanDrug_Number", true);
    }

    public static void setScanEan13(boolean bEnable) {
        ApplicationSetting.setValue("ScanEan13", Boolean.toString(bEnable));
    }

    public static boolean getScanEan13() {
        return ApplicationSetting.getValueBoolean("ScanEan13", true);
    }


    public static void setBarScannerContinueScan(boolean bEnable) {
        ApplicationSetting.setValue("BarScannerContinueScan", Boolean.toString(bEnable));
    }

    public static boolean getBarScannerContinueScan() {
        return getValueBoolean("BarScannerContinueScan");
    }

    public static void setTranSend(boolean bEnable) {
        ApplicationSetting.setValue("TranSend", Boolean.toString(bEnable));
    }

    public static boolean getTranSend() {
        return getValueBoolean("TranSend");
    }

    public static void setPlayChinese(boolean bEnable) {
        ApplicationSetting.setValue("PlayChinese", Boolean.toString(bEnable));
    }

    public static boolean getPlayChinese() {
        return getValueBoolean("PlayChinese", true);
    }

    public static void setPlayScanNumber(boolean bEnable) {
        ApplicationSetting.setValue("PlayScanNumber", Boolean.toString(bEnable));
    }

    public static boolean getPlayScanNumber() {
        return getValueBoolean("PlayScanNumber", true);
    }

    public static void setPlayVolume(int iValue) {
        ApplicationSetting.setValue("PlayVolume", Integer.toString(iValue));
    }

    public static int getPlayVolume() {
        String strValue = getValue("PlayVolume");
        // An unset volume reads as 5; a stored non-numeric value throws NumberFormatException from
        // parseInt.
        if (strValue.length() == 0)
            strValue = "5";
        return Integer.parseInt(strValue);
    }

    public static boolean setCompany(String company) {
        // The value is trimmed before saving; blank text is rejected without writing anything.
        String s = company.trim();
        if (s.length() == 0) {
            return false;
        } else {
            return ApplicationSetting.setValue("Company", s);
        }
    }

    public static String getCompany() {
        return ApplicationSetting.getValue("Company");
    }

    public static boolean setEmail(String email) {
        String s = email.trim();
        String[] emailsplit = s.split("@");
        if (emailsplit.length == 2 && emailsplit[0].trim().length() != 0 && emailsplit[1].trim().length() != 0 && emailsplit[1].indexOf(".") >= 1)
            return ApplicationSetting.setValue("Email", s);
        return false;
    }

    public static String getEmail() {
        return ApplicationSetting.getValue("Email");
    }

    public static int getReserveBillsCount() {
        // The stored count is clamped to 50..1000; an unset or unparsable value reads as 0 and
        // becomes 50.
        int count = ApplicationSetting.getValueInt("ReserveBillsCount");
        if (count < 50)
            count = 50;
        if (count > 1000)
            count = 1000;
        return count;
    }

    public static boolean setReserveBillsCount(int count) {
        return ApplicationSetting.setValue("ReserveBillsCount", count);
    }

    public static boolean saveBillsTypes(Map<String, BillsTypeBean> billsTypeBeansMap) {

        // DB_config reports errors as text; an empty string means success, the same convention
        // setValue uses.
        String err = DB_config.updateBillsTypes(billsTypeBeansMap);
        if (err.length() == 0)
            return true;
        return false;
    }

    public static Map<String, BillsTypeBean> getBillsTypes(String enterprise_type, String stock_type, String is_work) {
        return DB_config.searchBillsTypes(enterprise_type, stock_type, is_work);
    }

    public static void setRetailEnable(boolean enable) {
        // The setting key is a literal Chinese phrase, also used by getRetailEnable; both must
        // keep the same text.
        ApplicationSetting.setValue("是否启用零售企业功能", enable);
    }

    public static boolean getRetailEnable() {
        return ApplicationSetting.getValueBoolean("是否启用零售企业功能");
    }

    public static void setWholesaleEnable(boolean enable) {
        ApplicationSetting.setValue("是否启用批发企业功能", enable);
    }

    public static boolean getWholesaleEnable() {
        return ApplicationSetting.getValueBoolean("是否启用批发企业功能");
    }

    public static void setAdvertUrl(String url) {
        ApplicationSetting.setValue("main_advertUrl", url);
    }

    public static String getAdvertUrl() {
        return ApplicationSetting.getValue("main_advertUrl");
    }

    /**
     * The key "UpgradeVersinName" is spelled the same way in getUpgradeVersionName; changing one
     * alone would lose the value.
     */
    public static void setUpgradeVersionName(String name) {
        ApplicationSetting.setValue("UpgradeVersinName", name);
    }

    public static void setValidTime(String validTime) {
        ApplicationSetting.setValue("ValidTime", validTime);
    }

    public static String getValidTime() {
        return ApplicationSetting.getValue("ValidTime");
    }

    public static String getUpgradeVersionName() {
        return ApplicationSetting.getValue("UpgradeVersinName");
    }

    public static void setUpgradeApkUrl(String url) {
        ApplicationSetting.setValue("UpgradeApkUrl", url);
    }

    public static String getUpgradeApkUrl() {
        return ApplicationSetting.getValue("UpgradeApkUrl");
    }

    public static void setAdvertImageName(String name) {
        ApplicationSetting.setValue("AdvertImageName", name);
    }

    public static String getAdvertImageName() {
        return ApplicationSetting.getValue("AdvertImageName");
    }

    public static String getScanButtonPosition() {
        return ApplicationSetting.getValue("ScanButtonPosition");
    }

    public static void setScanButtonPosition(String Position) {
        ApplicationSetting.setValue("ScanButtonPosition", Position);
    }

    public static void setClosePreview(boolean enable) {
        ApplicationSetting.setValue("是否关闭扫描预览", enable);
    }

    public static boolean getClosePreview() {
        return ApplicationSetting.getValueBoolean("是否关闭扫描预览");
    }

    public static void setFontScaleIndex(int ScaleIndex) {
        // The index is stored as its decimal text under a Chinese key and read back by
        // getFontScaleIndex.
        ApplicationSetting.setValue("字体显示比例", ScaleIndex);
    }

    public static int getFontScaleIndex() {
        String strValue = ApplicationSetting.getValue("字体显示比例");
        int result;
        try {
            // If the stored value does not parse, the current ScaleIndex is saved under the key so
            // the next read parses, and is returned.
            result = Integer.parseInt(strValue);
        } catch (Exception ex) {
            ApplicationSetting.setFontScaleIndex(ApplicationSetting.ScaleIndex);
            result = ApplicationSetting.ScaleIndex;
            LogUtil.error("getValueInt paramName=字体显示比例 strValue=" + strValue, ex);
        }
        return result;
    }

    public static float getFontScale() {
        try {
            // A null ScaleList or an index outside 0..4 falls back to 1.0 in the catch.
            return Float.parseFloat(ScaleList.get(ScaleIndex).id);
        } catch (Exception ex) {
            return 1.0f;
        }
    }

    public static void setScanFullView(boolean enable) {
        ApplicationSetting.setValue("ScanFullView", enable);
    }

    public static boolean getScanFullView() {
        return ApplicationSetting.getValueBoolean("ScanFullView", false);
    }

    public static void setPreviewHeight(int previewHeight) {
        ApplicationSetting.setValue("预览窗口高度", previewHeight);
    }

    public static int getPreviewHeight() {
        // Reads 0 when the height was never stored or does not parse.
        return ApplicationSetting.getValueInt("预览窗口高度");
    }

    //保存系统参数信息
    public static boolean setValue(String paramName, boolean paramValue) {
        return setValue(paramName, Boolean.toString(paramValue));
    }

    //保存系统参数信息
    public static boolean setValue(String paramName, int paramValue) {
        return setValue(paramName, Integer.toString(paramValue));
    }

    //保存系统参数信息
    public static boolean setValue(String paramName, String paramValue) {
        // A null name is rejected before reaching the database.
        if (paramName == null) {
            return false;
        }
        String result = DB_config.setParameter(paramName, paramValue);
        // DB_config returns error text, so an empty result means the write succeeded.
        if (result.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    //获得系统参数信息
    public static int getValueInt(String paramName) {
        int result = 0;
        String strValue = getValue(paramName);
        try {
            // Any parse failure, including an empty value, is logged and reads as 0, so callers
            // cannot tell 0 from a missing setting.
            result = Integer.parseInt(strValue);
        } catch (Exception ex) {
            LogUtil.error("getValueInt paramName=" + paramName + " strValue=" + strValue, ex);
            result = 0;
        }
        return result;
    }

    //获得系统参数信息
    public static int getValueInt(String paramName, int iDefault) {
        int result = 0;
        String strValue = getValue(paramName);
        try {
            result = Integer.parseInt(strValue);
        } catch (Exception ex) {
            LogUtil.error("getValueInt paramName=" + paramName + " strValue=" + strValue, ex);
            result = iDefault;
        }
        return result;
    }

    //获得系统参数信息
    public static Boolean getValueBoolean(String paramName) {
        String strValue = getValue(paramName);
        Boolean result = false;
        try {
            // Boolean.parseBoolean does not throw; it returns true only for "true" in any letter
            // case, so empty or unset values read as false.
            result = Boolean.parseBoolean(strValue);
        } catch (Exception ex) {
            LogUtil.error("getValueBoolean paramName=" + paramName + " strValue=" + strValue, ex);
            result = false;
        }
        return result;
    }

    //获得系统参数信息
    public static Boolean getValueBoolean(String paramName, boolean bDefault) {
        String strValue = getValue(paramName);
        // The default applies only when the stored text is empty; any non-empty text other than
        // "true" gives false.
        Boolean result = bDefault;
        try {
            if (strValue.length() != 0)
                result = Boolean.parseBoolean(strValue);
        } catch (Exception ex) {
            LogUtil.error("getValueBoolean paramName=" + paramName + " strValue=" + strValue, ex);
        }
        return result;
    }

    //获得系统参数信息
    public static String getValue(String paramName) {
        return DB_config.getParameter(paramName);
    }

    public static Map<String, BillsTypeBean> getBillsTypeInit() {
        // LinkedHashMap keeps insertion order, so retail types come before wholesale ones wherever
        // the map is walked; a repeated key would overwrite the earlier entry.
        Map<String, BillsTypeBean> billsTypeBeansMapInit = new LinkedHashMap<String, BillsTypeBean>();

        /* 零售业务 */
        // 采购入库
        BillsTypeBean billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "采购入库";
        // Retail types are keyed by numeric code strings and wholesale types by English names; the
        // key is also copied into name.
        billsTypeBean.name = "102";
        billsTypeBean.stock_type = "入库";
        billsTypeBean.enterprise_type = "零售";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 机构退货入库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "机构退货入库";
        billsTypeBean.name = "103";
        billsTypeBean.stock_type = "入库";
        billsTypeBean.enterprise_type = "零售";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 个人退货入库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "个人退货入库";
        billsTypeBean.name = "1103";
        billsTypeBean.stock_type = "入库";
        billsTypeBean.enterprise_type = "零售";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 零售出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "零售出库";
        billsTypeBean.name = "321";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "零售";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 退货出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "退货出库";
        billsTypeBean.name = "202";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "零售";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 抽检出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "抽检出库";
        billsTypeBean.name = "206";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "零售";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 供应出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "供应出库";
        billsTypeBean.name = "209";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "零售";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 销毁出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "销毁出库";
        billsTypeBean.name = "205";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "零售";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 疫苗接种
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "疫苗接种";
        billsTypeBean.name = "322";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "零售";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 领药出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "领药出库";
        billsTypeBean.name = "323";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "零售";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);

        /* 批发业务 */
        // 采购入库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "采购入库";
        billsTypeBean.name = "PurchaseWareHouseIn";
        billsTypeBean.stock_type = "入库";
        billsTypeBean.enterprise_type = "批发";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 退货入库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "退货入库";
        billsTypeBean.name = "ReturnWareHouseIn";
        billsTypeBean.stock_type = "入库";
        billsTypeBean.enterprise_type = "批发";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 生产入库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "生产入库";
        billsTypeBean.name = "ProduceWareHouseIn";
        billsTypeBean.stock_type = "入库";
        billsTypeBean.enterprise_type = "批发";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 调拨入库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "调拨入库";
        billsTypeBean.name = "AllocateWareHouseIn";
        billsTypeBean.stock_type = "入库";
        billsTypeBean.enterprise_type = "批发";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 销售出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "销售出库";
        billsTypeBean.name = "SalesWareHouseOut";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "批发";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 退货出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "退货出库";
        billsTypeBean.name = "ReturnWareHouseOut";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "批发";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 调拨出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "调拨出库";
        billsTypeBean.name = "AllocateWareHouseOut";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "批发";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 返工出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "返工出库";
        billsTypeBean.name = "ReworkWareHouseOut";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "批发";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 直调出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "直调出库";
        billsTypeBean.name = "DirectAllocateWareHouseOut";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "批发";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 生产出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "生产出库";
        billsTypeBean.name = "ProduceWareHouseOut";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "批发";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 抽检出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "抽检出库";
        billsTypeBean.name = "CheckWareHouseOut";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "批发";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);
        // 销毁出库
        billsTypeBean = new BillsTypeBean();
        billsTypeBean.display_name = "销毁出库";
        billsTypeBean.name = "DestoryWareHouseOut";
        billsTypeBean.stock_type = "出库";
        billsTypeBean.enterprise_type = "批发";
        billsTypeBeansMapInit.put(billsTypeBean.name, billsTypeBean);

        // Writes only false flags, for the business types this app variant lacks; an enabled
        // type's stored flag is left as it was.
        if (!ApplicationSetting.Function_Retail) {
            setRetailEnable(false);
        }

        if (!ApplicationSetting.Function_WholeSale) {
            setWholesaleEnable(false);
        }

        return billsTypeBeansMapInit;
    }

    private static void set_return_reason_list() {
        // Rebuilt on each call with string ids; list order is the order the reasons appear in.
        return_reason_list = new ArrayList<>();

        JsonBean jsonBean = new JsonBean();
        jsonBean.id = "1";
        jsonBean.name = "破损";
        return_reason_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "2";
        jsonBean.name = "召回";
        return_reason_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "3";
        jsonBean.name = "滞销";
        return_reason_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "4";
        jsonBean.name = "过期失效";
        return_reason_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "5";
        jsonBean.name = "近效期";
        return_reason_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "6";
        jsonBean.name = "其他";
        return_reason_list.add(jsonBean);
    }

    private static void set_credentials_select_list() {

        // Rebuilt on each call; entries keep insertion order, and the last one uses id "9".
        credentials_select_list = new ArrayList<>();
        JsonBean jsonBean = new JsonBean();
        jsonBean.id = "1";
        jsonBean.name = "身份证";
        credentials_select_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "2";
        jsonBean.name = "护照";
        credentials_select_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "3";
        jsonBean.name = "军官证";
        credentials_select_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "4";
        jsonBean.name = "医保卡";
        credentials_select_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "5";
        jsonBean.name = "接种卡";
        credentials_select_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "6";
        jsonBean.name = "学生证";
        credentials_select_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "9";
        jsonBean.name = "其它";
        credentials_select_list.add(jsonBean);
    }

    private static void set_destroy_reason_list() {
        destroy_reason_list = new ArrayList<>();

        JsonBean jsonBean = new JsonBean();
        jsonBean.id = "1";
        jsonBean.name = "破损";
        destroy_reason_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "2";
        jsonBean.name = "霉变";
        destroy_reason_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "3";
        jsonBean.name = "过期失效";
        destroy_reason_list.add(jsonBean);
        jsonBean = new JsonBean();
        jsonBean.id = "4";
        jsonBean.name = "其他";
        destroy_reason_list.add(jsonBean);
    }

    public static Bitmap saveBitmap(Bitmap bm, String fileName, int saveSize) {

        Bitmap result = bm;
        // The name is appended directly to the temporary photo path, so it must carry any
        // separator that is needed.
        String filename = FileHelper.tmp_photo_path+fileName;

        System.out.println(filename);
        String suffix = "";
        if ((filename != null) && (!"".equals(filename))) {
            // The suffix is the text after the last dot; a name without a dot yields the whole
            // name and so is written as PNG.
            suffix = filename.substring(filename.lastIndexOf(".") + 1);
            System.out.println(suffix);
        }

        FileOutputStream fos = null;
        File file = null;
        try {
            file = new File(filename);
            File parentFile = file.getParentFile();
            // Missing parent directories are created, and an existing file is deleted so the new
            // image replaces it.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (file.exists()) {
                file.delete();
                file = new File(filename);
            }

            fos = new FileOutputStream(file);

            if (fos != null) {
                // JPEG is chosen for "jpg" or "jpeg" in any case; PNG is lossless and ignores the
                // quality value.
                if ("jpg".equals(suffix.toLowerCase())||"jpeg".equals(suffix.toLowerCase())) {
                    result.compress(Bitmap.CompressFormat.JPEG, saveSize, fos);
                } else {
                    result.compress(Bitmap.CompressFormat.PNG, saveSize, fos);
                }
                fos.flush();
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // On failure the method returns null; on success it returns the same bitmap that was
            // passed in.
            result = null;
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        } finally {

            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            System.gc();
        }
        return result;
    }

    /**
     * Drawable转换成File
     * @param drawable drawable对象
     * @param fileName 文件名（保存在临时图片目录下）
     * @return 是否保存成功
     */
    public static boolean drawableTofile(Drawable drawable, String fileName) {
        boolean result = false;
        String filename = FileHelper.tmp_photo_path+fileName;
        System.out.println(filename);
        String suffix = "";
        if ((filename != null) && (!"".equals(filename))) {
            suffix = filename.substring(filename.lastIndexOf(".") + 1);
            System.out.println(suffix);
        }
        File file = new File(filename);
        // The cast needs a BitmapDrawable; any other Drawable type throws ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The image is compressed into memory at quality 100 and then written in one call.
        if ("jpg".equals(suffix.toLowerCase())||"jpeg".equals(suffix.toLowerCase())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        } else {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        }
        byte[] bitmapdata = bos.toByteArray();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            // true is set only after the bytes were written without an exception; otherwise false
            // is returned.
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 手机号码
     * @return 本机号码
     */
    public static String getNativePhoneNumber(Context context2) {
        String NativePhone = null;
        TelephonyManager telephonyManager=(TelephonyManager)(context2.getSystemService(Context.TELEPHONY_SERVICE));
        // Android's getLine1Number can return null or an empty string when the SIM does not store
        // the number.
        NativePhone=telephonyManager.getLine1Number();
        return NativePhone;
    }

    /**
     * 使用系统默认浏览器访问指定url
     */
    public static void openWeb(Context context2, String AccessPath) {
        Intent intent= new Intent();
        // ACTION_VIEW with the parsed URI lets the system pick a browser; if no app handles it,
        // startActivity throws ActivityNotFoundException.
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(AccessPath);
        intent.setData(content_url);
        context2.startActivity(intent);
    }

}
