/*
 * Tests the stock screen reached by signing in through BillSteps, which also builds bills, finds
 * type rows and clicks on the stock screen. The tests cover the bill-type list adapter in a
 * MyListView, and making a bill with codes, then finding and deleting it. They also cover per-type
 * and whole-list selection for delete, the read-only history mode and the advert page address. The
 * last ones cover an upload refused for lack of registration, the menu's screens, and the camera
 * scan dialog filling the search key.
 */
package com.mimetra.drugcodemanager.activity;

import android.view.View;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.CameraHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.adapter.BillsTypeListAdapter;
import com.mimetra.drugcodemanager.database.DB_bills;
import com.mimetra.drugcodemanager.dialog.CameraScanDialog;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.MyListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.IbsServer;

import static com.mimetra.drugcodemanager.activity.BillSteps.billRows;
import static com.mimetra.drugcodemanager.activity.BillSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StockActivityTest {
    /**
     * JUnit makes a new test-class instance for each test method, so each test has its own
     * BillSteps.
     */
    private final BillSteps steps = new BillSteps();

    @Test
    public void aBillListGivenAFilledAdapterShowsItsRowsAndPassesTapsOn() {
        StockActivity stock = steps.signIn();
        // The adapter is filled with the bill types from settings; its click callback does
        // nothing.
        BillsTypeListAdapter adaptor = new BillsTypeListAdapter(stock, false, false, v -> { });
        adaptor.setBillsTypeBeanMap(ApplicationSetting.getBillsTypeInit(), false, false);
        MyListView list = new MyListView(stock);
        list.setAdapter(adaptor);
        // MyListView lays out its own children with a divider between rows, so n rows give 2n - 1
        // children; with 3 rows, child 2 is the second row, position 1.
        assertEquals(adaptor.getCount() * 2 - 1, list.getChildCount());

        int[] tapped = {-1};
        list.setOnItemClickListener((parent, view, position, id) -> tapped[0] = position);
        list.getChildAt(2).performClick();
        assertEquals(1, tapped[0]);
    }

    @Test
    public void aNewUserMakesABillFindsItAndDeletesIt() {
        StockActivity stock = steps.signIn();
        BillSteps.fillCorporations("示例医药有限公司", "C001", "东方药业", "C002");

        // newBill opens a bill of the purchase-in type, whose title adds the retail suffix.
        BillActivity bill = steps.newBill("采购入库");
        assertEquals("采购入库-零售", text(bill, R.id.title_textview));
        steps.typeBillNumber("RK001");
        assertEquals("RK001", text(bill, R.id.bills_number_edittext));
        steps.pickCompany("示例");
        assertEquals("示例医药有限公司", text(bill, R.id.company_name_textview));
        // The picked company's id C001 is saved on the bill in the store, not only shown.
        assertEquals("C001", DB_bills.searchBillsBeanById(BillActivity.billsBean.bills_id, false).company_id);

        // Three different 20-digit codes are added. Repeating the first asks whether to delete it,
        // which is cancelled, and a 13-digit code is refused for its length, so the total stays 3.
        steps.typeCode("81000011234567890001");
        steps.typeCode("81000011234567890002");
        steps.typeCode("81000021234567890003");
        steps.typeCode("81000011234567890001");
        assertEquals("本单据已经存在本监管码\r\n81000011234567890001\r\n是否删除?", AppHost.promptText());
        BillSteps.cancel();
        steps.typeCode("8100001123456");
        assertEquals("监管码\r\n8100001123456\r\n长度错误,请重新输入", AppHost.promptText());
        assertEquals("共计 3 个药监码", text(bill, R.id.txt_totalnumber));

        // Back on the stock screen, the purchase row counts one bill, showing its number, company
        // and three codes.
        stock = steps.backToStock();
        View row = steps.typeRow("采购入库");
        assertEquals("1", text(row, R.id.bills_count_textview));
        View billRow = billRows(row).getChildAt(0);
        assertEquals("RK001", text(billRow, R.id.bills_number_textview));
        assertEquals("示例医药有限公司", text(billRow, R.id.company_name_textview));
        assertEquals("3", text(billRow, R.id.code_count_textview));

        ((EditText) stock.findViewById(R.id.search_key_edittext)).setText("示例医药");
        // Searching by company name turns the button into cancel. A second click clears the search
        // before searching a name that matches no bill, which gives a count of 0.
        steps.clickStock(R.id.search_bills_button);
        assertEquals("取消", text(stock, R.id.search_bills_button));
        assertEquals("1", text(steps.typeRow("采购入库"), R.id.bills_count_textview));
        steps.clickStock(R.id.search_bills_button);
        ((EditText) stock.findViewById(R.id.search_key_edittext)).setText("东方");
        steps.clickStock(R.id.search_bills_button);
        assertEquals("0", text(steps.typeRow("采购入库"), R.id.bills_count_textview));

        // Upload mode starts with the one bill selected. Deleting asks for confirmation and then
        // leaves no bill, and work mode shows the type empty as well.
        steps.clickStock(R.id.stock_upload_mode_layout);
        assertEquals("1", text(stock, R.id.retail_bills_select_count_textview));
        steps.clickStock(R.id.delete_bills_button);
        BillSteps.confirm();
        assertEquals("删除单据成功", AppHost.promptText());
        assertEquals("没有需要维护的单据", text(stock, R.id.retail_no_bill_textview));
        steps.clickStock(R.id.stock_work_mode_layout);
        assertEquals("0", text(steps.typeRow("采购入库"), R.id.bills_count_textview));
    }

    @Test
    public void billsAreSelectedOneByOnePerTypeOrAllAndTheSelectedAreDeleted() {
        StockActivity stock = steps.signIn();
        // Two purchase bills of type 102 and one retail-out bill of type 321, each with one code.
        BillSteps.saveBill("102", "RK001", "81000011234567890001");
        BillSteps.saveBill("102", "RK002", "81000011234567890002");
        BillSteps.saveBill("321", "CK001", "81000021234567890003");
        // Upload mode selects all three at first. The total box clears them, after which delete
        // and upload only prompt.
        steps.clickStock(R.id.stock_upload_mode_layout);
        assertEquals("3", text(stock, R.id.retail_bills_select_count_textview));

        steps.clickStock(R.id.retail_bills_total_checkbox);
        assertEquals("0", text(stock, R.id.retail_bills_select_count_textview));
        steps.clickStock(R.id.delete_bills_button);
        assertEquals("请选择需要删除的单据", AppHost.promptText());
        steps.clickStock(R.id.upload_bills_button);
        assertEquals("请选择需要上传的单据", AppHost.promptText());

        View purchases = steps.typeRow("采购入库");
        // The group box selects both purchase bills. Unticking the second child drops the count to
        // 1 and unticks the group.
        purchases.findViewById(R.id.groupCheckBox).performClick();
        assertEquals("2", text(stock, R.id.retail_bills_select_count_textview));
        billRows(purchases).getChildAt(1).findViewById(R.id.childCheckBox).performClick();
        assertEquals("1", text(stock, R.id.retail_bills_select_count_textview));
        assertFalse(((CheckBox) purchases.findViewById(R.id.groupCheckBox)).isChecked());

        // Only RK001 is deleted: two bills remain, RK002 is now first under purchases, and the
        // retail-out bill is untouched.
        steps.clickStock(R.id.delete_bills_button);
        BillSteps.confirm();
        assertEquals("删除单据成功", AppHost.promptText());
        assertEquals("2", text(stock, R.id.retail_bills_total_count_textview));
        assertEquals("RK002", text(billRows(steps.typeRow("采购入库")).getChildAt(0), R.id.bills_number_textview));
        assertEquals("1", text(steps.typeRow("零售出库"), R.id.bills_count_textview));
    }

    @Test
    public void backupModeListsTheHistoryBillsWhichOpenReadOnly() {
        StockActivity stock = steps.signIn();
        // After batchInsertBillsAndCode on the quoted id, the bill no longer counts in work mode;
        // backup mode below lists it.
        String id = BillSteps.saveBill("102", "RK009", "81000011234567890001");
        DB_bills.batchInsertBillsAndCode("'" + id + "'", 10);
        assertEquals("0", text(steps.typeRow("采购入库"), R.id.bills_count_textview));

        // Backup mode hides the new-bill button. The opened bill shows the history notice and no
        // scan area, and its number and company buttons start nothing.
        steps.clickStock(R.id.stock_backup_mode_layout);
        View row = steps.typeRow("采购入库");
        assertEquals(View.GONE, row.findViewById(R.id.new_bill_button).getVisibility());
        billRows(row).getChildAt(0).performClick();
        BillActivity bill = steps.openBill();
        assertEquals(View.VISIBLE, bill.findViewById(R.id.history_prompt_textview).getVisibility());
        assertEquals(View.GONE, bill.findViewById(R.id.layout_scan_start).getVisibility());
        assertEquals("RK009", text(bill, R.id.bills_number_edittext));
        bill.findViewById(R.id.bills_number_button).performClick();
        bill.findViewById(R.id.company_select_button).performClick();
        assertNull(AppHost.nextStarted(bill));

        steps.backToStock();
        // After leaving, the history copy still has its number, found with the history flag set.
        assertEquals("RK009", DB_bills.searchBillsBeanById(id, true).bills_number);
    }

    @Test
    public void theAdvertPageIsLoadedFromTheAdvertAddressWithTheAppId() {
        StockActivity stock = steps.signIn();
        // A camera phone: init puts device type 1 into the app id yda01.
        assertEquals(AppHost.http.getBaseUrl() + "/GetImageAds.aspx?ApplicationID=yda11",
                shadowOf((WebView) stock.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void uploadWithoutRegistrationShowsTheServersRefusal() throws Exception {
        StockActivity stock = steps.signIn();
        // Old files in the IBS upload folder are deleted, so the empty-folder check below counts
        // only this test's output.
        File folder = new File(AppHost.ibs.getRoot(), "retail/upload");
        for (File old : folder.listFiles()) {
            old.delete();
        }
        String id = BillSteps.saveBill("102", "RK001", "81000011234567890001");
        BillSteps.saveBill("102", "RK002", "81000011234567890002");
        steps.clickStock(R.id.stock_upload_mode_layout);
        steps.clickStock(R.id.retail_bills_total_checkbox);
        // Only RK001 is selected after the total box cleared both.
        billRows(steps.typeRow("采购入库")).getChildAt(0).findViewById(R.id.childCheckBox).performClick();
        assertEquals("1", text(stock, R.id.retail_bills_select_count_textview));

        steps.clickStock(R.id.upload_bills_button);
        assertEquals("确定要上传选定的单据吗？", AppHost.promptText());
        BillSteps.confirm();
        // The check finds no registration and the server refuses one: the code is asked for.
        assertEquals(IbsServer.REFUSED, AppHost.enterRegisterCode("ABCD-EFGH-IJKL-MNPQ"));
        // Nothing reaches the upload folder, and the bill stays in the work store under its
        // number.
        assertEquals(0, folder.list().length);
        assertEquals("RK001", DB_bills.searchBillsBeanById(id, false).bills_number);
    }

    @Test
    public void theMenuOpensTheOtherScreens() {
        StockActivity stock = steps.signIn();
        // Menu items and the screens they open pair by index.
        int[] items = {R.id.drugcode_query_item_layout, R.id.setting_item_layout, R.id.about_item_layout, R.id.download_item_layout};
        Class<?>[] screens = {DrugcodeQueryActivity.class, SetActivity.class, AboutActivity.class, DownloadActivity.class};
        for (int i = 0; i < items.length; i++) {
            // The menu popup is opened again for each item, and the newest popup is the one read.
            stock.findViewById(R.id.set_all_button).performClick();
            View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // The camera phone has no bar-scanner entry.
            assertEquals(View.GONE, menu.findViewById(R.id.barscanner_item_layout).getVisibility());
            menu.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), AppHost.nextStarted(stock).getComponent().getClassName());
        }
    }

    @Test
    public void theCameraScanDialogFillsTheSearchWithTheCodeItReads() throws Exception {
        // The camera host is prepared before sign-in and before any scan.
        CameraHost.setUp();
        StockActivity stock = steps.signIn();
        BillSteps.saveBill("102", "RK001", "81000011234567890001");
        BillSteps.saveBill("102", "RK002", "81000011234567890002");

        stock.findViewById(R.id.scan_button).performClick();
        // The scan button starts the dialog as an activity, launched here from the captured
        // intent.
        CameraScanDialog dialog = AppHost.launch(AppHost.nextStarted(stock));
        CameraHost.showPreview(dialog);
        // A CODE_128 frame reading RK002 closes the dialog and puts its text in the search key.
        // Searching then lists only RK002 under purchases.
        CameraHost.deliverFrame(BarcodeFormat.CODE_128, "RK002");
        assertTrue(dialog.isFinishing());
        assertEquals("RK002", text(stock, R.id.search_key_edittext));
        steps.clickStock(R.id.search_bills_button);
        View row = steps.typeRow("采购入库");
        assertEquals("1", text(row, R.id.bills_count_textview));
        assertEquals("RK002", text(billRows(row).getChildAt(0), R.id.bills_number_textview));
    }
}
