/*
 * Drives a bill with the bar-scanner option on against a BarcodeServer started on a free port. The
 * settings screen first turns on both flags, then adds a drug-code/EAN pair through
 * EditTranActivity. After that, a new purchase bill takes two typed codes. A code that has a pair
 * gets its EAN sent to the server and is saved. A code without a pair is neither sent nor saved;
 * instead it opens a detail dialog, whose edit button starts EditTranActivity with that code.
 */
package com.mimetra.drugcodemanager.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.database.DB_bills;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import standin.BarcodeServer;

import static com.mimetra.drugcodemanager.activity.BarcodeSteps.DRUG;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.EAN;
import static com.mimetra.drugcodemanager.activity.BarcodeSteps.type;
import static com.mimetra.drugcodemanager.activity.BillSteps.text;
import static org.junit.Assert.assertEquals;

/** A bill with "use bar scanner" on: each code goes to the PC service before it is saved. */
@RunWith(RobolectricTestRunner.class)
public class BillBarScannerTest {
    /**
     * A code for which no pair is ever added, so the bill has to take its no-conversion path.
     */
    private static final String GRANULES = "81000021234567890003";
    private final BillSteps steps = new BillSteps();
    private BarcodeServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the test reads it back with getPort and
        // passes it when it opens the pair editor.
        server = BarcodeServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aConvertedCodeIsSentAndSavedACodeWithoutPairOpensItsDetails() throws Exception {
        steps.signIn();
        // The bill reads the flags when it builds its screen: they are set first, with the
        // service's port, and the product's pair is added there.
        BarScannerSetActivity set = BarcodeSteps.openSettings();
        ((CheckBox) set.findViewById(R.id.use_barscanner_checkbox)).setChecked(true);
        ((CheckBox) set.findViewById(R.id.tran_send_checkbox)).setChecked(true);
        EditTranActivity edit = BarcodeSteps.openFrom(set, server.getPort(), R.id.tranedit_button);
        type(edit, R.id.drug_number_edittext, DRUG);
        type(edit, R.id.ean13_edittext, EAN);
        edit.findViewById(R.id.submit_button).performClick();
        // The pair must be stored by the service before the bill opens, or the first typed code
        // would have nothing to convert to.
        BarcodeSteps.assertShows("增加成功\n药监码:" + DRUG + "\n商品码:" + EAN, edit, R.id.send_result_textview);
        edit.findViewById(R.id.back_button).performClick();
        set.findViewById(R.id.back_button).performClick();

        BillActivity bill = steps.newBill("采购入库");
        steps.typeBillNumber("RK001");
        steps.typeCode(DRUG);
        // Exactly one value reached the server, and it is the EAN rather than the typed drug code,
        // so the bill sent the converted value.
        assertEquals(Collections.singletonList(EAN), server.getSent());
        assertEquals("共计 1 个药监码", text(bill, R.id.txt_totalnumber));

        steps.typeCode(GRANULES);
        Dialog detail = BillSteps.latestDialog();
        assertEquals(GRANULES, text(detail.getWindow().getDecorView(), R.id.scanCode_textview));
        assertEquals(" 无转换数据:" + GRANULES, text(detail.getWindow().getDecorView(), R.id.result_textview));
        // Still only the first EAN: the unpaired code caused no send.
        assertEquals(Collections.singletonList(EAN), server.getSent());
        // The saved codes of the current bill, read back from the database, hold only DRUG; the
        // unpaired code was not stored.
        assertEquals(Collections.singletonList(DRUG),
                new ArrayList<>(DB_bills.searchBillsBeanById(BillActivity.billsBean.bills_id, false).codeBeanMap.keySet()));

        // Its edit button opens EditTranActivity with the code, to add the pair.
        detail.findViewById(R.id.edit_button).performClick();
        // nextStarted only reads the intent the dialog's button started; the screen itself is not
        // launched here.
        Intent opened = AppHost.nextStarted(bill);
        assertEquals(EditTranActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(GRANULES, opened.getStringExtra("scanCode"));
    }
}
