/*
 * Robolectric tests of the app's SMS mode: with the data connection off, requests go out as SMS to
 * the VMN number. sent reads and clears the SMS Robolectric recorded. gateway passes its body to
 * the stub server's SMS gateway as if from a given mobile and returns the reply text. retrieved
 * feeds a reply back to a screen as an SMS Retriever broadcast. The tests cover offline sign-in
 * with its countdown and timeout, fund transfer, due collection and a balance request.
 */
package info.brasanor.slidingmenu;

import static info.brasanor.slidingmenu.SalesManagerTest.dialog;
import static info.brasanor.slidingmenu.SalesManagerTest.ok;
import static info.brasanor.slidingmenu.SalesManagerTest.type;
import static info.brasanor.slidingmenu.TestSupport.drawer;
import static info.brasanor.slidingmenu.TestSupport.network;
import static info.brasanor.slidingmenu.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.duict.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** With the data connection off the app works over SMS to its VMN; the stub server's gateway answers. */
@RunWith(RobolectricTestRunner.class)
public class SmsModeTest {
    /**
     * Every app SMS in these tests must be addressed to this number, and gateway asserts it.
     */
    static final String VMN = "70990001";

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    /** The SMS the app sent last (Robolectric records it), as {to, body}; the record is then cleared. */
    static String[] sent() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        String[] r;
        // A long message is recorded as multipart, so that record is checked first and its parts
        // are joined. Otherwise a single-part record must exist.
        if (sms.getLastSentMultipartTextMessageParams() != null) {
            r = new String[]{sms.getLastSentMultipartTextMessageParams().getDestinationAddress(), TextUtils.join("", sms.getLastSentMultipartTextMessageParams().getParts())};
        } else {
            assertNotNull("an SMS was sent", sms.getLastSentTextMessageParams());
            r = new String[]{sms.getLastSentTextMessageParams().getDestinationAddress(), sms.getLastSentTextMessageParams().getText()};
        }
        // Both records are cleared so a later call cannot return this same SMS again.
        sms.clearLastSentMultipartTextMessageParams();
        sms.clearLastSentTextMessageParams();
        return r;
    }

    /** Hands the app's last SMS to the stub server's gateway as sent by mobile; the reply SMS text. */
    static String gateway(String mobile) throws Exception {
        String[] sms = sent();
        // The destination is checked before forwarding, so an SMS sent elsewhere fails the test.
        assertEquals(VMN, sms[0]);
        return TestSupport.sms(mobile, sms[1]);
    }

    /** Delivers text to the app as the SMS Retriever broadcast. */
    static void retrieved(Activity a, int status, String text) {
        // Wraps text in a fixed prefix and trailing token, the shape an SMS Retriever message
        // takes. The status parameter lets a test deliver a non-success result.
        a.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> " + text + " FA+9qCX9VSu"));
        TestSupport.settle();
    }

    /** After one online sign-in the sign-in screen is shown again (the login flag off) and the data connection is off. */
    static void signedInOnceThenOffline(String user) {
        // A prior online sign-in is required, since offline sign-in is refused without one, as
        // offlineSignInNeedsAnOnlineSignInFirst checks.
        assertNotNull(TestSupport.signIn(user, "pass1234"));
        RuntimeEnvironment.getApplication().getSharedPreferences("CHECK_LOGIN_PREF", Context.MODE_PRIVATE).edit().putBoolean("is_login", false).commit();
        network(false);
    }

    @Test
    public void offlineSignInOpensHome() throws Exception {
        signedInOnceThenOffline("retailer1");
        ActivitySignin signin = TestSupport.submitSignIn("retailer1", "pass1234").get();
        // Offline submit sends the sign-in SMS and shows the waiting alert.
        assertTrue(signin.findViewById(R.id.read_sms_alert).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds in, the countdown reads 58 seconds left, so it starts from one minute.
        assertEquals("00:00:58", text(signin.getWindow().getDecorView(), R.id.countdownTimerText));
        // The gateway's reply to the sign-in SMS, sent from retailer1's mobile, arrives as
        // retrieved and opens Home.
        retrieved(signin, CommonStatusCodes.SUCCESS, gateway("71000001"));
        Intent home = TestSupport.waitForStart(MainActivity.class);
        assertEquals("home", home.getStringExtra("Tag"));
        assertEquals("Welcome Retailer One", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineSignInNeedsAnOnlineSignInFirst() {
        network(false);
        TestSupport.submitSignIn("retailer1", "pass1234");
        TestSupport.settle();
        assertEquals("Please First Login Online Mode", ShadowToast.getTextOfLatestToast());
        // Neither a single nor a multipart SMS was recorded, so nothing was sent.
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() == null
                && shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() == null);
    }

    @Test
    public void offlineSignInRefusedOrTimedOut() throws Exception {
        signedInOnceThenOffline("retailer1");
        ActivitySignin signin = TestSupport.submitSignIn("retailer1", "wrong999").get();
        // With the wrong password, the gateway's refusal is shown on the sign-in screen and Home
        // is not started.
        retrieved(signin, CommonStatusCodes.SUCCESS, gateway("71000001"));
        assertEquals("Invalid username or password", text(signin.getWindow().getDecorView(), R.id.message));
        assertTrue(TestSupport.waitForStart(MainActivity.class) == null);

        ActivitySignin again = TestSupport.submitSignIn("retailer1", "pass1234").get();
        // The request SMS is discarded and no reply is delivered. After 61 seconds the one-minute
        // countdown has run out, so the sms_receive_alert toast is shown and the waiting alert is
        // hidden.
        sent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(again.getString(R.string.sms_receive_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(again.findViewById(R.id.read_sms_alert).isShown());
    }

    @Test
    public void fundTransferBySms() throws Exception {
        MainActivity main = TestSupport.home("manager1", "pass1234").get();
        network(false);
        drawer(main, 2);
        View root = main.getWindow().getDecorView();
        // Offline, the target is typed straight into the field instead of being picked from
        // suggestions.
        type(root, R.id.actv, "retailer2");
        type(root, R.id.credit, "50");
        type(root, R.id.remark, "sms float");
        main.findViewById(R.id.btn_proceed).performClick();
        // Proceed only confirms that the SMS went out. The transfer happens when the gateway
        // handles it, after which retailer2's balance on the server reads 850.00.
        dialog("Your transaction request send.");
        assertEquals("Transferred 50.00 to retailer2. Your balance 9950.00", gateway("71000002"));
        assertTrue(TestSupport.get("balance?username=retailer2&pass=pass1234").contains("850.00"));
    }

    @Test
    public void dueCollectionBySms() throws Exception {
        MainActivity main = TestSupport.home("manager1", "pass1234").get();
        network(false);
        // The server is stopped as well, yet the due list still shows both entries.
        TestSupport.stopServer();
        drawer(main, 4);
        ListView list = (ListView) main.findViewById(R.id.due_list);
        assertEquals(2, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityCollectOverDue od = Robolectric.buildActivity(ActivityCollectOverDue.class, TestSupport.waitForStart(ActivityCollectOverDue.class)).setup().get();
        type(od.getWindow().getDecorView(), R.id.collected_amt, "100");
        od.findViewById(R.id.btn_proceed).performClick();
        dialog("Your collected amount send.");
        // The local credit limit is already 9900 before the gateway has handled the SMS.
        assertEquals(9900f, Float.parseFloat(new DatabaseHandler(od).getcreditlimit()), 0.001);
        // The server is restarted only so the gateway can process the collection, which leaves a
        // due of 400.00.
        TestSupport.startServer();
        assertEquals("Collected 100.00 for PO-1001. Due now 400.00", gateway("71000002"));
        assertTrue(TestSupport.get("over_due?user_id=102").contains("\"amount\":\"400.00\""));
        // Acknowledging the dialog starts the purchase order screen.
        ok();
        assertEquals("AddPO", TestSupport.waitForStart(MainActivity.class).getStringExtra("Tag"));
    }

    @Test
    public void homeBalanceBySms() throws Exception {
        MainActivity main = TestSupport.home("retailer1", "pass1234").get();
        network(false);
        // Tapping the title offline offers to fetch the balance by SMS, and confirming sends the
        // request.
        main.findViewById(R.id.title).performClick();
        dialog("Do you want to get balance via sms?");
        ok();
        assertEquals("Your balance is 5000.00 USD", gateway("71000001"));
    }
}
