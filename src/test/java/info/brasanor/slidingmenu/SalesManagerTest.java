/*
 * Robolectric tests that sign in as manager1 and drive the fund transfer, due collection, purchase
 * order and notification screens against the stub server that TestSupport starts before each test.
 * Each test opens its screen from the home drawer, fills fields and clicks. It then waits for the
 * resulting dialog with dialog and answers it with ok. Several tests stop the server mid-way to
 * check the error dialog, then restart it and retry the same filled form. Results are checked both
 * on screen and by querying the stub server. The static helpers dialog, ok and type are reused by
 * the SMS mode tests.
 */
package info.brasanor.slidingmenu;

import static info.brasanor.slidingmenu.TestSupport.drawer;
import static info.brasanor.slidingmenu.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.duict.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The sales manager's screens (manager1) against the stub server, in network mode. */
@RunWith(RobolectricTestRunner.class)
public class SalesManagerTest {

    /**
     * Runs before every test, so each test begins with the server up even if an earlier test
     * stopped it.
     */
    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Clicks row pos the way a user tap would. It builds a fresh row view from the adapter, passes
     * pos as both position and id, and then settles queued work so the click's effects can be
     * read.
     */
    static void click(ListView l, int pos) {
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
        TestSupport.settle();
    }

    /** Waits for a shown dialog whose message contains part; returns its message. */
    static String dialog(final String part) {
        // Polls until the latest dialog is showing and its message contains part. A dismissed
        // dialog, or one without a message view, never satisfies the wait.
        assertTrue("a dialog with " + part, TestSupport.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
            return t != null && t.getText().toString().contains(part);
        }));
        // The message is read again after the wait because the polling lambda can only return a
        // boolean.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks the positive button of the latest dialog. */
    static void ok() {
        // button1 is the platform id of a dialog's positive button. Settling afterwards runs the
        // work the click queues before the test goes on.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        TestSupport.settle();
    }

    /**
     * Sets the text, then idles the main looper so anything reacting to the change, such as
     * recomputed amounts, has run before other fields are read.
     */
    static void type(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fundTransfer() throws Exception {
        MainActivity main = TestSupport.home("manager1", "pass1234").get();
        drawer(main, 2);
        AutoCompleteTextView target = (AutoCompleteTextView) main.findViewById(R.id.actv);
        // The target's suggestions arrive asynchronously, and four entries are expected before one
        // is picked.
        assertTrue(TestSupport.idleUntil(() -> target.getAdapter() != null && target.getAdapter().getCount() == 4));
        // Proceeding before a target is chosen must be refused with a prompt for the mobile
        // number.
        main.findViewById(R.id.btn_proceed).performClick();
        dialog("Please Enter Mobile Number");
        ok();
        // Pick retailer2 as a tap on its drop-down row does: the row's text, then the item listener.
        Object row = target.getAdapter().getItem(1);
        target.setText(((Filterable) target.getAdapter()).getFilter().convertResultToString(row));
        target.getOnItemClickListener().onItemClick(null, null, 1, 1);
        // After the pick the field holds retailer2's mobile number.
        assertEquals("71000003", target.getText().toString());
        // With a target but no amount, Proceed asks for the amount.
        main.findViewById(R.id.btn_proceed).performClick();
        dialog("Please Enter Amount");
        ok();
        type(main.getWindow().getDecorView(), R.id.credit, "100");
        type(main.getWindow().getDecorView(), R.id.remark, "stock float");
        // With the server down the same filled form gets a server error. Once the server is
        // restarted, pressing Proceed again must succeed, so the failed attempt left the form
        // usable.
        TestSupport.stopServer();
        main.findViewById(R.id.btn_proceed).performClick();
        dialog("Technical Server Error");
        ok();
        TestSupport.startServer();
        main.findViewById(R.id.btn_proceed).performClick();
        dialog("Transferred 100.00 to retailer2");
        // Both balances are read back from the stub server, not from the screen.
        assertTrue(TestSupport.get("balance?username=retailer2&pass=pass1234").contains("900.00"));
        assertTrue(TestSupport.get("balance?username=manager1&pass=pass1234").contains("9900.00"));
    }

    @Test
    public void dueCollection() throws Exception {
        MainActivity main = TestSupport.home("manager1", "pass1234").get();
        drawer(main, 4);
        // Opening due collection must swap the fragment in place; waitForStart returning null
        // means no new MainActivity was started.
        assertNull("the list stays (no restart to Home)", TestSupport.waitForStart(MainActivity.class));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentDueCollection);
        ListView list = (ListView) main.findViewById(R.id.due_list);
        // Two dues are listed, and tapping the first starts the collection screen for due 501.
        assertEquals(2, list.getAdapter().getCount());
        click(list, 0);
        Intent open = TestSupport.waitForStart(ActivityCollectOverDue.class);
        assertEquals("501", open.getStringExtra("over_due_id"));

        // Robolectric only records a started intent, so the collection screen is built by hand
        // from it.
        ActivityCollectOverDue od = Robolectric.buildActivity(ActivityCollectOverDue.class, open).setup().get();
        View root = od.getWindow().getDecorView();
        assertEquals("retailer2", text(root, R.id.retailer_id));
        assertEquals("500.00", text(root, R.id.total_amt));
        assertEquals("300.00", text(root, R.id.collectable_amt));
        // The collected field starts at the collectable amount, 300.00.
        assertEquals("300.00", text(root, R.id.collected_amt));
        type(root, R.id.collected_amt, "100");
        // Pending is collectable minus collected: 300.00 - 100 gives 200.0.
        assertEquals("200.0", text(root, R.id.pending_amt));
        type(root, R.id.collected_amt, ".");
        // A lone dot does not parse as a number, so pending keeps its last value of 200.0.
        assertEquals("200.0", text(root, R.id.pending_amt));
        type(root, R.id.collected_amt, "");
        // An empty amount is refused on Proceed.
        od.findViewById(R.id.btn_proceed).performClick();
        dialog("Please Enter Amount.");
        ok();
        type(root, R.id.collected_amt, "100");
        // As in fundTransfer, the server outage gives an error, and the retry after restart must
        // go through.
        TestSupport.stopServer();
        od.findViewById(R.id.btn_proceed).performClick();
        dialog("Technical Server Error");
        ok();
        TestSupport.startServer();
        od.findViewById(R.id.btn_proceed).performClick();
        // The due of 500.00 less the 100.00 collected leaves 400.00.
        dialog("Collected 100.00 for PO-1001. Due now 400.00");
        // The local credit limit drops to 9900, matching the manager's balance on the server.
        assertEquals(9900f, Float.parseFloat(new DatabaseHandler(od).getcreditlimit()), 0.001);
        assertTrue(TestSupport.get("balance?username=manager1&pass=pass1234").contains("9900.00"));
        // Acknowledging the success dialog starts the purchase order screen (Tag AddPO).
        ok();
        Intent po = TestSupport.waitForStart(MainActivity.class);
        assertEquals("AddPO", po.getStringExtra("Tag"));
        MainActivity next = Robolectric.buildActivity(MainActivity.class, po).setup().get();
        assertTrue(next.getFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentAddUserPurchaseOrder);

        // Due 502 is opened directly to check backing out. It shows Cancelled and returns to the
        // due list (Tag OverDue), which still has both entries.
        ActivityCollectOverDue other = Robolectric.buildActivity(ActivityCollectOverDue.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCollectOverDue.class).putExtra("over_due_id", "502")).setup().get();
        other.onBackPressed();
        dialog("Cancelled");
        ok();
        Intent back = TestSupport.waitForStart(MainActivity.class);
        assertEquals("OverDue", back.getStringExtra("Tag"));
        MainActivity list2 = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertEquals(2, ((ListView) list2.findViewById(R.id.due_list)).getAdapter().getCount());
    }

    /** The quantity field of denomination j of operator row i on the purchase order screen. */
    static EditText qty(View root, int i, int j) {
        // getChildAt returns null for an index past the end, so a wrong row or denomination index
        // fails here with a null child.
        ViewGroup rows = (ViewGroup) root.findViewById(R.id.container2);
        ViewGroup denominations = (ViewGroup) rows.getChildAt(i).findViewById(R.id.container4);
        return (EditText) denominations.getChildAt(j).findViewById(R.id.no_of_e_pin);
    }

    /**
     * Signs in and opens drawer item 5. It returns the window's root view so that views swapped in
     * later, such as the preview, can still be found from it.
     */
    static View purchaseOrder() {
        MainActivity main = TestSupport.home("manager1", "pass1234").get();
        drawer(main, 5);
        return main.getWindow().getDecorView();
    }

    @Test
    public void purchaseOrderIsSavedPreviewedAndSent() throws Exception {
        View root = purchaseOrder();
        // First customer retailer2: Cedar (commission 2.5, 2..50) 5/10/20, Pine (commission 3, no minimum, at most 30) 5/25.
        qty(root, 0, 0).setText("4");
        qty(root, 0, 1).setText("2");
        TestSupport.settle();
        // Cedar 5 x 4 = 20 and 10 x 2 = 20 give a gross of 40 over 6 pieces. The 2.5 percent
        // commission takes 1 off, leaving a net of 39.
        assertEquals("6", text(root, R.id.Total_quantity_all));
        assertEquals("39", text(root, R.id.total_net_amount_all));
        type(root, R.id.note, "weekly");
        // Save replaces the form with a preview that lists only the denominations given a
        // quantity.
        root.findViewById(R.id.save).performClick();
        TestSupport.settle();
        ViewGroup lines = (ViewGroup) root.findViewById(R.id.preview_lines);
        assertEquals(2, lines.getChildCount());
        assertEquals("Cedar  5 x 4 = 20", ((TextView) lines.getChildAt(0)).getText().toString());
        assertEquals("Cedar  10 x 2 = 20", ((TextView) lines.getChildAt(1)).getText().toString());
        assertEquals("Retailer Two (retailer2)", text(root, R.id.preview_customer));
        assertEquals("39", text(root, R.id.preview_net_total));
        // The order number is read off the preview so the order can be found on the server
        // afterwards.
        String orderNo = text(root, R.id.preview_order_no);
        root.findViewById(R.id.preview_confirm).performClick();
        dialog("Purchase order " + orderNo + " received");
        String orders = TestSupport.get("purchase_orders?username=manager1&password=pass1234");
        // The stored order must carry its number, 103 and the note.
        assertTrue(orders, orders.contains(orderNo) && orders.contains("103") && orders.contains("weekly"));
        ok();
        // After the received dialog the order form is back, recognised by its spinner2.
        assertNotNull(root.findViewById(R.id.spinner2));
    }

    @Test
    public void commissionAndNetTotals() {
        View root = purchaseOrder();
        qty(root, 0, 2).setText("3");
        qty(root, 1, 1).setText("2");
        // Cedar 20 x 3 = 60 less 2.5 percent (1.5) gives 58.5, and Pine 25 x 2 = 50 less 3 percent
        // (1.5) gives 48.5.
        TestSupport.settle();
        ViewGroup rows = (ViewGroup) root.findViewById(R.id.container2);
        assertEquals("58.5", text(rows.getChildAt(0), R.id.Grand_total_amount));
        assertEquals("48.5", text(rows.getChildAt(1), R.id.Grand_total_amount));
        // total_net_amount shows the gross 60 + 50 = 110.0, while total_net_amount_all sums the
        // row nets, 58.5 + 48.5 = 107, without decimals.
        assertEquals("110.0", text(root, R.id.total_net_amount));
        assertEquals("107", text(root, R.id.total_net_amount_all));
        // The collected amount defaults to that net total.
        assertEquals("107", text(root, R.id.collected_amt));
    }

    @Test
    public void quantityMustBeWithinMinimumAndMaximum() {
        View root = purchaseOrder();
        // Each case is {row, quantity, expected message}. Both rows' first quantities are cleared
        // before each case, so only one limit is broken at a time.
        for (String[] c : Arrays.asList(new String[]{"0", "1", "Minimum Order Limit 2"}, new String[]{"0", "51", "Maximum Order Limit 50"},
                new String[]{"1", "31", "Maximum Order Limit 30"})) { // Pine: no minimum, maximum 30
            qty(root, 0, 0).setText("");
            qty(root, 1, 0).setText("");
            qty(root, Integer.parseInt(c[0]), 0).setText(c[1]);
            TestSupport.settle();
            root.findViewById(R.id.save).performClick();
            dialog(c[2]);
            ok();
            // A refused save leaves no preview on screen.
            assertNull(root.findViewById(R.id.preview_lines));
        }
    }

    @Test
    public void collectedNotAboveNet() {
        View root = purchaseOrder();
        qty(root, 0, 0).setText("4");
        TestSupport.settle();
        // 4 x 5 = 20 less 2.5 percent nets 19.5, so collecting 25 is too much: the conditions
        // message is shown and the field is emptied.
        type(root, R.id.collected_amt, "25");
        dialog(RuntimeEnvironment.getApplication().getString(R.string.lbl_info_collect_amount_conditions));
        assertEquals("", text(root, R.id.collected_amt));
    }

    @Test
    public void notifications() throws Exception {
        MainActivity main = TestSupport.home("manager1", "pass1234").get();
        // Drawer item 7 starts a separate Notifications activity, built here from the recorded
        // intent.
        drawer(main, 7);
        Notifications n = Robolectric.buildActivity(Notifications.class, TestSupport.waitForStart(Notifications.class)).setup().get();
        TestSupport.settle();
        ListView list = (ListView) n.findViewById(R.id.notifications);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("New", text(list.getAdapter().getView(0, null, list), R.id.status));
        // Opening the first notification shows its text and clears its New mark. The list keeps
        // both entries, and the second stays New.
        click(list, 0);
        dialog("Olive 50 vouchers are now on sale.");
        ok();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("", text(list.getAdapter().getView(0, null, list), R.id.status));
        assertEquals("New", text(list.getAdapter().getView(1, null, list), R.id.status));
    }

    @Test
    public void notificationsNoneShowsNoData() {
        // Stores a user straight into the local database instead of signing in, then starts
        // Notifications with a default intent.
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.setUserInfo(Arrays.asList("104", "otpuser", "1", "102", "", "Otp User", "", "", "PK104A", "71000004", "pass1234", "USD", "0", "", "1"));
        Notifications n = Robolectric.buildActivity(Notifications.class).setup().get();
        TestSupport.settle();
        // With nothing to list, the nodata view is shown in place of the list.
        assertTrue(n.findViewById(R.id.nodata).isShown());
        assertFalse(n.findViewById(R.id.notifications).isShown());
    }
}
