/*
 * Checks DownloadActivity as the login screen's download entry opens it. Without registration, the
 * download button leads to a register-code prompt that the server refuses, and no operator.txt
 * appears in the database folder. In the second test, files are placed in the IbsServer root's
 * retail/download folder: a trimmed copy of the bundled drug database, a corporations XML and a
 * GBK operator list. IbsService.downloadFile is then called directly with the three checkboxes'
 * states. After the task text reads 下载完成, the test checks the product, corporation and operator
 * tables.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.database.DB_Product;
import com.mimetra.drugcodemanager.database.DB_corporations;
import com.mimetra.drugcodemanager.database.DB_operator;
import com.mimetra.drugcodemanager.service.IbsService;
import com.mimetra.drugcodemanager.utils.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.IbsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @Before
    public void setUp() {
        AppHost.startApp();
    }

    /** DownloadActivity as the login screen's download entry opens it. */
    private static DownloadActivity openDownload() {
        LoginActivity login = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.download_layout).performClick();
        return AppHost.launch(AppHost.nextStarted(login));
    }

    @Test
    public void withoutRegistrationTheServersRefusalIsShown() throws Exception {
        DownloadActivity download = openDownload();
        download.findViewById(R.id.download_files_button).performClick();

        // The check finds no registration and the server refuses one: the code is asked for.
        assertEquals(IbsServer.REFUSED, AppHost.enterRegisterCode("ABCD-EFGH-IJKL-MNPQ"));
        // The refused registration leaves no operator.txt under the database path.
        assertFalse(new File(FileHelper.database_path + "operator.txt").exists());
    }

    @Test
    public void downloadFromBehindTheCheckFillsTheLocalTables() throws Exception {
        // Files put in this folder under the IbsServer root are what the download fetches.
        File folder = new File(AppHost.ibs.getRoot(), "retail/download");
        // The drug dictionary: the bundled database's table with one known and one new code.
        File db = new File(folder, DB_Product.server_filename);
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("database/" + DB_Product.server_filename)) {
            Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase server = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Only row 8100001 is kept and renamed; the later assertion still expects its original
        // description, so a known code keeps its local text.
        server.execSQL("delete from DrugCodeInfo where DrugCode<>'8100001'");
        server.execSQL("update DrugCodeInfo set DrugName='改名的药' where DrugCode='8100001'");
        // A new code 8100004 whose name, form and pack make up the physic_info string checked
        // after the download.
        server.execSQL("insert into DrugCodeInfo values(4,'新药业公司','新药片','片剂','5mg','8100004','1:10','1',"
                + "'国药准字H00000004','片','盒','5mg*12片','普药','2031-12-31','1')");
        server.close();
        Files.write(new File(folder, "corporations.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Corporations><Corporation CorpName=\"示例医药公司\" ShortCode=\"SLYY\" CorpID=\"C0001\"/></Corporations>\n")
                .getBytes(StandardCharsets.UTF_8));
        // The operator list is written in GBK as one CRLF-ended line of number, name and password.
        Files.write(new File(folder, "operator.txt").toPath(), "2222,新操作员,22222222\r\n".getBytes(Charset.forName("GBK")));

        DownloadActivity download = openDownload();
        // What the check's callback runs once it reports "0".
        new IbsService().downloadFile(download,
                ((CheckBox) download.findViewById(R.id.product_file_checkbox)).isChecked(),
                ((CheckBox) download.findViewById(R.id.corporation_file_checkbox)).isChecked(),
                ((CheckBox) download.findViewById(R.id.operator_file_checkbox)).isChecked());
        // The download runs off the test thread; waitFor polls until the task view shows the
        // completion text and returns false if it never does.
        assertTrue(AppHost.waitFor(() -> AppHost.showing(R.id.task_textview) != null && "下载完成".equals(
                ((TextView) AppHost.showing(R.id.task_textview).findViewById(R.id.task_textview)).getText().toString())));
        String log = ((TextView) AppHost.showing(R.id.result_textview).findViewById(R.id.result_textview)).getText().toString();
        // The whole log is the failure message, so a failing run shows which of the three parse
        // steps is missing.
        assertTrue(log, log.contains("药品字典文件解析成功") && log.contains("往来单位文件解析成功") && log.contains("操作人员文件解析成功"));

        // The queried code begins with 8100004, the inserted row's code, so it must resolve to the
        // new drug.
        assertEquals("新药片 片剂 5mg*12片", DB_Product.searchProduct("81000041234567890").physic_info);
        assertEquals("阿莫西林胶囊 胶囊剂 0.25g*24粒", DB_Product.searchProduct("81000011234567890").physic_info);
        assertEquals("C0001", DB_corporations.searchCorporations("SLYY").get(0).corp_id);
        assertEquals("新操作员", DB_operator.searchOperators("2222", "22222222").get(0).name);
        // Operator 1111 is gone after the download, so the downloaded list replaced the table
        // rather than adding to it.
        assertTrue(DB_operator.searchOperators("1111", null).isEmpty());
    }
}
