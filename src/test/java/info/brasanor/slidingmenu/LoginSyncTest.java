/*
 * Drives the online sign-in of ActivitySignin against TestSupport's server, started before each
 * test, and checks what the sync chain leaves in DatabaseHandler and what the server records. Each
 * test signs in as one of the server's users and follows the flow that user triggers. The flows
 * are straight to home, through OTP, through a forced password change, or through the reset asked
 * for when another user signs in. Failures are checked as well: a wrong password, no server,
 * refused reports and repeated syncs.
 */
package info.brasanor.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.duict.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The online sign-in and its sync chain, from ActivitySignin against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginSyncTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Only the most recent toast is compared, so an earlier toast with the same text does not
     * count.
     */
    private static boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static DatabaseHandler db(Intent home) {
        // Opens the handler on a MainActivity built from the home intent, so that screen's startup
        // has run before any read.
        return new DatabaseHandler(Robolectric.buildActivity(MainActivity.class, home).setup().get());
    }

    @Test
    public void signInSyncsTheStockAndGoesHome() {
        // signIn returns the intent that started home, and its Tag extra names the path that
        // opened it.
        Intent home = TestSupport.signIn("retailer1", "pass1234");
        assertEquals("home", home.getStringExtra("Tag"));
        DatabaseHandler db = db(home);
        assertEquals("retailer1", db.getUserInfo().get(2));
        assertEquals(1, db.getCustomerInfo().size());
        assertEquals(3, db.getOperatorNew().size());
        assertEquals(3, db.getOperatorDenominatio("1").size());
        // Seven pins in all, three of them fresh for operator 1 at price 5, alongside three
        // operators and three denominations for operator 1.
        assertEquals("3", db.getPinsQty("1", "5"));
        assertEquals(7, db.getPinsList().size());
        assertEquals(2, db.getVmn().size());
        assertEquals("K7Q2", db.getConfigData().get(0).get(13));
        // The credit limit is stored as a string with two decimals.
        assertEquals("5000.00", db.getcreditlimit());
        // is_cp false means retailer1 is not sent on to change the password.
        assertFalse(app.getSharedPreferences("POS_PREF", 0).getBoolean("is_cp", true));
    }

    @Test
    public void otpContinuesTheSyncToHome() {
        TestSupport.submitSignIn("otpuser", "pass1234");
        Activity otp = Robolectric.buildActivity(OTPVerifyActivity.class, TestSupport.waitForStart(OTPVerifyActivity.class)).setup().get();
        // Verifying with an empty field only toasts; the wrong code has to reach the server, so
        // that toast is awaited with idleUntil.
        TestSupport.clickText(otp, R.string.lbl_verify_otp);
        assertTrue(toast("Please Enter OTP"));
        EditText code = otp.findViewById(R.id.password);
        code.setText("654321");
        TestSupport.clickText(otp, R.string.lbl_verify_otp);
        assertTrue(TestSupport.idleUntil(() -> toast("Invalid OTP")));
        code.setText("123456");
        TestSupport.clickText(otp, R.string.lbl_verify_otp);
        // The right code lets the sync carry on until home starts.
        assertNotNull(TestSupport.waitForStart(MainActivity.class));
    }

    @Test
    public void newPosKeyForcesChangePasswordThenBackToLoginResetsIt() throws Exception {
        assertNotNull(TestSupport.signIn("newuser", "pass1234"));
        // Drains the started activities; a user with a new POS key must not reach home from this
        // sign-in.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals("Home opens once", MainActivity.class.getName(), i.getComponent().getClassName());
        }
        // This flag sends the next start of sign-in to the change-password screen, which the next
        // two lines rely on.
        assertTrue(app.getSharedPreferences("POS_PREF", 0).getBoolean("is_cp", false));
        Robolectric.buildActivity(ActivitySignin.class).setup();
        Activity cp = Robolectric.buildActivity(ChangePasswordActivity.class, TestSupport.waitForStart(ChangePasswordActivity.class)).setup().get();
        // Each press checks one field in turn: the old password, the new password, then whether
        // the confirmation matches.
        TestSupport.clickText(cp, R.string.lbl_change_password);
        assertTrue(toast("Please Enter Old Password"));
        ((EditText) cp.findViewById(R.id.old_password)).setText("pass1234");
        TestSupport.clickText(cp, R.string.lbl_change_password);
        assertTrue(toast("Please Enter New Password"));
        ((EditText) cp.findViewById(R.id.new_password)).setText("s&cret=77");
        ((EditText) cp.findViewById(R.id.confirm_password)).setText("secret78");
        TestSupport.clickText(cp, R.string.lbl_change_password);
        assertTrue(toast("Password Does Not matched"));
        ((EditText) cp.findViewById(R.id.confirm_password)).setText("s&cret=77");
        TestSupport.clickText(cp, R.string.lbl_change_password);
        assertEquals("Password changed successfully", TestSupport.alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DatabaseHandler db = db(TestSupport.waitForStart(MainActivity.class));
        // After the alert is confirmed, home opens and the stored password at index 11 is the new
        // one.
        assertEquals("s&cret=77", db.getUserInfo().get(11));
        assertFalse(app.getSharedPreferences("POS_PREF", 0).getBoolean("is_cp", true));
        // The query encodes & as %26 and = as %3D; the server accepting set_pos_key with the new
        // password shows that the change reached it.
        assertTrue(TestSupport.get("set_pos_key?username=newuser&pass=s%26cret%3D77&dev_uid=t").contains("\"RESPONSE\":true"));

        // a reset the server refuses (the password changed elsewhere) resets nothing
        TestSupport.get("change_password?username=newuser&pass=s%26cret%3D77&newpass=other99");
        // The server now holds other99, so the app's stored password no longer matches and the
        // toast shows the server's refusal.
        Activity again = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        TestSupport.clickText(again, R.string.lbl_back_to_login);
        assertTrue(TestSupport.idleUntil(() -> toast("Invalid username or password")));
        assertEquals("s&cret=77", db.getUserInfo().get(11));
        // With the password restored, back-to-login succeeds: sign-in opens, the local user is
        // removed and the server stops accepting set_pos_key with those credentials.
        TestSupport.get("change_password?username=newuser&pass=other99&newpass=s%26cret%3D77");
        TestSupport.clickText(again, R.string.lbl_back_to_login);
        assertNotNull(TestSupport.waitForStart(ActivitySignin.class));
        assertTrue(db.getUserInfo().isEmpty());
        assertTrue(TestSupport.get("set_pos_key?username=newuser&pass=s%26cret%3D77&dev_uid=t").contains("\"RESPONSE\":false"));
    }

    @Test
    public void rememberMeKeepsTheUsernameAndShowPasswordShowsIt() {
        // Even a sign-in the server rejects keeps the username when remember is checked, as the
        // next instance shows.
        Activity first = Robolectric.buildActivity(ActivitySignin.class).setup().get();
        ((CheckBox) first.findViewById(R.id.remember)).setChecked(true);
        ((EditText) first.findViewById(R.id.signin_username)).setText("retailer1");
        ((EditText) first.findViewById(R.id.password)).setText("wrong99");
        first.findViewById(R.id.btn_proceed).performClick();
        TestSupport.settle();
        Activity next = Robolectric.buildActivity(ActivitySignin.class).setup().get();
        assertEquals("retailer1", ((EditText) next.findViewById(R.id.signin_username)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.remember)).isChecked());
        EditText password = next.findViewById(R.id.password);
        // Each press of the eye button swaps between plain text and password masking.
        next.findViewById(R.id.visible).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        next.findViewById(R.id.visible).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void anotherUserResetsAfterReportingTheUsedPins() throws Exception {
        DatabaseHandler db = db(TestSupport.signIn("retailer1", "pass1234"));
        // Takes one fresh pin of operator 1 at price 5 and marks it used.
        List<String> sold = db.getPinNumber("1", "5", "1").get(0);
        db.pinstatusUpdate(sold.get(0));
        // a report the server refuses (an unknown POS key) keeps everything for the next try
        db.UpdateUserPosKey("PK-UNKNOWN", db.getUserInfo().get(1));
        TestSupport.submitSignIn("manager1", "pass1234");
        // The negative button of the different-user dialog starts the report; on refusal the toast
        // appears and the sold serial is still the only used one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> toast("Invalid POS key")));
        assertEquals(sold.get(1), db.getUsedPinSerial());
        // Puts back the POS key the server knows, so the same path can finish.
        db.UpdateUserPosKey("PK101A", db.getUserInfo().get(1));
        TestSupport.submitSignIn("manager1", "pass1234");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.login_with_diff_user_title), String.valueOf(shadowOf(ask).getTitle()));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The reset runs in the background, so the test waits for the user row to go; the pins go
        // with it.
        assertTrue(TestSupport.idleUntil(() -> db.getUserInfo().isEmpty()));
        assertTrue(db.getPinsList().isEmpty());
        // The server's pin list no longer holds the sold serial but still holds another, so only
        // the reported pin was removed.
        String csv = TestSupport.get("pins_csv?poskey=PK101A");
        assertFalse(csv.contains(sold.get(1) + ","));
        assertTrue(csv.contains("SN700002,"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        TestSupport.submitSignIn("retailer1", "nope123");
        // The alert carries the server's text, and nothing is stored for a refused sign-in.
        assertTrue(TestSupport.idleUntil(() -> "Invalid username or password".equals(TestSupport.alert())));
        assertTrue(new DatabaseHandler(app).getUserInfo().isEmpty());
        // no answer at all: the wait dialog goes
        TestSupport.stopServer();
        // A stopped server gives a toast instead of the server's alert.
        TestSupport.submitSignIn("retailer1", "pass1234");
        assertTrue(TestSupport.idleUntil(() -> toast("Technical Server Error")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedSyncKeepsTheStoredData() {
        // manager1 starts with two customers and two overdue rows.
        Activity main = Robolectric.buildActivity(MainActivity.class, TestSupport.signIn("manager1", "pass1234")).setup().get();
        DatabaseHandler db = new DatabaseHandler(main);
        TestSupport.stopServer();
        SyncronizeData sync = new SyncronizeData(main, "main");
        // Both syncs run against a stopped server, and the counts below show that a failed
        // download keeps what was stored.
        sync.sycnUserOeratorDenomi(db.USER_DETAIL_URL + "username=manager1");
        sync.sycnUserDueCollection(db.OVER_DUE + db.getUserInfo().get(1), "fragment");
        assertEquals(2, db.getCustomerInfo().size());
        assertEquals(2, db.getOverDues("", "").size());
    }

    @Test
    public void aPinsRowBecomesOneFreshPinWhenTheSyncRepeats() {
        Intent home = TestSupport.signIn("retailer1", "pass1234");
        Activity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        SyncronizeData sync = new SyncronizeData(main, "signin");
        // Starts the pin download twice before waiting on either.
        sync.new getPosOrderData().execute();
        sync.new getPosOrderData().execute();
        assertNotNull(TestSupport.waitForStart(MainActivity.class));
        TestSupport.settle();
        DatabaseHandler db = new DatabaseHandler(main);
        // Still seven pins and three fresh for operator 1 at price 5, so the repeated download
        // adds no duplicates.
        assertEquals(7, db.getPinsList().size());
        assertEquals("3", db.getPinsQty("1", "5"));
    }

    @Test
    public void usedPinsAreReportedAndRemovedBeforeTheNextDownload() throws Exception {
        Intent home = TestSupport.signIn("retailer1", "pass1234");
        Activity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        DatabaseHandler db = new DatabaseHandler(main);
        // Sells one of the two fresh pins of operator 2 at price 5.
        List<String> sold = db.getPinNumber("2", "5", "1").get(0);
        db.pinstatusUpdate(sold.get(0));
        // Going by the checks below, setConfigData starts a chain that reports the used pins,
        // deletes them and downloads stock before home opens again.
        new SyncronizeData(main, "signin").new setConfigData().execute();
        assertNotNull(TestSupport.waitForStart(MainActivity.class));
        TestSupport.settle();
        // Seven minus the sold pin: it was deleted locally, nothing downloaded it again, and the
        // server's list no longer has it.
        assertEquals(6, db.getPinsList().size());
        assertEquals("", db.getUsedPinSerial());
        assertEquals("1", db.getPinsQty("2", "5"));
        assertFalse(TestSupport.get("pins_csv?poskey=PK101A").contains(sold.get(1) + ","));
    }
}
