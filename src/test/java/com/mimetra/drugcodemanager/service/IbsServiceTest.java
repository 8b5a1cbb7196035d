/*
 * Robolectric tests of bill export and upload. The bill helper saves a bill and its drug codes
 * through DB_bills. The first test runs IbsService.uploadData for two of three saved bills and
 * checks the upload folder, the XML content of each file and which bills end up in history. The
 * second stores markup characters in bill fields and checks that CreateUploadFile.Bills_File still
 * writes XML that parses back to the same values.
 */
package com.mimetra.drugcodemanager.service;

import android.app.Activity;
import android.content.ContentValues;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.bean.BillsBean;
import com.mimetra.drugcodemanager.bean.CodeBean;
import com.mimetra.drugcodemanager.database.DB_bills;
import com.mimetra.drugcodemanager.utils.BillUtil;
import com.mimetra.drugcodemanager.utils.CreateUploadFile;
import com.mimetra.drugcodemanager.utils.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IbsServiceTest {

    @Before
    public void setUp() {
        AppHost.startApp();
    }

    /** A bill with its codes, saved as BillActivity saves them. */
    private static BillsBean bill(String businessId, String number, String... codes) {
        BillsBean bill = new BillsBean(businessId);
        // A fresh UUID per bill keeps file names and selection lists apart for bills sharing a
        // business id.
        bill.bills_id = BillUtil.getUUID();
        bill.bills_number = number;
        bill.actor = "1111";
        // insertBills and insertDrugCodes return null on success, so any returned value fails the
        // test at the bill that caused it.
        assertNull(DB_bills.insertBills(bill));
        for (String code : codes) {
            CodeBean codeBean = new CodeBean();
            codeBean.bills_id = bill.bills_id;
            codeBean.drug_number = code;
            assertNull(DB_bills.insertDrugCodes(codeBean));
        }
        return bill;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void uploadFromBehindTheCheckSendsOneFilePerSelectedBillAndMovesThemToHistory() throws Exception {
        File folder = new File(AppHost.ibs.getRoot(), "retail/upload");
        // The upload folder is emptied first so the listing below holds only the files this upload
        // made.
        for (File old : folder.listFiles()) {
            old.delete();
        }
        BillsBean in = bill("102", "CG001", "81000011234567890", "81000021234567890");
        BillsBean out = bill("209", "GY001", "81000031234567890");
        BillsBean kept = bill("102", "CG002", "81000011234567891");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // What StockActivity.uploadBills runs once the check reports "0", for two selected bills.
        String selected = "'" + in.bills_id + "','" + out.bills_id + "'";
        // uploadData reports through its callback when finished; the flag is polled so the checks
        // run only after the whole upload.
        AtomicBoolean done = new AtomicBoolean();
        new IbsService().uploadData(activity, selected, false, v -> done.set(true));
        assertTrue(AppHost.waitFor(done::get));

        String[] names = folder.list();
        // Sorting puts the 102 file before the 209 one, so names[0] is the CG001 bill and names[1]
        // the GY001 bill.
        Arrays.sort(names);
        assertEquals(Arrays.asList("102_CG001_" + in.bills_id + ".xml", "209_GY001_" + out.bills_id + ".xml"),
                Arrays.asList(names));
        // Each uploaded file must match, byte for byte, the file of the same name in the local
        // temp folder.
        for (String name : names) {
            assertArrayEquals(Files.readAllBytes(new File(FileHelper.temp_file_path, name).toPath()),
                    Files.readAllBytes(new File(folder, name).toPath()));
        }
        String inFile = read(new File(folder, names[0]));
        assertTrue(inFile, inFile.contains("Code=\"81000011234567890\"") && inFile.contains("Code=\"81000021234567890\""));
        String outFile = read(new File(folder, names[1]));
        assertTrue(outFile, outFile.contains("<Event ID=\"StockOut\">") && outFile.contains("Code=\"81000031234567890\""));
        // A code of one bill must not appear in another bill's file.
        assertFalse(outFile.contains("81000011234567890"));

        // With true the search covers history. Both sent bills are there and neither is left among
        // current bills, while the unselected CG002 bill is still current.
        assertEquals(2, DB_bills.searchBillsBeanByBillsIds(selected, true).size());
        assertEquals(0, DB_bills.searchBillsBeanByBillsIds(selected, false).size());
        assertEquals(1, DB_bills.searchBillsBeanByBillsIds("'" + kept.bills_id + "'", false).size());
    }

    @Test
    public void markupCharactersInABillKeepItsUploadFileWellFormed() throws Exception {
        // The bill number goes into the file name as typed, ampersand included, and the fields set
        // below carry quote, angle-bracket and ampersand characters.
        BillsBean bill = bill("202", "CK&1", "81000011234567890");
        ContentValues values = new ContentValues();
        values.put("actor", "张<三>");
        values.put("company_id", "C\"01");
        values.put("reason_desc", "破损 & 过期");
        DB_bills.updateBillsById(values, bill.bills_id);

        // Bills_File returns an empty string on success, as asserted here, and writes the file to
        // the temp folder.
        assertEquals("", CreateUploadFile.Bills_File("'" + bill.bills_id + "'", false));
        // A standard DOM parse fails on badly escaped markup and returns attributes unescaped, so
        // each value must come back exactly as it was stored.
        Element document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(FileHelper.temp_file_path, "202_CK&1_" + bill.bills_id + ".xml")).getDocumentElement();
        Element head = (Element) document.getElementsByTagName("Bill").item(0);
        assertEquals("CK&1/张<三>/C\"01/破损 & 过期", head.getAttribute("BillID") + "/" + head.getAttribute("Actor")
                + "/" + head.getAttribute("ToCorpID") + "/" + head.getAttribute("ReturnCase"));
    }
}
