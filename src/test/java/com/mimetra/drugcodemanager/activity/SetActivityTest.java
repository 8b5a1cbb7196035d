/*
 * Tests the settings screen as reached from the login screen's settings entry, after restart has
 * run AppHost.startApp so the configuration is read again. The helpers type into fields, read the
 * four IP boxes as one dotted address, and pick rows in the newest selection dialog. The tests
 * check the values shown at first, that saved values survive a restart, and that an empty company
 * or bad e-mail stops the save. They also check that a registration refused by IbsServer leaves
 * the device unregistered. Server look-up runs in a child JVM inside its own network namespace and
 * must find the server.
 */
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
import com.mimetra.ibs.android.Base32EditText;
import com.mimetra.ibs.client.CDeviceID;
import com.mimetra.ibs.client.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.IbsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

    @Before
    public void setUp() {
        restart();
    }

    /** A new process: the IBS client loads ibsconfig.ini again, as on a real start (AppHost). */
    static void restart() {
        AppHost.startApp();
    }

    /** SetActivity as the login screen's settings entry opens it. */
    static SetActivity openSet() {
        // The settings entry only starts an intent, and Robolectric does not run started
        // activities, so the captured intent is launched here.
        LoginActivity login = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.set_layout).performClick();
        return AppHost.launch(AppHost.nextStarted(login));
    }

    /** Picks a row in the newest SelfDialog.SelectView. */
    static void choose(int position) {
        // Idles first, so the dialog opened by the click just before is showing when its list is
        // read.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.radiolistview);
        // A row view from the adapter is passed, with the position used as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(SetActivity set, int id) {
        return ((TextView) set.findViewById(id)).getText().toString();
    }

    private static String ip(SetActivity set) {
        // Joins the four boxes with dots; for example 127, 0, 0 and 1 give 127.0.0.1.
        return text(set, R.id.one_ip) + "." + text(set, R.id.two_ip) + "." + text(set, R.id.three_ip) + "." + text(set, R.id.four_ip);
    }

    private static void type(SetActivity set, int id, String value) {
        ((EditText) set.findViewById(id)).setText(value);
    }

    @Test
    public void valuesAreShownSavedAndReadBackAfterARestart() {
        SetActivity set = openSet();
        assertEquals("127.0.0.1", ip(set));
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
        // Row 2 of the history-count list reads back as 400 after the restart.
        choose(2);
        set.findViewById(R.id.volume_button).performClick();
        // Row 3 of the volume list reads back as 很高.
        choose(3);
        ((CheckBox) set.findViewById(R.id.play_chinese_checkbox)).setChecked(false);
        // With a company and a valid e-mail, the back button saves and closes the screen.
        set.findViewById(R.id.back_button).performClick();
        assertTrue(set.isFinishing());

        restart();
        // After the restart, the IBS client's config holds the new address, so the value was
        // written to the ini.
        assertEquals("127.0.0.2", Config.getInstance().ip);
        set = openSet();
        assertEquals("127.0.0.2", ip(set));
        assertEquals("示例药房", text(set, R.id.company_name_edittext));
        assertEquals("stock", text(set, R.id.email_name_edittext));
        assertEquals("pharmacy.test", text(set, R.id.email_host_edittext));
        assertEquals("400", text(set, R.id.history_reserve_count_textview));
        assertEquals("很高", text(set, R.id.volume_textview));
        assertFalse(((CheckBox) set.findViewById(R.id.play_chinese_checkbox)).isChecked());
        // Scan-number playback stays on; only the Chinese box was unticked.
        assertTrue(((CheckBox) set.findViewById(R.id.play_scan_number_checkbox)).isChecked());
    }

    @Test
    public void aDeviceIdFieldWithoutMaxLengthStillTakesBase32Text() {
        // Built in code, so there is no maxLength attribute. Lower case goes to upper case and the
        // dashes are dropped: abcd-efgh-2 gives the Base32 text ABCDEFGH, while the shown text
        // begins with the grouped ABCD-EFGH-.
        Base32EditText field = new Base32EditText(RuntimeEnvironment.getApplication());
        field.setText("abcd-efgh-2");
        assertEquals("ABCDEFGH", field.getBase32Text());
        assertTrue(field.getText().toString(), field.getText().toString().startsWith("ABCD-EFGH-"));
    }

    @Test
    public void anEmptyCompanyAndAnInvalidEmailAreRefused() {
        SetActivity set = openSet();
        // With an empty company, the back button only prompts, and a system back press also leaves
        // the screen open.
        set.findViewById(R.id.back_button).performClick();
        assertEquals("请输入企业名称", AppHost.promptText());
        assertFalse(set.isFinishing());
        AppHost.pressBack(set);
        assertFalse(set.isFinishing());

        type(set, R.id.company_name_edittext, "示例药房");
        type(set, R.id.email_name_edittext, "stock");
        // The host pharmacy alone is refused as an e-mail host, and nothing is saved: the stored
        // e-mail stays empty.
        type(set, R.id.email_host_edittext, "pharmacy");
        set.findViewById(R.id.back_button).performClick();
        assertEquals("邮箱格式不正确", AppHost.promptText());
        assertFalse(set.isFinishing());
        assertEquals("", ApplicationSetting.getEmail());
    }

    @Test
    public void registerIsRefusedByTheServerAndTheScreenSaysSo() throws Exception {
        SetActivity set = openSet();
        set.findViewById(R.id.register_button).performClick();

        // The check (911004) and the application (920001) are refused: the code is asked for.
        assertEquals(IbsServer.REFUSED, AppHost.enterRegisterCode("ABCD-EFGH-IJKL-MNPQ"));
        // The refusal leaves the screen showing unregistered and stores no valid time.
        assertEquals("未注册", text(set, R.id.txt_register_result));
        assertEquals("", ApplicationSetting.getValidTime());
    }

    /**
     * The look-up broadcasts from every non-loopback address, so the screen's look-up runs in a
     * child JVM inside a network namespace of its own (unshare -rn) with loopback and a veth pair
     * as its only links: JUnitCore runs LookUpInNamespace there with this JVM's class path and
     * argLine (java.library.path, --add-opens, Robolectric's flags).
     */
    @Test
    public void lookUpInANetworkNamespaceFindsTheServerAndSelectsIt() throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("unshare", "-rn", "sh", "-c",
                "PATH=/usr/sbin:/sbin:$PATH; ip link set lo up && ip link add v0 type veth peer name v1"
                        + " && ip addr add 10.9.9.1/24 dev v0 && ip link set v0 up && ip link set v1 up && exec \"$@\"",
                "sh", System.getProperty("java.home") + "/bin/java"));
        // The parent JVM's arguments carry over, so the child has the same library path, module
        // opens and Robolectric flags.
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        // A short run: the quick compiler alone halves the child's time.
        cmd.add("-XX:TieredStopAtLevel=1");
        // Surefire's test class path is preferred when set, otherwise java.class.path. JUnitCore
        // is given the nested class to run.
        cmd.addAll(Arrays.asList("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                JUnitCore.class.getName(), LookUpInNamespace.class.getName()));
        File log = Files.createTempFile("lookup", ".log").toFile();
        // Standard error is merged into the log, so every assertion message below shows all the
        // child printed.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        // Waits at most 120 s and then forces the child down either way. done is asserted before
        // exitValue is read, so the exit code is only taken from a child that ended by itself.
        boolean done = p.waitFor(120, TimeUnit.SECONDS);
        p.destroyForcibly();
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        log.delete();
        assertTrue(out, done);
        assertEquals(out, 0, p.exitValue());
        // OK (1 test) is JUnitCore's success line, so the nested test ran and passed.
        assertTrue(out, out.contains("OK (1 test)"));
    }

    /** Run only by the test above, inside its namespace (surefire leaves nested classes alone). */
    @RunWith(RobolectricTestRunner.class)
    public static class LookUpInNamespace {
        @Test
        public void theFoundServerIsShownAndItsAddressSelected() throws Exception {
            // Restarts, then calls AppHost.ibs.startLook before the settings screen searches.
            restart();
            AppHost.ibs.startLook();
            SetActivity set = openSet();
            // Setting the fourth box to 9 means the address selected below visibly replaces the
            // typed one.
            type(set, R.id.four_ip, "9");
            set.findViewById(R.id.lookserver_button).performClick();

            // The search is over once the dialog's own search button is enabled again.
            assertTrue(AppHost.waitFor(() -> AppHost.showing(R.id.btn_lookServer) != null
                    && AppHost.showing(R.id.btn_lookServer).findViewById(R.id.btn_lookServer).isEnabled()));
            Dialog look = AppHost.showing(R.id.btn_lookServer);
            assertEquals("提示信息:\r\n找到<1>个IBS服务", ((TextView) look.findViewById(R.id.txt_info)).getText().toString());
            assertEquals(IbsServer.HOST_NAME, ((TextView) look.findViewById(R.id.hostname_textview)).getText().toString());
            assertEquals("127.0.0.1", ((TextView) look.findViewById(R.id.ipAddressList_textview)).getText().toString());
            look.findViewById(R.id.btn_selectBack).performClick();
            assertEquals("127.0.0.1", ip(set));
            assertFalse(look.isShowing());
        }
    }
}
