/*
 * Tests the top-up screen, which is reached through drawer entry 3 after a seed user signs in.
 * Each test resets the stub server, picks an operator, types the mobile and amount and submits. It
 * then checks the intent of the receipt screen, the balance the server reports, what the printer
 * activity renders and prints, and the recent top-ups list. topupScreen, topup and recent are the
 * shared steps, and SalesManagerTest supplies type, dialog and ok.
 */
package info.brasanor.slidingmenu;

import static info.brasanor.slidingmenu.SalesManagerTest.dialog;
import static info.brasanor.slidingmenu.SalesManagerTest.ok;
import static info.brasanor.slidingmenu.TestSupport.printed;
import static info.brasanor.slidingmenu.TestSupport.text;
import static info.brasanor.slidingmenu.SalesManagerTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.duict.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import printer.UsbPrinterActivity;

/** The top-up from the drawer, its receipt in the printer activity and the recent top-ups. */
@RunWith(RobolectricTestRunner.class)
public class TopupTest {

    /**
     * Resetting the server before each test puts balances back at seed, so one 10.00 top-up by
     * retailer1 leaves exactly the 4990.00 checked below.
     */
    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Every seed user here signs in with "pass1234". The decor view is returned so that lookups by
     * id reach the views of the top-up screen inside MainActivity.
     */
    static View topupScreen(String user) {
        MainActivity main = TestSupport.home(user, "pass1234").get();
        TestSupport.drawer(main, 3);
        return main.getWindow().getDecorView();
    }

    /**
     * The operator is chosen by its spinner position. The method does not wait, so callers wait
     * for a dialog or for the receipt activity to start.
     */
    static void topup(View root, int operator, String mobile, String amount) {
        ((Spinner) root.findViewById(R.id.topup_operator)).setSelection(operator);
        type(root, R.id.topup_mobile, mobile);
        type(root, R.id.topup_amount, amount);
        root.findViewById(R.id.topup_submit).performClick();
    }

    /** The rows of the recent top-ups list, laid out. */
    static RecyclerView recent(View root, int count) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recent_topups);
        // The list is filled asynchronously, so the method waits for count rows, failing after 30
        // s. A RecyclerView creates no row views until it is measured and laid out, and without
        // that findViewHolderForAdapterPosition returns null. A height of 2000 px leaves room for
        // every row.
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == count));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void topupOpensTheReceiptOfThePrinterMode() throws Exception {
        View root = topupScreen("retailer1");
        topup(root, 0, "71234599", "10");
        // retailer1's receipt opens in UsbPrinterActivity. If no such start happens within 30 s,
        // the intent is null and the next line fails.
        Intent receipt = TestSupport.waitForStart(UsbPrinterActivity.class);
        assertEquals("topup", receipt.getStringExtra("from"));
        assertTrue(receipt.getBooleanExtra("rstatus", false));
        assertTrue(TestSupport.get("balance?username=retailer1&pass=pass1234").contains("4990.00"));

        // The activity is built from the same intent, so what it shows comes only from that
        // intent's extras.
        Activity usb = Robolectric.buildActivity(UsbPrinterActivity.class, receipt).setup().get();
        View r = usb.getWindow().getDecorView();
        assertEquals(usb.getString(R.string.lbl_print_topup_success), text(r, R.id.status));
        assertEquals("DistMsg:- Top-up of 10.00 to 71234599 done. Balance 4990.00", text(r, R.id.displayMsg));
        assertEquals("MnoMsg:- Cedar: recharge of 10.00 successful", text(r, R.id.mnoMsg));
        String tls = receipt.getStringExtra("tls_id");
        // The reference shown is the tls_id extra, and the operator transaction id is the ls_id
        // extra.
        assertEquals(tls, text(r, R.id.preview_reference));
        assertEquals(receipt.getStringExtra("ls_id"), text(r, R.id.optxnid));
        // idleFor advances the main looper clock by 100 ms on each round, so tasks posted with a
        // delay, such as the print job, come due. A plain idle would not run them.
        assertTrue(TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return printed("usb-printer.txt").contains("71234599");
        }));
        String receiptText = printed("usb-printer.txt");
        // The printed text is the assertion message, so a failure shows what was printed.
        assertTrue(receiptText, receiptText.contains("E-TOPUP") && receiptText.contains(tls));
    }

    @Test
    public void recentTopupsColouredNewestFirst() {
        View root = topupScreen("retailer1");
        RecyclerView list = recent(root, 3);
        // The colour and status arrays are aligned by adapter position, and position 0 is the
        // newest top-up.
        int[] colours = {R.color.Orange, R.color.red, R.color.green};
        String[] status = {"Pending", "Fail", "Success"};
        for (int i = 0; i < 3; i++) {
            TextView s = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.status);
            assertEquals(status[i], s.getText().toString());
            assertEquals(root.getResources().getColor(colours[i]), s.getCurrentTextColor());
        }
        // One more top-up makes four rows, and the new one is at position 0 with the Success
        // colour.
        topup(root, 0, "71234598", "5");
        // Waiting for the receipt screen to start means the top-up request has finished. The
        // returned intent is not needed.
        TestSupport.waitForStart(UsbPrinterActivity.class);
        View row = recent(root, 4).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("71234598", text(row, R.id.mobile_numb));
        assertEquals("5.00", text(row, R.id.amount));
        assertEquals(root.getResources().getColor(R.color.green), ((TextView) row.findViewById(R.id.status)).getCurrentTextColor());
    }

    /**
     * For manager1 the receipt opens BluetoothPrintActivity instead of the USB printer activity.
     */
    @Test
    public void emptyFieldsAreCheckedAndAFailureShowsOnTheReceipt() throws Exception {
        View root = topupScreen("manager1");
        // An empty mobile number stops the request before it is sent. ok() closes the dialog so
        // that the next check can show its own.
        topup(root, 1, "", "5");
        dialog("Please Enter Mobile Number");
        ok();
        topup(root, 1, "712345678", "");
        dialog("Please Enter Amount");
        ok();
        // A 9-digit number passes the local checks but is refused by the server, so the balance
        // stays at 10000.00 and rstatus is false.
        topup(root, 1, "712345678", "5");
        Intent receipt = TestSupport.waitForStart(BluetoothPrintActivity.class);
        // The default is true, so a missing extra also fails the test.
        assertFalse(receipt.getBooleanExtra("rstatus", true));
        assertEquals("Invalid mobile number", receipt.getStringExtra("recharge_status_res"));
        assertTrue(TestSupport.get("balance?username=manager1&pass=pass1234").contains("10000.00"));
        Activity bt = Robolectric.buildActivity(BluetoothPrintActivity.class, receipt).setup().get();
        assertEquals(bt.getString(R.string.lbl_print_topup_fail), text(bt.getWindow().getDecorView(), R.id.status));
        assertEquals("DistMsg:- Invalid mobile number", text(bt.getWindow().getDecorView(), R.id.displayMsg));
    }
}
