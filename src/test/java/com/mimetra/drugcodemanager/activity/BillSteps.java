package com.mimetra.drugcodemanager.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.bean.BillsBean;
import com.mimetra.drugcodemanager.bean.CodeBean;
import com.mimetra.drugcodemanager.bean.CorporationBean;
import com.mimetra.drugcodemanager.database.DB_bills;
import com.mimetra.drugcodemanager.database.DB_corporations;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.BillUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the bill screens, step by step, through the app's own screens. */
class BillSteps {
    ActivityController<StockActivity> stock;
    ActivityController<BillActivity> bill;

    /** Starts the app, signs in as operator 1111 and opens the stock list it leads to. */
    StockActivity signIn() {
        // The screens' AsyncTasks run their background part at once; their results still wait
        // for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The camera view's beep: the host plays any sound as a short clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        AppHost.startApp();
        ApplicationSetting.setCompany("示例药房");
        ApplicationSetting.setEmail("stock@pharmacy.test");
        LoginActivity login = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.username_et)).setText("1111");
        ((EditText) login.findViewById(R.id.password_et)).setText("11111111");
        login.findViewById(R.id.singup_button).performClick();
        stock = Robolectric.buildActivity(StockActivity.class, AppHost.nextStarted(login)).setup();
        idle();
        return stock.get();
    }

    static void fillCorporations(String... nameAndId) {
        ArrayList<CorporationBean> beans = new ArrayList<>();
        for (int i = 0; i < nameAndId.length; i += 2) {
            CorporationBean bean = new CorporationBean();
            bean.corp_name = nameAndId[i];
            bean.corp_id = nameAndId[i + 1];
            bean.short_code = "";
            beans.add(bean);
        }
        DB_corporations.insertCorporations(beans);
    }

    /** The row of a bill type in the retail list. */
    View typeRow(String displayName) {
        ViewGroup list = stock.get().findViewById(R.id.retail_bills_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView type = list.getChildAt(i).findViewById(R.id.bills_type_textview);
            if (type != null && type.getText().toString().equals(displayName)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The bill rows under a type row. */
    static ViewGroup billRows(View typeRow) {
        return typeRow.findViewById(R.id.list_layout);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Taps 新建单据 of a type and opens the bill screen it starts; the stock list goes to the back. */
    BillActivity newBill(String displayName) {
        typeRow(displayName).findViewById(R.id.new_bill_button).performClick();
        return openBill();
    }

    BillActivity openBill() {
        Intent intent = AppHost.nextStarted(stock.get());
        stock.pause().stop();
        bill = Robolectric.buildActivity(BillActivity.class, intent).setup();
        idle();
        return bill.get();
    }

    /** Leaves the bill with its back button and brings the stock list to the front again. */
    StockActivity backToStock() {
        bill.get().findViewById(R.id.back_button).performClick();
        bill.pause().stop().destroy();
        stock.restart().resume();
        idle();
        return stock.get();
    }

    /** Types a bill number in the input screen that the number button opens. */
    void typeBillNumber(String number) {
        BillActivity activity = bill.get();
        activity.findViewById(R.id.bills_number_button).performClick();
        Activity input = AppHost.launch(AppHost.nextStarted(activity));
        ((EditText) input.findViewById(R.id.txt_input_code)).setText(number);
        input.findViewById(R.id.input_btn_ok).performClick();
        idle();
    }

    /** Types a drug code in the input dialog that 手工输入 opens. */
    void typeCode(String code) {
        bill.get().findViewById(R.id.drug_number_button).performClick();
        input(code);
    }

    /** Types into the open input dialog and confirms it. */
    static void input(String text) {
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.txt_input_code)).setText(text);
        dialog.findViewById(R.id.input_btn_ok).performClick();
        idle();
    }

    /** Picks an entry of the open choice dialog. */
    static void pick(int position) {
        ListView list = latestDialog().findViewById(R.id.radiolistview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** A saved bill of the type with one code, as a finished bill screen leaves it; returns its id. */
    static String saveBill(String businessId, String number, String code) {
        BillsBean bean = new BillsBean(businessId);
        bean.bills_id = BillUtil.getUUID();
        bean.bills_number = number;
        DB_bills.insertBills(bean);
        CodeBean codeBean = new CodeBean();
        codeBean.bills_id = bean.bills_id;
        codeBean.drug_number = code;
        DB_bills.insertDrugCodes(codeBean);
        return bean.bills_id;
    }

    /** Lets the main looper run until the condition holds (the bill screen's list thread posts late). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Picks the first counterparty that the search screen finds for the key. */
    void pickCompany(String key) {
        BillActivity activity = bill.get();
        activity.findViewById(R.id.company_select_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        SearchCompanyActivity search = AppHost.launch(started.intent);
        ((EditText) search.findViewById(R.id.searchKey_edit)).setText(key);
        search.findViewById(R.id.search_button).performClick();
        idle();
        ListView list = search.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(activity).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idle();
    }

    /** Runs a mode tab, a search or another click that reloads the stock list. */
    void clickStock(int id) {
        stock.get().findViewById(id).performClick();
        idle();
    }

    static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        latestDialog().findViewById(R.id.confirm_button).performClick();
        idle();
    }

    static void cancel() {
        latestDialog().findViewById(R.id.close_button).performClick();
        idle();
    }

    /** Runs what the main looper has due, including the next layout pass. */
    static void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }
}
