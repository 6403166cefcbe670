package printer;

import static info.brasanor.slidingmenu.TestSupport.printed;
import static info.brasanor.slidingmenu.TestSupport.text;
import static info.brasanor.slidingmenu.VoucherPrintTest.bluetooth;
import static info.brasanor.slidingmenu.VoucherPrintTest.home;
import static info.brasanor.slidingmenu.VoucherPrintTest.layout;
import static info.brasanor.slidingmenu.VoucherPrintTest.sell;
import static info.brasanor.slidingmenu.VoucherPrintTest.slide;
import static info.brasanor.slidingmenu.VoucherPrintTest.start;
import static info.brasanor.slidingmenu.VoucherPrintTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.duict.R;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import info.brasanor.slidingmenu.DatabaseHandler;
import info.brasanor.slidingmenu.LastOrderRePrintScreenFragment;
import info.brasanor.slidingmenu.MainActivity;
import info.brasanor.slidingmenu.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The USB printer screen, its test-print panels and the reprint screen, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class UsbPrintTest {
    static final String USB = "usb-printer.txt";

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void paperBack() {
        UsbThermalPrinter.paperOut = false;
    }

    static UsbPrinterActivity usbScreen(Intent sale) {
        UsbPrinterActivity p = start(UsbPrinterActivity.class, sale);
        assertTrue(TestSupport.idleUntil(() -> "USB printer stand-in 1.0".equals(text(p, R.id.print_version))));
        assertFalse(p.findViewById(R.id.topup_print).isShown());
        p.findViewById(R.id.confirm_voucher).performClick();
        return p;
    }

    static void set(UsbPrinterActivity p, int id, String value) {
        ((EditText) p.findViewById(id)).setText(value);
    }

    @Test
    public void usbPrinting() throws Exception {
        MainActivity home = home("retailer1", "1");
        Intent sale = sell(home, 0, 0, 1);
        assertEquals(UsbPrinterActivity.class.getName(), sale.getComponent().getClassName());

        UsbPrinterActivity p = usbScreen(sale);
        assertEquals("1", text(p, R.id.total_preview_qty));
        p.findViewById(R.id.print_voucht_checkbox).performClick();
        slide(p);
        assertTrue(TestSupport.idleUntil(() -> printed(USB).contains("<< www.voucher-print.example >>")));
        String out = printed(USB);
        assertTrue(out, out.matches("(?s)\\[image 24x24\\]\nRetailer: Retailer One\nUSD 5\n-----Voucher Pin-----\n\\d{4} \\d{4} \\d{4}\n-+\n"
                + "To recharge \\*805\\*Pin#\nTxn Date : [\\d/]{10}\nSerial No : SN700001\nExpire Date : 90\n<< www.voucher-print.example >>\n\\[walk 2\\]\n"));
        TestSupport.settle();
        assertFalse(TestSupport.get("pins_csv?poskey=PK101A").contains("SN700001,"));
        assertEquals(1, new DatabaseHandler(p).getReprintPinsList().size());

        // print and SMS, then QR codes
        UsbPrinterActivity ps = usbScreen(sale);
        ps.findViewById(R.id.print_voucht_checkbox).performClick();
        ps.findViewById(R.id.sms_voucht_checkbox).performClick();
        set(ps, R.id.mobile_number, "71234567");
        slide(ps);
        assertTrue(TestSupport.idleUntil(() -> printed(USB).contains("Serial No : SN700002")));
        UsbPrinterActivity q = usbScreen(sale);
        q.findViewById(R.id.view_qr).performClick();
        slide(q);
        assertTrue(q.findViewById(R.id.qr_preview).isShown());
        assertEquals(1, ((ViewGroup) q.findViewById(R.id.qr_code_container)).getChildCount());
        TestSupport.settle();
        assertEquals("0", new DatabaseHandler(p).getPinsQty("1", "5"));
        // no pin left for the cart: refused before anything is sent
        UsbPrinterActivity none = usbScreen(sale);
        none.findViewById(R.id.sms_voucht_checkbox).performClick();
        set(none, R.id.mobile_number, "71234567");
        slide(none);
        assertEquals("Not Available", TestSupport.alert());

        // SMS only: sent through the server, nothing printed
        UsbPrinterActivity sms = usbScreen(sell(home, 0, 1, 1));
        sms.findViewById(R.id.sms_voucht_checkbox).performClick();
        set(sms, R.id.mobile_number, "71234567");
        TestSupport.stopServer();
        slide(sms);
        assertTrue(TestSupport.idleUntil(() -> "Technical Server Error".equals(TestSupport.alert())));
        TestSupport.startServer();
        slide(sms);
        assertTrue(TestSupport.idleUntil(() -> sms.findViewById(R.id.printingDoneView).isShown()));
        TestSupport.settle();
        assertFalse(TestSupport.get("pins_csv?poskey=PK101A").contains("SN700004,"));
        assertFalse(printed(USB).contains("SN700004"));

        // the printer's status: without paper the print is refused
        UsbThermalPrinter.paperOut = true;
        UsbPrinterActivity np = usbScreen(sell(home, 0, 1, 1));
        np.findViewById(R.id.print_voucht_checkbox).performClick();
        slide(np);
        assertEquals("USB Print Alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(printed(USB).contains("SN700005"));
    }

    @Test
    public void usbDirectSell() {
        MainActivity home = home("manager1", "1");
        UsbPrinterActivity p = usbScreen(sell(home, 1, 1, 2));
        assertEquals(View.GONE, p.findViewById(R.id.mobile_number).getVisibility());
        p.findViewById(R.id.print_voucht_checkbox).performClick();
        slide(p);
        assertTrue(TestSupport.idleUntil(() -> printed(USB).split("USD 25\n").length == 3));
        assertTrue(printed(USB).contains("To recharge *805*Pin#"));
    }

    @Test
    public void testPrintPanels() throws Exception {
        home("retailer1", "1");
        UsbPrinterActivity p = start(UsbPrinterActivity.class, new Intent().putExtra("from", "voucher").putExtra("directsell", "false"));
        p.findViewById(R.id.index_pic).performClick();
        assertTrue(p.findViewById(R.id.print_code_and_pic).isShown());
        assertFalse(p.findViewById(R.id.print_text).isShown());

        set(p, R.id.set_Barcode, "12345678");
        p.findViewById(R.id.print_barcode).performClick();
        assertTrue(TestSupport.idleUntil(() -> printed(USB).endsWith("12345678\n[walk 20]\n")));
        set(p, R.id.set_Qrcode, "hello");
        p.findViewById(R.id.print_qrcode).performClick();
        assertTrue(TestSupport.idleUntil(() -> printed(USB).endsWith("[image 256x256]\nhello\n[walk 20]\n")));
        set(p, R.id.set_paperWalk, "0");
        p.findViewById(R.id.print_paperWalk).performClick();
        assertEquals(p.getString(R.string.walk_paper_intput_value), toast());
        set(p, R.id.set_paperWalk, "10");
        p.findViewById(R.id.print_paperWalk).performClick();
        assertTrue(TestSupport.idleUntil(() -> printed(USB).endsWith("[walk 10]\n")));
        assertTrue("the wait dialog goes when the print is over", TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        set(p, R.id.edittext_maker_search_distance, "256");
        p.findViewById(R.id.button_maker).performClick();
        assertEquals(p.getString(R.string.maker_error), toast());

        p.findViewById(R.id.button_print_picture).performClick();
        assertTrue(TestSupport.idleUntil(() -> p.getString(R.string.not_find_picture).equals(toast())));
        try (FileOutputStream f = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "111.bmp"))) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        p.findViewById(R.id.button_print_picture).performClick();
        assertTrue(TestSupport.idleUntil(() -> printed(USB).endsWith("[image 40x20]\n[walk 20]\n")));

        // no paper and low battery
        UsbThermalPrinter.paperOut = true;
        p.findViewById(R.id.print_paperWalk).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && p.getString(R.string.noPaper).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 1).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        p.findViewById(R.id.print_barcode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(p.getString(R.string.LowBattery), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the example texts
        p.findViewById(R.id.index_text).performClick();
        assertTrue(p.findViewById(R.id.print_text).isShown());
        p.findViewById(R.id.getZhPrintExample).performClick();
        assertTrue(text(p, R.id.set_content).contains("烧烤"));
        p.findViewById(R.id.getFrPrintExample).performClick();
        assertTrue(text(p, R.id.set_content).startsWith("\nÀÁÂ"));
        p.findViewById(R.id.clearText).performClick();
        assertEquals("", text(p, R.id.set_content));
    }

    @Test
    public void reprint() {
        MainActivity home = home("retailer1", "1");
        UsbPrinterActivity p = usbScreen(sell(home, 0, 0, 2));
        p.findViewById(R.id.print_voucht_checkbox).performClick();
        slide(p);
        assertTrue(TestSupport.idleUntil(() -> printed(USB).contains("Serial No : SN700002")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(p.findViewById(R.id.printingDoneView).isShown());
        p.findViewById(R.id.print_content).performClick();
        Intent i = TestSupport.waitForStart(LastOrderRePrintScreenFragment.class);

        LastOrderRePrintScreenFragment r = start(LastOrderRePrintScreenFragment.class, i);
        RecyclerView list = (RecyclerView) r.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("SN700001", text(r, R.id.tvContent));
        r.findViewById(R.id.btnPrint).performClick();
        assertEquals("Sorry no voucher to print", toast());
        r.findViewById(R.id.select_button).performClick();
        assertEquals(r.getString(R.string.deselect_all), text(r, R.id.select_button));
        r.findViewById(R.id.select_button).performClick();
        assertEquals(r.getString(R.string.select_all), text(r, R.id.select_button));
        r.findViewById(R.id.select_button).performClick();
        r.findViewById(R.id.btnPrint).performClick();
        assertTrue(TestSupport.idleUntil(() -> printed(USB).split("Duplicate\n").length == 3));
        assertTrue(printed(USB).contains("Duplicate\nRetailer: Retailer One\nUSD 5\n"));

        // in Bluetooth mode the same screen prints on the Bluetooth printer
        new DatabaseHandler(r).setPrinterMode("2");
        bluetooth(true, true);
        LastOrderRePrintScreenFragment b = start(LastOrderRePrintScreenFragment.class, i);
        assertTrue(TestSupport.idleUntil(() -> "Printer Connected Success".equals(toast())));
        layout(b);
        ((RecyclerView) b.findViewById(R.id.recyclerView)).getChildAt(1).findViewById(R.id.chbContent).performClick();
        b.findViewById(R.id.btnPrint).performClick();
        assertTrue(TestSupport.idleUntil(() -> printed("bt-printer.txt").contains("Serial No: SN700002")));
        assertTrue(printed("bt-printer.txt").matches("(?s)\\[image \\d+x\\d+\\]\nDuplicate\nRetailer: Retailer One\nUSD 5\n.*"));
        assertFalse(printed("bt-printer.txt").contains("SN700001"));
    }
}
