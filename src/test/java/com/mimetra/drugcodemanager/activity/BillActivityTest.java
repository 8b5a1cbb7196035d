/*
 * Robolectric tests of the bill screen, where drug codes are typed or scanned into a bill kept in
 * DB_bills. BillSteps signs in before each test and drives the screen. newBill opens a bill of a
 * given type, typeBillNumber and typeCode fill its fields, and pick, input and confirm answer its
 * dialogs. Most checks read the bill back from the database by BillActivity.billsBean's id, so
 * they test what was stored as well as what is shown. Other tests cover names filled from the
 * dictionary, the spoken count's limit, camera frames fed through CameraHost, the scan view's
 * keep-screen-on and the list thread's end.
 */
package com.mimetra.drugcodemanager.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.CameraHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.bean.BillsBean;
import com.mimetra.drugcodemanager.bean.CodeBean;
import com.mimetra.drugcodemanager.bean.ProductCodeCountBean;
import com.mimetra.drugcodemanager.database.DB_bills;
import com.mimetra.drugcodemanager.utils.BillUtil;
import com.mimetra.drugcodemanager.utils.SoundUtil;
import com.mimetra.gicomscanview.ScanView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import static com.mimetra.drugcodemanager.activity.BillSteps.input;
import static com.mimetra.drugcodemanager.activity.BillSteps.pick;
import static com.mimetra.drugcodemanager.activity.BillSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillActivityTest {
    /**
     * The two AMOXICILLIN codes are listed as one product in the product tab; GRANULES is a second
     * product.
     */
    private static final String AMOXICILLIN_1 = "81000011234567890001";
    private static final String AMOXICILLIN_2 = "81000011234567890002";
    private static final String GRANULES = "81000021234567890003";
    private final BillSteps steps = new BillSteps();

    @Before
    public void setUp() {
        steps.signIn();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Null once the current bill has been deleted or dropped for having no codes.
     */
    private static BillsBean saved() {
        return DB_bills.searchBillsBeanById(BillActivity.billsBean.bills_id, false);
    }

    @Test
    public void codesStoredWithoutNameOrMakerOpenWithTheirBillNamedFromTheDictionary() {
        // The bill and its codes go straight into the database with no name or maker, so the
        // values read back can only come from the dictionary.
        BillsBean bean = new BillsBean("102");
        bean.bills_id = BillUtil.getUUID();
        bean.bills_number = "RK001";
        DB_bills.insertBills(bean);
        for (String code : new String[]{GRANULES, AMOXICILLIN_1}) {
            CodeBean codeBean = new CodeBean();
            codeBean.bills_id = bean.bills_id;
            codeBean.drug_number = code;
            codeBean.drug_name = null;
            codeBean.manufacturing_enterprise = null;
            DB_bills.insertDrugCodes(codeBean);
        }
        Map<String, CodeBean> codes = DB_bills.searchBillsBeanById(bean.bills_id, false).codeBeanMap;
        // Keys come back in insertion order, GRANULES before AMOXICILLIN_1.
        assertEquals(Arrays.asList(GRANULES, AMOXICILLIN_1), new ArrayList<>(codes.keySet()));
        assertEquals("示例制药有限公司", codes.get(AMOXICILLIN_1).manufacturing_enterprise);
    }

    @Test
    public void theSpokenCodeCountGoesNoFurtherThanItsWordsReach() {
        // 九万九千九百九十九: the ten-thousands are the largest place it has a word for.
        assertEquals(9, SoundUtil.getNumberPlayList(99999).size());
        // One past 99999 yields an empty play list, so no count is spoken at all.
        assertEquals(Collections.emptyList(), SoundUtil.getNumberPlayList(100000));
    }

    @Test
    public void theBillNumberIsTypedOrGeneratedAndMustBeValidAndUnused() {
        BillSteps.saveBill("102", "RK001", AMOXICILLIN_1);
        BillActivity bill = steps.newBill("零售出库");
        // An 出库 type labels the number field for 出库, and a code typed before any number is
        // refused.
        assertEquals("出库单号", text(bill, R.id.bills_number_prompt));
        steps.typeCode(AMOXICILLIN_2);
        assertEquals("请先输入单号", AppHost.promptText());

        // The number rules are checked in turn: blank, an illegal character such as '/', and a
        // number already used by the saved RK001.
        steps.typeBillNumber(" ");
        assertEquals("单号不能为空", AppHost.promptText());
        steps.typeBillNumber("CK/1");
        assertEquals("单号\r\nCK/1\r\n含有非法字符,请重新输入", AppHost.promptText());
        steps.typeBillNumber("RK001");
        assertEquals("单号\r\nRK001\r\n重复,请重新输入", AppHost.promptText());

        // The number button opens an input screen whose generate button fills in 15 or 16 digits;
        // OK sends it back to the bill, which stores it.
        bill.findViewById(R.id.bills_number_button).performClick();
        Activity input = AppHost.launch(AppHost.nextStarted(bill));
        input.findViewById(R.id.create_bill_number_button).performClick();
        String generated = text(input, R.id.txt_input_code);
        assertTrue(generated, generated.matches("\\d{15,16}"));
        input.findViewById(R.id.input_btn_ok).performClick();
        // Runs the looper so the returned number reaches the bill before it is checked.
        BillSteps.idle();
        assertEquals(generated, text(bill, R.id.bills_number_edittext));
        assertEquals(generated, saved().bills_number);

        // A bill left without codes is not kept.
        steps.backToStock();
        // The bill got a number but no code, so leaving removes it from the database.
        assertNull(saved());
    }

    @Test
    public void typedCodesGoThroughTheCodeRules() {
        BillSteps.saveBill("102", "RK001", AMOXICILLIN_1);
        BillActivity bill = steps.newBill("采购入库");
        steps.typeBillNumber("RK002");

        // RK001 of the same type already holds this code, so it is refused with a dialog naming
        // that bill; close_button dismisses it.
        steps.typeCode(AMOXICILLIN_1);
        assertEquals("在同类型单据\r\n<RK001>\r\n中存在本监管码\r\n" + AMOXICILLIN_1, AppHost.promptText());
        BillSteps.latestDialog().findViewById(R.id.close_button).performClick();
        steps.typeCode(AMOXICILLIN_2);
        assertEquals("阿莫西林胶囊 胶囊剂 0.25g*24粒", text(bill, R.id.drug_name_textview));
        // The 16-digit code is refused with the prompt shown, because the bill already holds a
        // 20-digit code.
        steps.typeCode("1000011234567890");
        assertEquals("本单据已经扫描了普药药监码,不能再扫描特药", AppHost.promptText());
        // Of the codes typed, only AMOXICILLIN_2 and the 82… code end up stored; the 82… code has
        // no production record and is kept only because the save prompt is confirmed.
        steps.typeCode("71000011234567890001");
        steps.typeCode("82000011234567890009");
        assertEquals("未查询到本监管码的生产信息\r\n82000011234567890009\r\n是否保存?", AppHost.promptText());
        BillSteps.confirm();

        // Two codes of two different products, matching the two keys stored.
        assertEquals("共计 2 个药监码", text(bill, R.id.txt_totalnumber));
        assertEquals("共计 2 种药品 2 个药监码", text(bill, R.id.txt_totalProduct));
        assertEquals(Arrays.asList(AMOXICILLIN_2, "82000011234567890009"), new ArrayList<>(saved().codeBeanMap.keySet()));
    }

    @Test
    public void codesAreListedPerProductAndAllTogetherAndDeletedOneByOneOrWithTheBill() throws Exception {
        BillActivity bill = steps.newBill("采购入库");
        steps.typeBillNumber("RK001");
        steps.typeCode(AMOXICILLIN_1);
        steps.typeCode(GRANULES);
        steps.typeCode(AMOXICILLIN_2);

        // The list thread shows the products a moment later, the last one scanned opened.
        ListView products = bill.findViewById(R.id.product_code_count_listview);
        // A separate thread fills the product list, so the test waits; row 1, the product scanned
        // last, is the one expanded.
        BillSteps.waitFor(() -> products.getAdapter().getCount() == 2 && ((ProductCodeCountBean) products.getAdapter().getItem(1)).bExpand);
        View amoxicillin = row(products, 1);
        assertEquals("阿莫西林胶囊 胶囊剂 0.25g*24粒", text(amoxicillin, R.id.drug_name_textview));
        // Both amoxicillin codes count under one product: total 2, all at level 1.
        assertEquals("合计[2] 1级[2] ", text(amoxicillin, R.id.code_count_textview));
        assertEquals("收起", text(amoxicillin, R.id.expand_textview));
        assertEquals("展开", text(row(products, 0), R.id.expand_textview));

        bill.findViewById(R.id.txt_drugcode_tab).performClick();
        ListView codes = bill.findViewById(R.id.codes_listview);
        // The code tab lists newest first, so AMOXICILLIN_2, typed last, is row 0.
        assertEquals(AMOXICILLIN_2, text(row(codes, 0), R.id.drug_number_textview));
        // Row 1 is GRANULES; its dialog's delete button removes just that code from the bill and
        // the database.
        codes.performItemClick(row(codes, 1), 1, 1);
        assertEquals(GRANULES, text(BillSteps.latestDialog().getWindow().getDecorView(), R.id.drug_number_textview));
        BillSteps.latestDialog().findViewById(R.id.delete_button).performClick();
        BillSteps.idle();
        assertEquals("共计 2 个药监码", text(bill, R.id.txt_totalnumber));
        assertEquals(Arrays.asList(AMOXICILLIN_1, AMOXICILLIN_2), new ArrayList<>(saved().codeBeanMap.keySet()));

        String id = BillActivity.billsBean.bills_id;
        // Deleting the whole bill asks first; on confirm the screen finishes and the bill is gone
        // from the database.
        bill.findViewById(R.id.delete_button).performClick();
        assertEquals("确定要删除当前单据吗?", AppHost.promptText());
        BillSteps.confirm();
        assertTrue(bill.isFinishing());
        assertNull(DB_bills.searchBillsBeanById(id, false));
    }

    @Test
    public void aCameraFrameWithACode128DrugCodeAddsItsRowAndNothingElseDoes() throws Exception {
        // CameraHost is set up before the bill opens, so the screen's scan view uses it.
        CameraHost.setUp();
        BillActivity bill = steps.newBill("采购入库");
        steps.typeBillNumber("RK001");

        bill.findViewById(R.id.scan_start_right_layout).performClick();
        CameraHost.showPreview(bill);
        // A Code 128 frame holding a drug code is read, saved to the bill and shown in the code
        // tab.
        CameraHost.deliverFrame(BarcodeFormat.CODE_128, AMOXICILLIN_1);
        BillSteps.idle();
        assertEquals(Collections.singletonList(AMOXICILLIN_1), new ArrayList<>(saved().codeBeanMap.keySet()));
        bill.findViewById(R.id.txt_drugcode_tab).performClick();
        ListView codes = bill.findViewById(R.id.codes_listview);
        assertEquals(AMOXICILLIN_1, text(row(codes, 0), R.id.drug_number_textview));
        // The read ended the scan (no continuous scanning) and the preview left the screen.
        assertEquals(View.GONE, bill.findViewById(R.id.layout_camera_scanview).getVisibility());
        CameraHost.hidePreview(bill);

        // The bill reads Code 128 alone: an EAN-13 or an empty frame leaves it scanning.
        bill.findViewById(R.id.scan_start_right_layout).performClick();
        CameraHost.showPreview(bill);
        // Neither the EAN-13 frame nor the empty one adds a row: the count stays at 1 and the
        // preview stays visible.
        CameraHost.deliverFrame(BarcodeFormat.EAN_13, "6901234567892");
        CameraHost.deliverFrame(null, null);
        BillSteps.idle();
        assertEquals(View.VISIBLE, bill.findViewById(R.id.layout_camera_scanview).getVisibility());
        assertEquals("共计 1 个药监码", text(bill, R.id.txt_totalnumber));
    }

    @Test
    public void theCameraViewTakenOutAndPutBackStillEndsItsKeepScreenOnAndComesOutAgain() throws Exception {
        BillActivity bill = steps.newBill("采购入库");
        ScanView scan = bill.findViewById(R.id.scan_view);
        ViewGroup layout = (ViewGroup) scan.getParent();
        // The preview is the scan view's first child's first child; its keep-screen-on flag is
        // what gets checked.
        View preview = ((ViewGroup) scan.getChildAt(0)).getChildAt(0);
        // Removing and re-adding the view runs its detach and attach again before
        // keepScreenOnDelay(0) starts the delay.
        layout.removeView(scan);
        layout.addView(scan);
        scan.keepScreenOnDelay(0);
        BillSteps.waitFor(() -> !preview.getKeepScreenOn());
        assertFalse(preview.getKeepScreenOn());
        // Taken out a second time, it unregisters the screen receiver it registered on the way back.
        layout.removeView(scan);
    }

    @Test
    public void theListThreadEndsWhenTheSystemDestroysTheScreen() throws Exception {
        // Threads of the class already running are noted so exactly one new thread, the list
        // thread, remains after the bill opens.
        Set<Thread> others = AppHost.threadsIn(BillActivity.class);
        steps.newBill("采购入库");
        Set<Thread> threads = AppHost.threadsIn(BillActivity.class);
        threads.removeAll(others);
        assertEquals(1, threads.size());

        // Uses the controller BillSteps keeps for the open bill to destroy it as the system would,
        // without pressing back.
        steps.bill.pause().stop().destroy();
        Thread list = threads.iterator().next();
        list.join(3000);
        assertFalse(list.isAlive());
    }

    @Test
    public void reasonsPeopleAndCredentialsAreSaved() {
        BillActivity bill = steps.newBill("个人退货入库");
        // A 个人退货入库 bill starts with the other-reason text, and picking entry 0 hides the
        // other-reason field and clears that text.
        assertEquals("其他原因", saved().reason_desc);
        bill.findViewById(R.id.return_reason_select_button).performClick();
        pick(0);
        assertEquals(View.GONE, bill.findViewById(R.id.other_return_reason_layout).getVisibility());
        BillsBean saved = saved();
        assertEquals("破损/1/", saved.reason + "/" + saved.reason_id + "/" + saved.reason_desc);
        bill.findViewById(R.id.credentials_select_button).performClick();
        pick(0);
        bill.findViewById(R.id.credentials_number_select_button).performClick();
        // The typed number is stored together with the credential type and id picked just before.
        input("110101199001011234");
        saved = saved();
        assertEquals("身份证/1/110101199001011234", saved.credentials_type + "/" + saved.credentials_id + "/" + saved.credentials_number);

        steps.backToStock();
        // A second bill, of type 销毁出库; picking its reason entry 1 stores reason id 2.
        bill = steps.newBill("销毁出库");
        bill.findViewById(R.id.destory_reason_select_button).performClick();
        pick(1);
        bill.findViewById(R.id.performer_name_edittext).performClick();
        input("张三");
        bill.findViewById(R.id.supervisor_credentials_number_edittext).performClick();
        input("SV-02");
        saved = saved();
        assertEquals("霉变/2/", saved.reason + "/" + saved.reason_id + "/" + saved.reason_desc);
        // The performer name and supervisor number are stored as typed; the performer number holds
        // a text that this test never types.
        assertEquals("张三/其他号码/SV-02", saved.performer_name + "/" + saved.performer_number + "/" + saved.supervisor_number);
    }
}
