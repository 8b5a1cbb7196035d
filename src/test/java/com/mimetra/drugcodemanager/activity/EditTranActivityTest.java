/*
 * Exercises EditTranActivity, opened from the bar-scanner settings with a BarcodeServer's port,
 * against that server. One test adds a drug-code/EAN pair and sees a second add refused. It then
 * queries the pair from each side, deletes it, and sees the drug code with no pair. The other test
 * adds the pair, clears both fields and feeds a camera frame holding the EAN, which fills the EAN
 * field and runs the query. A new server is started before and stopped after each test.
 */
package com.mimetra.drugcodemanager.activity;

import com.google.zxing.BarcodeFormat;
import com.mimetra.drugcodemanager.CameraHost;
import com.mimetra.drugcodemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BarcodeServer;

import static com.mimetra.drugcodemanager.activity.BarcodeSteps.DRUG;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.EAN;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.assertShows;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.text;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.type;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.typeCode;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EditTranActivityTest {
    private BarcodeServer server;

    @Before
    public void setUp() throws Exception {
        server = BarcodeServer.start(0);
        BarcodeSteps.startApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pairIsAddedFoundByBothQueriesAndDeleted() throws Exception {
        EditTranActivity edit = BarcodeSteps.openFrom(BarcodeSteps.openSettings(), server.getPort(), R.id.tranedit_button);
        type(edit, R.id.drug_number_edittext, DRUG);
        type(edit, R.id.ean13_edittext, EAN);
        edit.findViewById(R.id.submit_button).performClick();
        assertShows("增加成功\n药监码:" + DRUG + "\n商品码:" + EAN, edit, R.id.send_result_textview);
        // Submitting the same pair again is refused as already existing.
        edit.findViewById(R.id.submit_button).performClick();
        assertShows("增加失败\n对应关系已存在", edit, R.id.send_result_textview);

        // Each query leaves the other field empty, so only one side is looked up.
        type(edit, R.id.ean13_edittext, "");
        typeCode(edit, R.id.drug_number_edittext, DRUG);
        assertShows("查询成功\n对应商品码:" + EAN, edit, R.id.send_result_textview);
        type(edit, R.id.drug_number_edittext, "");
        typeCode(edit, R.id.ean13_edittext, EAN);
        // An EAN query answers with just the first seven characters of the drug code.
        assertShows("查询成功\n对应药监码前缀:\n" + DRUG.substring(0, 7), edit, R.id.send_result_textview);

        type(edit, R.id.drug_number_edittext, DRUG);
        // Delete is pressed with only the drug code filled in; the result still reports the EAN it
        // was paired with.
        edit.findViewById(R.id.delete_button).performClick();
        assertShows("删除成功\n药监码:" + DRUG + "\n商品码:" + EAN, edit, R.id.send_result_textview);
        typeCode(edit, R.id.drug_number_edittext, DRUG);
        assertShows("查询成功\n无对应的商品码", edit, R.id.send_result_textview);
    }

    @Test
    public void aCameraFrameWithAnEan13IsQueried() throws Exception {
        CameraHost.setUp();
        EditTranActivity edit = BarcodeSteps.openFrom(BarcodeSteps.openSettings(), server.getPort(), R.id.tranedit_button);
        type(edit, R.id.drug_number_edittext, DRUG);
        type(edit, R.id.ean13_edittext, EAN);
        edit.findViewById(R.id.submit_button).performClick();
        assertShows("增加成功\n药监码:" + DRUG + "\n商品码:" + EAN, edit, R.id.send_result_textview);
        // Both fields are emptied so that any text after the frame can only come from the scan.
        type(edit, R.id.drug_number_edittext, "");
        type(edit, R.id.ean13_edittext, "");

        // The screen enables EAN-13 beside Code 128.
        edit.findViewById(R.id.scan_start_right_layout).performClick();
        CameraHost.showPreview(edit);
        CameraHost.deliverFrame(BarcodeFormat.EAN_13, EAN);
        assertEquals(EAN, text(edit, R.id.ean13_edittext));
        assertShows("查询成功\n对应药监码前缀:\n" + DRUG.substring(0, 7), edit, R.id.send_result_textview);
    }
}
