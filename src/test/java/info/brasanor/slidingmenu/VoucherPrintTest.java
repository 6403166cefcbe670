/*
 * Drives voucher sales end to end through the app's own screens against the stub server. Each test
 * signs in a seed user, sets the printer mode and, where needed, sets up a shadowed Bluetooth
 * adapter with one paired printer. The test opens an operator's denomination grid, builds a cart
 * and submits it. It then opens the captured printer intent as a new BluetoothPrintActivity once
 * per step and confirms with a simulated slide. Results are checked in the printer output file, in
 * local pin counts through DatabaseHandler, in the server's stock CSV and in toasts and alerts.
 * The public helpers are also used by printer.UsbPrintTest.
 */
package info.brasanor.slidingmenu;

import static info.brasanor.slidingmenu.TestSupport.printed;
import static info.brasanor.slidingmenu.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.duict.R;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Voucher sale, Bluetooth printing, direct sell, pairing and duplicate print, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class VoucherPrintTest {
    /**
     * The address of the one paired device that bluetooth() creates. The same address is saved as
     * the app's printer and is expected in the device list and in the pick result.
     */
    static final String MAC = "00:11:22:33:44:55";

    /**
     * Resets the server's pin stock each test, so serials such as SN700001 are issued in seed
     * order every time.
     */
    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    // ---- helpers shared with printer.UsbPrintTest ----

    /** Home of a signed-in seed user in the given printer mode ("1" USB, "2" Bluetooth). */
    public static MainActivity home(String user, String printerMode) {
        // The printer mode is stored through DatabaseHandler after Home is shown. That is before
        // any sale, and the sale screen's submit starts the printer activity for that mode.
        MainActivity home = TestSupport.home(user, "pass1234").get();
        new DatabaseHandler(home).setPrinterMode(printerMode);
        return home;
    }

    /** The Bluetooth adapter on, with the printer paired as the user's device has it; saved as the app's printer if save. */
    public static void bluetooth(boolean on, boolean save) {
        // setBondedDevices replaces the paired set, so after this call the adapter reports exactly
        // one device, BT-Printer.
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(on);
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(d).setName("BT-Printer");
        shadowOf(ad).setBondedDevices(Collections.singleton(d));
        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so a printer screen started right
        // after reads the saved name and address.
        if (save) RuntimeEnvironment.getApplication().getSharedPreferences("POS_PREF", 0).edit()
                .putString("deviceName", "BT-Printer").putString("btmacAddress", MAC).commit();
    }

    /**
     * Pending main-looper work is run first so the views are current. A fixed 480 by 1600 size is
     * then forced, because RecyclerView and GridView create child views only once laid out, and
     * getChildAt returns null until then.
     */
    public static void layout(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    /** Taps Home's tile of operator op (0-based) and returns the voucher sale screen's denomination grid. */
    public static GridView openOperator(MainActivity home, int op) {
        // The first layout creates operator op's tile as child op of the recycler. The second lays
        // out the sale screen that the tap opened, so its grid has rows.
        layout(home);
        ((RecyclerView) home.findViewById(R.id.recycler_view)).getChildAt(op).performClick();
        layout(home);
        return (GridView) home.findViewById(R.id.grid_op);
    }

    /** Taps a dialog's button; the dialog handles the tap on the main looper. */
    public static void press(Dialog d, int which) {
        // The app shows both platform and support-library AlertDialogs. Any dialog that is neither
        // kind fails the cast.
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
        else ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        // The button's handler runs on the main looper, so idle is needed before its effects can
        // be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View row, int id, int times) {
        // Each click changes the row by one, so times 0 does nothing.
        for (int i = 0; i < times; i++) row.findViewById(id).performClick();
    }

    /** Home, operator op, plus qty times on denomination row, Submit: the printer screen's intent the app starts. */
    public static Intent sell(MainActivity home, int op, int row, int qty) {
        GridView grid = openOperator(home, op);
        click(grid.getChildAt(row), R.id.ib_addnew, qty);
        home.findViewById(R.id.submit_ticketsale).performClick();
        Intent i;
        // Started activities are consumed in order, and those that are not a printer screen are
        // skipped. The result is null if none was started.
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && !i.getComponent().getClassName().matches(".*(BluetoothPrint|UsbPrinter)Activity"));
        // Going back leaves Home showing for the next openOperator call. The returned intent is
        // reused to open the printer screen several times.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return i;
    }

    public static <T extends Activity> T start(Class<T> c, Intent i) {
        // The activity is taken through create, start and resume, then laid out so that
        // findViewById results have sizes and children.
        T a = Robolectric.buildActivity(c, i).setup().get();
        layout(a);
        return a;
    }

    /** Drags the slide-to-confirm handle from its left end to the right end. */
    public static void slide(Activity a) {
        layout(a);
        View s = a.findViewById(R.id.slide2);
        assertTrue(s.isShown());
        // All three events share the down time t, and the move and up come 10 ms and 20 ms later.
        // x starts 2 px from the left edge and ends on the last pixel column, getWidth() - 1.
        long t = SystemClock.uptimeMillis();
        // The drag runs along the handle's vertical middle, so the touch stays inside the view.
        float y = s.getHeight() / 2f;
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, s.getWidth() - 1, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, s.getWidth() - 1, y, 0));
        // Whatever the slide's completion posts, such as dialogs, printing or requests, starts on
        // the main looper here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    static int count(String s, String regex) {
        int n = 0;
        // Counts non-overlapping matches; for example, count("Serial No : A\nSerial No : B",
        // "Serial No") is 2.
        for (Matcher m = Pattern.compile(regex).matcher(s); m.find(); ) n++;
        return n;
    }

    static String serverStock() throws Exception {
        // The server's pin stock for POS key PK101A as CSV. Checks look for a serial followed by a
        // comma, so "SN700001," cannot match a longer serial that starts with the same digits.
        return TestSupport.get("pins_csv?poskey=PK101A");
    }

    /** The printer screen for a sale, connected to the saved printer, with Preview tapped. */
    static BluetoothPrintActivity btScreen(Intent sale) {
        // On start the screen connects to the saved printer, and the toast shows that the
        // connection is made. confirm_voucher is the Preview button the method taps.
        BluetoothPrintActivity p = start(BluetoothPrintActivity.class, sale);
        // The assertion fails when the connection is not made within 30 s.
        assertTrue(TestSupport.idleUntil(() -> "Printer Connected Success".equals(toast())));
        p.findViewById(R.id.confirm_voucher).performClick();
        return p;
    }

    // ---- jobs ----

    @Test
    public void voucherSaleScreen() {
        // retailer1 in Bluetooth mode, so a submitted sale goes to BluetoothPrintActivity.
        MainActivity home = home("retailer1", "2");
        GridView grid = openOperator(home, 0);
        // Operator 0 has three denominations: row 0 is USD 5 with 3 pins in stock and row 1 is 10
        // with 2.
        assertEquals(3, grid.getCount());
        View five = grid.getChildAt(0), ten = grid.getChildAt(1);
        assertEquals("USD 5", text(five, R.id.price));
        assertEquals("3", text(five, R.id.stock_qty));
        assertEquals("2", text(ten, R.id.stock_qty));

        // Submitting an empty cart shows an alert and starts nothing.
        home.findViewById(R.id.submit_ticketsale).performClick();
        assertEquals("Sorry ! No pin select", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // cart totals are rebuilt over every row: 2 x 5, then minus one, then 2 typed on 10 added to what is there
        click(five, R.id.ib_addnew, 2);
        // Two pins of 5 give a quantity of 2 and a net amount of 2 × 5 = 10.0.
        assertEquals("2", text(home, R.id.total_qty));
        assertEquals("10.0", text(home, R.id.net_amount));
        assertEquals("Available", toast());
        // After these two clicks the cart holds one 5 and one 10.
        click(five, R.id.ib_remove, 1);
        click(ten, R.id.ib_addnew, 1);
        // an empty entry adds nothing; stock is checked for the row's 1 x 10 (2 in stock), not the cart's 3 pins
        click(five, R.id.ib_addnew, 1);
        // Tapping the quantity field opens an entry dialog. Pressing OK with nothing typed leaves
        // the 10 row at 1.
        ten.findViewById(R.id.editTextQuantity).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", text(ten, R.id.editTextQuantity));
        assertEquals("Available", toast());
        // The 5 row drops back to 1, and the typed 2 is added to the 10 row's 1, giving 3. Totals
        // are 4 pins and 5 + 3 × 10 = 35.0, and the toast is Not Available because 3 tens exceed
        // the 2 in stock.
        click(five, R.id.ib_remove, 1);
        ten.findViewById(R.id.editTextQuantity).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        findEdit(d.getWindow().getDecorView()).setText("2");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", text(ten, R.id.editTextQuantity));
        assertEquals("4", text(home, R.id.total_qty));
        assertEquals("35.0", text(home, R.id.net_amount));
        assertEquals("Not Available", toast());

        // the ticket counters
        home.findViewById(R.id.adultIncbtn).performClick();
        home.findViewById(R.id.childincbtn).performClick();
        assertEquals("200", text(home, R.id.adult_total_amount));
        assertEquals("300", text(home, R.id.grand_total));
        // The other counter is at 0, so decrementing it only shows the toast.
        home.findViewById(R.id.otherdecbtn).performClick();
        assertEquals("Value can't be less than 0", toast());

        // stock check: 3 x 10 with 2 in stock is refused, 2 x 10 goes to the Bluetooth print screen
        home.findViewById(R.id.submit_ticketsale).performClick();
        // The alert names the denomination and the quantity asked for, and no activity starts.
        assertEquals("10  :->  3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The 10 row drops to 2, within stock. The cart is 5 + 2 × 10 = 25.0, and the submit
        // starts the print screen at once, so no waiting is needed.
        click(ten, R.id.ib_remove, 1);
        home.findViewById(R.id.submit_ticketsale).performClick();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothPrintActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("voucher", i.getStringExtra("from"));
        // For retailer1, directsell is "false"; for manager1 it is "true" in directSell.
        assertEquals("false", i.getStringExtra("directsell"));
        assertEquals("25.0", i.getStringExtra("netAmount"));
    }

    /**
     * Depth-first search for the first EditText under v, such as the quantity dialog's input.
     * Returns null if there is none.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void bluetoothPrinting() throws Exception {
        MainActivity home = home("retailer1", "2");
        // The printer is paired but not saved as the app's printer yet.
        bluetooth(true, false);
        // One USD 5 pin from row 0. The intent is reused for each of the four print screens below.
        Intent sale = sell(home, 0, 0, 1);

        // no printer saved: sliding offers to connect, the device list gives the paired printer
        BluetoothPrintActivity p = start(BluetoothPrintActivity.class, sale);
        // With no saved printer, the print screen starts the pairing screen as it opens.
        assertNotNull(TestSupport.waitForStart(BluetoothPairedPref.class));
        p.findViewById(R.id.confirm_voucher).performClick();
        assertEquals("1", text(p, R.id.total_preview_qty));
        assertEquals("5.0", text(p, R.id.net_preview_amount));
        // With printing ticked and no connection, the slide brings up the Bluetooth alert instead
        // of printing.
        p.findViewById(R.id.print_voucht_checkbox).performClick();
        slide(p);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth Print Alert", shadowOf(alert).getTitle().toString());
        // The positive button starts DeviceListActivity for a result.
        press(alert, DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        DeviceListActivity list = start(DeviceListActivity.class, pick);
        ((ListView) list.findViewById(R.id.paired_devices)).performItemClick(((ListView) list.findViewById(R.id.paired_devices)).getChildAt(0), 0, 0);
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertTrue(TestSupport.idleUntil(() -> p.printService.isConnected()));

        // print: logo, retailer, amount, pin, recharge code, date, serial, expiry
        slide(p);
        // The sale is recorded for reprint once printed, so a reprint list of size 1 means the
        // print has finished.
        DatabaseHandler db = new DatabaseHandler(p);
        assertTrue(TestSupport.idleUntil(() -> db.getReprintPinsList().size() == 1));
        String out = printed("bt-printer.txt");
        // The output file holds the logo as an image marker line followed by the receipt text
        // lines.
        assertTrue(out, out.startsWith("[image 24x24]\nRetailer: Retailer One\nUSD 5\n-----Voucher Pin-----"));
        // The pin is printed as three groups of four digits before the recharge code and the
        // dates.
        assertTrue(out, Pattern.compile("\\d{4} \\d{4} \\d{4}\n-+\nTo recharge \\*805\\*Pin#\nTxn Date : \\d\\d/\\d\\d/\\d{4}\nSerial No : SN700001\nExpire Date : 90\n").matcher(out).find());
        // the pin is used, reported to the server and kept for reprint
        TestSupport.settle();
        // settle waits for the pin to be reported. The serial is then gone from the server's
        // stock, and the local count drops from 3 to 2.
        assertFalse(serverStock().contains("SN700001,"));
        assertEquals("2", db.getPinsQty("1", "5"));
        assertEquals("SN700001", db.getReprintPinsList().get(0).get(2));

        // QR codes: the next fresh pin shown, not printed (the printer saved now)
        bluetooth(true, true);
        BluetoothPrintActivity q = btScreen(sale);
        q.findViewById(R.id.view_qr).performClick();
        slide(q);
        // The QR path shows the next fresh pin, SN700002, as a single QR code with the USSD text
        // and prints nothing. The server still removes it from stock.
        assertTrue(q.findViewById(R.id.qr_preview).isShown());
        assertEquals(1, ((ViewGroup) q.findViewById(R.id.qr_code_container)).getChildCount());
        assertTrue(((TextView) q.findViewById(R.id.qr_code_with_ussd)).getText().toString().startsWith("*805*"));
        TestSupport.settle();
        assertFalse(serverStock().contains("SN700002,"));

        // print and SMS together: sent through the server and printed
        BluetoothPrintActivity ps = btScreen(sale);
        ps.findViewById(R.id.print_voucht_checkbox).performClick();
        ps.findViewById(R.id.sms_voucht_checkbox).performClick();
        ((EditText) ps.findViewById(R.id.mobile_number)).setText("71234567");
        slide(ps);
        assertTrue(TestSupport.idleUntil(() -> printed("bt-printer.txt").contains("Serial No : SN700003")));
        TestSupport.settle();
        assertEquals("0", db.getPinsQty("1", "5"));
        // Two serials are in the output, SN700001 and SN700003; the QR sale added none.
        assertEquals(2, count(printed("bt-printer.txt"), "Serial No"));

        // no pin left for the cart: refused before anything is sent
        BluetoothPrintActivity none = btScreen(sale);
        none.findViewById(R.id.sms_voucht_checkbox).performClick();
        ((EditText) none.findViewById(R.id.mobile_number)).setText("71234567");
        slide(none);
        assertEquals("Not Available", TestSupport.alert());
    }

    @Test
    public void smsAndDuplicatePrint() throws Exception {
        MainActivity home = home("retailer1", "2");
        bluetooth(true, true);
        // One pin of 10 from row 1, which has 2 in stock locally.
        Intent sale = sell(home, 0, 1, 1);
        BluetoothPrintActivity p = btScreen(sale);
        p.findViewById(R.id.sms_voucht_checkbox).performClick();
        // the mobile's length is checked against the operator's limits (Cedar: 8 to 10)
        for (String bad : new String[]{"7123456", "71234567890"}) {
            ((EditText) p.findViewById(R.id.mobile_number)).setText(bad);
            slide(p);
            assertEquals("Mobile Length Between 8 To 10", toast());
        }
        ((EditText) p.findViewById(R.id.mobile_number)).setText("71234567");
        // no answer from the server: nothing is sold
        TestSupport.stopServer();
        slide(p);
        assertTrue(TestSupport.idleUntil(() -> "Technical Server Error".equals(TestSupport.alert())));
        assertEquals("2", new DatabaseHandler(p).getPinsQty("1", "10"));
        // stopServer cleared the started mark, so this starts a new server with seed state. It
        // does not just reset the old one.
        TestSupport.startServer();
        slide(p);
        // The sale is SMS only, so printing-done appears but the printer file stays empty, the
        // serial leaves the server's stock, and the count drops to 1.
        assertTrue(TestSupport.idleUntil(() -> p.findViewById(R.id.printingDoneView).isShown()));
        TestSupport.settle();
        assertFalse(serverStock().contains("SN700004,"));
        assertEquals("1", new DatabaseHandler(p).getPinsQty("1", "10"));
        assertEquals("", printed("bt-printer.txt"));

        // duplicate print: nothing printed yet, then after a print the reprint screen opens
        p.findViewById(R.id.mPrint).performClick();
        assertEquals("Sorry No data to reprint", toast());
        // A printed sale adds a reprint entry, after which mPrint starts
        // LastOrderRePrintScreenFragment.
        BluetoothPrintActivity q = btScreen(sale);
        q.findViewById(R.id.print_voucht_checkbox).performClick();
        slide(q);
        assertTrue(TestSupport.idleUntil(() -> new DatabaseHandler(q).getReprintPinsList().size() == 1));
        layout(q);
        q.findViewById(R.id.mPrint).performClick();
        assertNotNull(TestSupport.waitForStart(LastOrderRePrintScreenFragment.class));
    }

    @Test
    public void directSell() throws Exception {
        // For manager1, stock counts are hidden on the grid, sales carry directsell "true" and the
        // SMS option is gone from the print screen.
        MainActivity home = home("manager1", "2");
        bluetooth(true, true);
        GridView grid = openOperator(home, 0);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.stock_view_container).getVisibility());
        home.onBackPressed();
        // Two pins of USD 5 from row 0, sold directly.
        Intent sale = sell(home, 0, 0, 2);
        assertEquals("true", sale.getStringExtra("directsell"));
        BluetoothPrintActivity p = btScreen(sale);
        assertEquals(View.GONE, p.findViewById(R.id.sms_voucht_checkbox).getVisibility());
        p.findViewById(R.id.print_voucht_checkbox).performClick();
        slide(p);
        // Both pins are printed, with serials from the SN7000 series, and both are kept for
        // reprint.
        assertTrue(TestSupport.idleUntil(() -> count(printed("bt-printer.txt"), "Serial No : SN7000") == 2));
        assertEquals(2, new DatabaseHandler(p).getReprintPinsList().size());

        BluetoothPrintActivity q = btScreen(sale);
        q.findViewById(R.id.view_qr).performClick();
        slide(q);
        // The QR path shows one code for each pin in the cart, so two.
        assertTrue(TestSupport.idleUntil(() -> ((ViewGroup) q.findViewById(R.id.qr_code_container)).getChildCount() == 2));

        // the server refuses: only 3 Cedar 20 in its stock
        BluetoothPrintActivity r = btScreen(sell(home, 0, 2, 4));
        r.findViewById(R.id.print_voucht_checkbox).performClick();
        slide(r);
        // The server's refusal text is shown as a toast.
        assertTrue(TestSupport.idleUntil(() -> "Not enough stock for Cedar 20".equals(toast())));
    }

    @Test
    public void pairing() {
        home("retailer1", "2");
        // Bluetooth is off and no printer is saved.
        bluetooth(false, false);
        // The screen is started with a null intent, so it has no extras.
        BluetoothPairedPref pref = start(BluetoothPairedPref.class, null);
        // Bluetooth off: the app asks to turn it on, then lists the paired devices
        Intent enable = shadowOf(pref).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter is turned on before RESULT_OK is delivered, so the screen then finds it
        // enabled and opens the device list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(pref).receiveResult(enable, Activity.RESULT_OK, null);
        Intent pick = shadowOf(pref).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        DeviceListActivity list = start(DeviceListActivity.class, pick);
        ListView lv = (ListView) list.findViewById(R.id.paired_devices);
        // Each row of the device list shows the device name, a newline, and its address.
        assertEquals("BT-Printer\n" + MAC, ((TextView) lv.getChildAt(0)).getText().toString());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(MAC, result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        shadowOf(pref).receiveResult(pick, Activity.RESULT_OK, result);
        // Confirming the dialog saves the choice, and the screen then shows the device name.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("BT-Printer", text(pref, R.id.tvContent));

        // shown next time, and the print screen connects to it
        BluetoothPairedPref again = start(BluetoothPairedPref.class, null);
        assertEquals(MAC, text(again, R.id.tvDescription));
        // These extras are enough for the print screen to open and connect to the saved printer.
        start(BluetoothPrintActivity.class, new Intent().putExtra("from", "voucher").putExtra("directsell", "false"));
        assertTrue(TestSupport.idleUntil(() -> "Printer Connected Success".equals(toast())));
    }

    @Test
    public void aPinIsNeverIssuedTwice() throws Exception {
        MainActivity home = home("retailer1", "2");
        bluetooth(true, true);
        // One pin of the first denomination of operator 1 (Pine 5); the same intent is sold twice.
        Intent sale = sell(home, 1, 0, 1);
        // Each round waits for its k-th printed serial, then settles so that the stock update is
        // in place before the next round.
        for (int n = 0; n < 2; n++) {
            BluetoothPrintActivity p = btScreen(sale);
            p.findViewById(R.id.print_voucht_checkbox).performClick();
            slide(p);
            final int k = n + 1;
            assertTrue(TestSupport.idleUntil(() -> count(printed("bt-printer.txt"), "Serial No") == k));
            TestSupport.settle();
        }
        String out = printed("bt-printer.txt");
        // The two rounds issue consecutive serials, SN700006 and SN700007.
        assertTrue(out, out.contains("Serial No : SN700006") && out.contains("Serial No : SN700007"));
        // Each pin stands on its own line; the first two found must differ.
        Matcher m = Pattern.compile("\n(\\d{4} \\d{4} \\d{4})\n").matcher(out);
        assertTrue(m.find());
        String first = m.group(1);
        assertTrue(m.find());
        assertFalse(first.equals(m.group(1)));
        // the Pine 5 stock is gone: a further sale gets the stock alert
        openOperator(home, 1);
        click(((GridView) home.findViewById(R.id.grid_op)).getChildAt(0), R.id.ib_addnew, 1);
        home.findViewById(R.id.submit_ticketsale).performClick();
        assertEquals("5  :->  1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
