/*
 * Tests DrugcodeQueryActivity against the host's HTTP server. Each test types a code, submits it
 * with the search IME action, then pumps the main looper until the progress text changes. A known
 * code shows the drug panel with its fields and a query-count line. An unknown code hides the
 * panel and shows the page's error. A stopped server produces a connection-failure message.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrugcodeQueryActivityTest {
    private DrugcodeQueryActivity activity;

    @Before
    public void setUp() {
        AppHost.startApp();
        activity = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), DrugcodeQueryActivity.class));
    }

    /** Types the code, sends the IME action and waits for the answer to be shown. */
    private void query(String code) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.drugcode_edittext)).setText(code);
        ((EditText) activity.findViewById(R.id.drugcode_edittext)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Polls for at most 15 seconds, idling the main looper every 20 ms so the posted result
        // can run; on timeout the assertions see the progress text and fail.
        long end = System.currentTimeMillis() + 15000;
        while (text(R.id.error_textview).equals("正在查询药监码信息....") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void knownCodeShowsItsDrug() throws Exception {
        query("81234560000000000012");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.druginfo_layout).getVisibility());
        assertEquals("阿莫西林胶囊", text(R.id.drug_name_textview));
        assertEquals("示例制药有限公司", text(R.id.manufacture_textview));
        assertEquals("2024-03-01", text(R.id.manufacture_date_textview));
        assertEquals("2026年02月28日", text(R.id.valid_date_textview));
        // The query count and first-query date change between runs, so only their shape is
        // matched.
        assertTrue(text(R.id.queryinfo_textview), text(R.id.queryinfo_textview).matches("此码已被查询\\d+次\n首次查询:.+日"));
    }

    @Test
    public void unknownCodeShowsThePagesError() throws Exception {
        query("8123456789012345");
        assertEquals(View.GONE, activity.findViewById(R.id.druginfo_layout).getVisibility());
        assertEquals("没有查询到药监码8123456789012345的信息", text(R.id.error_textview));
    }

    @Test
    public void stoppedServerShowsTheConnectionMessage() throws Exception {
        // Stopping the server before the query makes the request fail to connect.
        AppHost.http.stop();
        AppHost.http = null; // the next test's set-up starts a new one
        query("81234560000000000012");
        assertEquals("查询失败:2000-请检查互联网网络连接", text(R.id.error_textview));
    }
}
