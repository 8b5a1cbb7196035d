/*
 * Drives the login screen under Robolectric. Before each test, setUp restarts the app through
 * AppHost and builds one intent for LoginActivity. signIn then launches the screen from that
 * intent, types the credentials and clicks. The tests check that the operator table does not hold
 * the typed password, and that a missing company or e-mail sends the operator to SetActivity
 * first. They also check that blank, wrong and right credentials give a prompt, nothing, or
 * StockActivity, that ticked auto-login skips typing, and how back behaves.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.database.DB_operator;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Built again in setUp after the restart, then reused by signIn and by the tests that relaunch
     * the screen.
     */
    private Intent login;

    @Before
    public void setUp() {
        AppHost.startApp();
        login = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity.class);
    }

    /**
     * Each call launches a fresh LoginActivity, so earlier input never carries over. The caller
     * reads the outcome from AppHost's prompt text or from the next intent the activity started.
     */
    private LoginActivity signIn(String user, String password) {
        LoginActivity activity = AppHost.launch(login);
        ((EditText) activity.findViewById(R.id.username_et)).setText(user);
        ((EditText) activity.findViewById(R.id.password_et)).setText(password);
        activity.findViewById(R.id.singup_button).performClick();
        return activity;
    }

    @Test
    public void theOperatorTableKeepsNoPasswordAsTyped() {
        // The operator 1111 with password 11111111 is there after startApp. The lookup succeeds
        // with the typed password, while the stored column must not contain it.
        assertEquals("1111", DB_operator.searchOperators("1111", "11111111").get(0).name);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FileHelper.database_path + "MUSEoperator.db", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT password FROM operator", null)) {
            assertTrue(cursor.moveToFirst());
            assertFalse(cursor.getString(0).contains("11111111"));
        } finally {
            db.close();
        }
    }

    @Test
    public void companyAndEmailMustBeSetFirst() {
        LoginActivity activity = signIn("1111", "11111111");
        // With no company set, the login stops at the prompt asking whether to set the company
        // name. Confirming opens SetActivity instead of the stock screen.
        assertEquals("企业名称为空是否设置？", AppHost.promptText());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(SetActivity.class.getName(), AppHost.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void operatorAndPasswordAreCheckedAgainstTheOperatorTable() {
        ApplicationSetting.setCompany("示例药房");
        ApplicationSetting.setEmail("stock@pharmacy.test");

        // A user name of one space counts as empty and is refused with the enter-user-name prompt.
        LoginActivity activity = signIn(" ", "x");
        assertEquals("请输入用户名", AppHost.promptText());

        signIn("1111", "wrong");
        assertEquals("用户名或口令错误,请重新输入", AppHost.promptText());
        // A wrong password only prompts and starts no screen.
        assertNull(AppHost.nextStarted(activity));

        activity = signIn("1111", "11111111");
        assertEquals(StockActivity.class.getName(), AppHost.nextStarted(activity).getComponent().getClassName());
        // A successful login stores the operator as the saved login user.
        assertEquals("1111", ApplicationSetting.getSaveLoginUser().id);

        ((CheckBox) activity.findViewById(R.id.autologin_checkbox)).setChecked(true);
        // With auto-login ticked, a new launch reaches StockActivity by itself once two seconds of
        // main-looper time have run, with nothing typed.
        LoginActivity again = AppHost.launch(login);
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(StockActivity.class.getName(), AppHost.nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeLeavingAndAScreenWithoutParentJustCloses() {
        LoginActivity activity = AppHost.launch(login);
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Back only asks whether to quit; the screen stays open until the question is answered.
        AppHost.pressBack(activity);
        assertEquals("确定要退出应用吗？", AppHost.promptText());
        assertFalse(activity.isFinishing());

        // Opened by a plain intent: MyBack_fun has no screen to reopen.
        activity.MyBack_fun();
        assertTrue(activity.isFinishing());
        assertNull(AppHost.nextStarted(activity));
    }
}
