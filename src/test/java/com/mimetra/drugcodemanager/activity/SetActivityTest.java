package com.mimetra.drugcodemanager.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.ibs.client.CDeviceID;
import com.mimetra.ibs.client.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

    @Before
    public void setUp() {
        restart();
    }

    /** The process ends: the next test's start loads its own ibsconfig.ini. */
    @After
    public void tearDown() {
        Config.instance = null;
    }

    /** A new process: the IBS client loads ibsconfig.ini again, as on a real start. */
    static void restart() {
        Config.instance = null;
        AppHost.startApp();
    }

    /** SetActivity as the login screen's settings entry opens it. */
    static SetActivity openSet() {
        LoginActivity login = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.set_layout).performClick();
        return AppHost.launch(AppHost.nextStarted(login));
    }

    /** Picks a row in the newest SelfDialog.SelectView. */
    static void choose(int position) {
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.radiolistview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(SetActivity set, int id) {
        return ((TextView) set.findViewById(id)).getText().toString();
    }

    private static void type(SetActivity set, int id, String value) {
        ((EditText) set.findViewById(id)).setText(value);
    }

    @Test
    public void valuesAreShownSavedAndReadBackAfterARestart() {
        SetActivity set = openSet();
        assertEquals("127.0.0.1", text(set, R.id.one_ip) + "." + text(set, R.id.two_ip) + "."
                + text(set, R.id.three_ip) + "." + text(set, R.id.four_ip));
        assertEquals(CDeviceID.GetStrDeviceID(), text(set, R.id.txt_deviceid));
        assertEquals("未注册", text(set, R.id.txt_register_result));
        assertEquals("50", text(set, R.id.history_reserve_count_textview));
        assertEquals("中等", text(set, R.id.volume_textview));
        assertTrue(((CheckBox) set.findViewById(R.id.play_chinese_checkbox)).isChecked());

        // Another loopback address: saving it only writes the ini.
        type(set, R.id.one_ip, "127");
        type(set, R.id.two_ip, "0");
        type(set, R.id.three_ip, "0");
        type(set, R.id.four_ip, "2");
        type(set, R.id.company_name_edittext, "示例药房");
        type(set, R.id.email_name_edittext, "stock");
        type(set, R.id.email_host_edittext, "pharmacy.test");
        set.findViewById(R.id.history_reserve_count_button).performClick();
        choose(2);
        set.findViewById(R.id.volume_button).performClick();
        choose(3);
        ((CheckBox) set.findViewById(R.id.play_chinese_checkbox)).setChecked(false);
        set.findViewById(R.id.back_button).performClick();
        assertTrue(set.isFinishing());

        restart();
        assertEquals("127.0.0.2", Config.getInstance().ip);
        set = openSet();
        assertEquals("127.0.0.2", text(set, R.id.one_ip) + "." + text(set, R.id.two_ip) + "."
                + text(set, R.id.three_ip) + "." + text(set, R.id.four_ip));
        assertEquals("示例药房", text(set, R.id.company_name_edittext));
        assertEquals("stock", text(set, R.id.email_name_edittext));
        assertEquals("pharmacy.test", text(set, R.id.email_host_edittext));
        assertEquals("400", text(set, R.id.history_reserve_count_textview));
        assertEquals("很高", text(set, R.id.volume_textview));
        assertFalse(((CheckBox) set.findViewById(R.id.play_chinese_checkbox)).isChecked());
        assertTrue(((CheckBox) set.findViewById(R.id.play_scan_number_checkbox)).isChecked());
    }

    @Test
    public void anEmptyCompanyAndAnInvalidEmailAreRefused() {
        SetActivity set = openSet();
        set.findViewById(R.id.back_button).performClick();
        assertEquals("请输入企业名称", AppHost.promptText());
        assertFalse(set.isFinishing());

        type(set, R.id.company_name_edittext, "示例药房");
        type(set, R.id.email_name_edittext, "stock");
        type(set, R.id.email_host_edittext, "pharmacy");
        set.findViewById(R.id.back_button).performClick();
        assertEquals("邮箱格式不正确", AppHost.promptText());
        assertFalse(set.isFinishing());
        assertEquals("", ApplicationSetting.getEmail());
    }

    @Test
    public void registerWithNoServerAnsweringSaysTheConnectionFailed() throws Exception {
        // The client is pointed at a loopback port that nothing listens on.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Config.getInstance().port = closed.getLocalPort();
        }
        assertTrue(Config.getInstance().Save());
        restart();
        SetActivity set = openSet();

        set.findViewById(R.id.register_button).performClick();
        Dialog prompt = null;
        for (int i = 0; i < 200 && prompt == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.message_content) != null) {
                prompt = latest;
            }
        }
        String message = ((TextView) prompt.findViewById(R.id.message_content)).getText().toString();
        assertTrue(message, message.startsWith("服务器连接失败:"));
        assertEquals("未注册", text(set, R.id.txt_register_result));
        assertEquals("", ApplicationSetting.getValidTime());
    }
}
