/*
 * Robolectric tests of the advanced settings screen and of the IBS client Config it writes to. The
 * first two tests reach AdvanceSetActivity through SetActivity's button and make choices with
 * SetActivityTest.choose. The first test checks what survives a second SetActivityTest.restart();
 * the second checks the font scale and the restart offer. The last two tests call Config directly
 * on an ini file in a temporary folder. They cover creating a new file, and rewriting an existing
 * GB2312 file that keeps its leading comment and reads back an escaped client id.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.ibs.client.Config;
import com.mimetra.ibs.util.StringWrapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdvanceSetActivityTest {
    /**
     * Gives each test its own folder, removed after the test, so the ini files written by the last
     * two tests never meet each other.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // The first test repeats this same step mid-test, so the values it reads back are the ones
        // a fresh start of the settings would see.
        SetActivityTest.restart();
    }

    /** AdvanceSetActivity as SetActivity's button opens it. */
    private static AdvanceSetActivity openAdvanceSet() {
        SetActivity set = SetActivityTest.openSet();
        set.findViewById(R.id.advance_set_button).performClick();
        // The click only records the started intent; nextStarted hands it back and launch brings
        // the activity up so the test can reach its views.
        return AppHost.launch(AppHost.nextStarted(set));
    }

    private static String text(AdvanceSetActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void resendTimeoutsAndUsbModeAreWrittenToIbsconfigOnBack() {
        AdvanceSetActivity advance = openAdvanceSet();
        // These starting values match the ini file built in the last test: RESEND_TIMES=3,
        // CONNECT_TIMEOUT=10 and TIMEOUT=10, with USB mode off.
        assertEquals("3", text(advance, R.id.resendTime_textview));
        assertEquals("10", text(advance, R.id.connectTimeout_textview));
        assertEquals("10", text(advance, R.id.dealTimeout_textview));
        assertFalse(((CheckBox) advance.findViewById(R.id.chk_adbwork)).isChecked());

        // Each button opens a list and choose picks an entry by position; the read-back below
        // shows the mapping: resend entry 1 gives 1, connect entry 0 gives 5, and deal entry 3
        // gives 20.
        advance.findViewById(R.id.resendTime_button).performClick();
        SetActivityTest.choose(1);
        advance.findViewById(R.id.connectTimeout_button).performClick();
        SetActivityTest.choose(0);
        advance.findViewById(R.id.dealTimeout_button).performClick();
        SetActivityTest.choose(3);
        ((CheckBox) advance.findViewById(R.id.chk_adbwork)).setChecked(true);
        // Nothing is asserted until after back and a restart, so this checks that leaving the
        // screen is what writes the choices.
        advance.findViewById(R.id.back_button).performClick();
        assertTrue(advance.isFinishing());

        SetActivityTest.restart();
        // The values are checked twice, in Config's fields and in the labels of a newly opened
        // screen.
        Config config = Config.getInstance();
        assertEquals(1, config.resendTimes);
        assertEquals(5, config.conn_timeout);
        assertEquals(20, config.timeout);
        assertTrue(config.bAdbwork);
        advance = openAdvanceSet();
        assertEquals("1", text(advance, R.id.resendTime_textview));
        assertEquals("5", text(advance, R.id.connectTimeout_textview));
        assertEquals("20", text(advance, R.id.dealTimeout_textview));
        assertTrue(((CheckBox) advance.findViewById(R.id.chk_adbwork)).isChecked());
    }

    @Test
    public void fontScaleIsSavedAtOnceAndARestartIsOffered() {
        AdvanceSetActivity advance = openAdvanceSet();
        assertEquals("中号(1.0)", text(advance, R.id.fontScale_textview));

        advance.findViewById(R.id.fontScale_button).performClick();
        SetActivityTest.choose(3);
        // Unlike the timeouts, the font scale index is stored as soon as it is picked, before any
        // back press.
        assertEquals("大号(1.1)", text(advance, R.id.fontScale_textview));
        assertEquals(3, ApplicationSetting.getFontScaleIndex());

        assertEquals("显示比例重新启动才能生效,\r\n现在重启吗？", AppHost.promptText());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        Intent restart = AppHost.nextStarted(advance);
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        // A bit test rather than equality, so other flags on the intent don't fail it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aNewIbsconfigTakesAServerAddress() {
        String file = new File(tmp.getRoot(), "ibsconfig.ini").getPath();
        StringWrapper err = new StringWrapper();
        // Clearing the singleton makes Create start with no instance loaded; err carries Config's
        // own message into a failing assert.
        Config.instance = null;
        assertTrue(err.getValue(), Config.Create(file, err));
        Config.getInstance().SetIPAddress("127.0.0.3");
        // 9909 is never set here, so reading it back shows the port Create wrote into the new
        // file.
        assertTrue(err.getValue(), Config.Init(file, err));
        assertEquals("127.0.0.3", Config.getInstance().ip);
        assertEquals(9909, Config.getInstance().port);
    }

    @Test
    public void ibsconfigKeepsALeadingCommentAndEscapesValues() throws Exception {
        Charset gb = Charset.forName("GB2312");
        File file = tmp.newFile("ibsconfig.ini");
        // A leading ';' comment line, CRLF line ends and an empty CLIENT_ID, written in the same
        // charset the file is read back with.
        Files.write(file.toPath(), ("; 药房服务器\r\n[CONFIG]\r\nIPADDRESS=127.0.0.1\r\nPORT=9909\r\nRESEND_TIMES=3\r\n"
                + "SECRET=true\r\nSECRET_MODE=0\r\nTIMEOUT=10\r\nCONNECT_TIMEOUT=10\r\nCLIENT_ID=\r\n").getBytes(gb));
        StringWrapper err = new StringWrapper();
        assertTrue(err.getValue(), Config.Init(file.getPath(), err));
        Config.getInstance().SetIPAddress("127.0.0.3");
        // SetIPAddress has already rewritten the file at this point, and the comment line must
        // still head it.
        assertTrue(new String(Files.readAllBytes(file.toPath()), gb).startsWith("; 药房服务器"));

        // The id holds ';', a backslash and two newlines, each of which would end or alter a plain
        // ini value; equality after Save and Init shows they are escaped and restored.
        Config.getInstance().clientid = "柜台;1\\A\n\n2";
        assertTrue(Config.getInstance().Save());
        assertTrue(err.getValue(), Config.Init(file.getPath(), err));
        assertEquals("柜台;1\\A\n\n2", Config.getInstance().clientid);
    }
}
