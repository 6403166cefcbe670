/*
 * Drives the screens after sign-in against TestSupport's server. It covers home with its balance,
 * welcome line and operator tiles, each drawer entry and the way back, and the printer and
 * language settings. It also covers local stock and the forgot-password, app-pin and
 * network-status screens around sign-in. Most tests start from TestSupport.home, which signs in
 * and returns the home activity. The screen helper reads whichever fragment fills frame_container,
 * and the back helper presses back and lets queued work settle.
 */
package info.brasanor.slidingmenu;

import static info.brasanor.slidingmenu.TestSupport.alert;
import static info.brasanor.slidingmenu.TestSupport.drawer;
import static info.brasanor.slidingmenu.TestSupport.network;
import static info.brasanor.slidingmenu.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.duict.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, the drawer and its screens, the settings, local stock and the small screens around sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    private static Object screen(MainActivity main) {
        // Screens use both the support and the framework fragment manager, so both are checked.
        Object f = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return f != null ? f : main.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        // Settling lets the fragment transaction run before the next check.
        TestSupport.settle();
    }

    @Test
    public void homeShowsBalanceWelcomeOperatorsAndOpensTheVoucherSale() throws Exception {
        MainActivity main = TestSupport.home("retailer1", "pass1234").get();
        // The balance shows with two decimals and the currency, and the welcome line adds the firm
        // name to the label.
        assertEquals("5000.00 USD", text(main, R.id.window_name));
        assertEquals(main.getString(R.string.lbl_welcome) + "Corner Shop", text(main, R.id.firm_name));
        RecyclerView tiles = (RecyclerView) main.findViewById(R.id.recycler_view);
        // retailer1's three operators give three tiles, and the second one is Pine.
        assertEquals(3, tiles.getChildCount());
        assertEquals("Pine", text(tiles.getChildAt(1), R.id.op_title));

        // the server's balance moves (a top-up of 100); tapping the balance shows it
        TestSupport.get("topup?username=retailer1&password=pass1234&operator_id=1&mobile=71000009&amount=100");
        // Tapping the title asks the server again: 5000.00 minus the 100 is the 4900.00 awaited
        // below.
        main.findViewById(R.id.title).performClick();
        assertEquals("the UI thread does not wait for the answer", "5000.00 USD", text(main, R.id.window_name));
        assertTrue(TestSupport.idleUntil(() -> text(main, R.id.window_name).equals("4900.00 USD")));

        tiles.getChildAt(1).performClick();
        TestSupport.settle();
        assertTrue(screen(main) instanceof VoucherSaleFragment);
        // Tapping a tile stores the operator id, its tile position and the logo URL from operator
        // row index 9 in MainActivity's static fields.
        assertEquals("2", MainActivity.selected_op_id);
        assertEquals(1, MainActivity.selected_op_position);
        assertEquals(new DatabaseHandler(main).getOperatorNew().get(1).get(9), MainActivity.selected_op_voucher_url);
        back(main);
        // Back from the sale screen returns to the tile screen.
        assertTrue(screen(main) instanceof TicketSale2Fragment);
    }

    @Test
    public void drawerOpensEachScreenAndBackGoesHome() {
        MainActivity main = TestSupport.home("manager1", "pass1234").get();
        // Drawer positions match array indices; index 0 is home itself and is skipped.
        Class<?>[] screens = {TicketSale2Fragment.class, LocalStockView.class, FundTransferFragment.class,
                TopupFragment.class, FragmentDueCollection.class, FragmentAddUserPurchaseOrder.class,
                LastOrderRePrintScreenFragment.class, Notifications.class, BluetoothPairedPref.class,
                PrinterSettingFragment.class, LanguageSettingFragment.class, ChangePasswordActivity.class};
        for (int pos = 1; pos < screens.length; pos++) {
            drawer(main, pos);
            // ChangePasswordActivity is a separate activity, so its intent is checked and back
            // must finish it; the others are fragments that replace home until back.
            if (android.app.Activity.class.isAssignableFrom(screens[pos])) {
                Intent started = shadowOf(main).getNextStartedActivity();
                assertEquals(screens[pos].getName(), started.getComponent().getClassName());
                android.app.Activity screen = Robolectric.buildActivity(screens[pos].asSubclass(android.app.Activity.class), started).setup().get();
                TestSupport.settle();
                screen.onBackPressed();
                assertTrue(pos + " back", screen.isFinishing());
            } else {
                assertTrue(pos + " " + screen(main), screens[pos].isInstance(screen(main)));
                back(main);
            }
            // Whatever was opened, home's fragment and heading come back.
            assertTrue(pos + " " + screen(main), screen(main) instanceof TicketSale2Fragment);
            assertEquals(main.getString(R.string.nav_home), text(main, R.id.txt_heading));
        }
    }

    @Test
    public void printerSettingIsSavedAndShownNextTime() {
        MainActivity main = TestSupport.home("retailer1", "pass1234").get();
        drawer(main, 9);
        // With no saved choice, the USB option is checked.
        assertTrue(((RadioButton) main.findViewById(R.id.usbp)).isChecked());
        main.findViewById(R.id.bluetoothp).performClick();
        // setmode saves the selected radio button, and reopening the screen shows that it
        // persisted.
        main.findViewById(R.id.setmode).performClick();
        assertEquals("Bluetooth Printer Set", ShadowToast.getTextOfLatestToast());
        back(main);
        drawer(main, 9);
        assertTrue(((RadioButton) main.findViewById(R.id.bluetoothp)).isChecked());
        main.findViewById(R.id.usbp).performClick();
        main.findViewById(R.id.setmode).performClick();
        back(main);
        drawer(main, 9);
        assertTrue(((RadioButton) main.findViewById(R.id.usbp)).isChecked());
    }

    @Test
    public void languageChoiceIsKeptAndTheAppRestartsInIt() {
        MainActivity main = TestSupport.home("retailer1", "pass1234").get();
        drawer(main, 10);
        assertEquals("Current language: Auto (system language)", text(main, R.id.tv_user_select));
        int[] buttons = {R.id.btn_cn, R.id.btn_traditional, R.id.btn_en, R.id.btn_auto};
        // The home heading expected in each chosen language; the auto choice gives English on the
        // test device.
        String[] homes = {"首页", "首頁", "Home", "Home"};
        String[] labels = {"当前语言：简体中文", "目前語言：繁體中文", "Current language: English", "Current language: Auto (system language)"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Each choice finishes the activity and starts it again, and the restarted instance
            // shows the heading in the new language.
            assertTrue(main.isFinishing());
            Intent restart = TestSupport.waitForStart(MainActivity.class);
            main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            TestSupport.settle();
            assertEquals(homes[i], text(main, R.id.txt_heading));
            drawer(main, 10);
            assertEquals(labels[i], text(main, R.id.tv_user_select));
        }
    }

    @Test
    public void localStockListsPinsByOperatorPriceAndStatus() {
        MainActivity main = TestSupport.home("retailer1", "pass1234").get();
        DatabaseHandler db = new DatabaseHandler(main);
        // One Cedar pin at price 5 is sold before stock opens.
        db.pinstatusUpdate(db.getPinNumber("1", "5", "1").get(0).get(0)); // one Cedar 5 sold
        drawer(main, 1);
        ListView list = (ListView) main.findViewById(R.id.list_view);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView status = (TextView) row.findViewById(R.id.status);
            rows.append(text(row, R.id.op_name)).append(' ').append(text(row, R.id.price)).append(' ')
                    .append(status.getText()).append(' ').append(text(row, R.id.stock_qty)).append(' ')
                    .append(status.getCurrentTextColor() == main.getResources().getColor(R.color.red) ? "red" : "green").append(';');
        }
        // One row per operator, price and status; the used group is red and the fresh ones green,
        // and the counts add up to the seven pins retailer1 holds.
        assertEquals("Cedar 5 used 1 red;Cedar 5 fresh 2 green;Cedar 10 fresh 2 green;Pine 5 fresh 2 green;", rows.toString());
    }

    @Test
    public void localStockWithoutPinsAlertsThenGoesHome() {
        MainActivity main = TestSupport.home("manager1", "pass1234").get();
        drawer(main, 1);
        // manager1 holds no pins, so the screen alerts, and OK returns home.
        assertEquals("There is no pins into stock", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertTrue(screen(main) instanceof TicketSale2Fragment);
    }

    @Test
    public void forgotPasswordSendsTheUsernameAndShowsTheReply() {
        ActivitySignin signin = Robolectric.buildActivity(ActivitySignin.class).setup().get();
        TestSupport.clickText(signin, R.string.lbl_forgot_password);
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                TestSupport.waitForStart(ForgotPasswordActivity.class)).setup().get();
        forgot.findViewById(R.id.btn_forgot_password).performClick();
        // Without a username the alert asks for one.
        assertEquals(forgot.getString(R.string.lbl_info_enter_username), alert());
        ((EditText) forgot.findViewById(R.id.forgot_username)).setText("retailer1");
        forgot.findViewById(R.id.btn_forgot_password).performClick();
        // The server's reply is shown in an alert once it arrives.
        assertTrue(TestSupport.idleUntil(() -> "Your password has been sent to the registered mobile ending 0001".equals(alert())));
    }

    @Test
    public void appPinOpensHomeOnlyWithTheRightPin() {
        TestSupport.signIn("retailer1", "pass1234");
        // An enabled app pin makes the next start of sign-in open the pin screen.
        new DatabaseHandler(app).setApp_pin("2468", "true");
        Robolectric.buildActivity(ActivitySignin.class).setup();
        ActivityAppPin pin = Robolectric.buildActivity(ActivityAppPin.class, TestSupport.waitForStart(ActivityAppPin.class)).setup().get();
        ((EditText) pin.findViewById(R.id.app_pin)).setText("1111");
        pin.findViewById(R.id.btn_app_pin).performClick();
        assertEquals(pin.getString(R.string.lbl_wrong_app_pin), ShadowToast.getTextOfLatestToast());
        // A wrong pin toasts and starts nothing.
        assertTrue(shadowOf(pin).getNextStartedActivity() == null);
        ((EditText) pin.findViewById(R.id.app_pin)).setText("2468");
        pin.findViewById(R.id.btn_app_pin).performClick();
        Intent home = shadowOf(pin).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The right pin opens home with the same Tag as a normal sign-in.
        assertEquals("home", home.getStringExtra("Tag"));
    }

    @Test
    public void signInNetworkStatusFollowsConnectivity() {
        ActivitySignin signin = Robolectric.buildActivity(ActivitySignin.class).setup().get();
        ImageView logo = (ImageView) signin.findViewById(R.id.is_net_logo);
        network(false);
        // After network(false) changes the simulated state, the connectivity broadcast makes the
        // sign-in screen swap its logo and status text.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.settle();
        assertEquals(R.drawable.not_connected, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertTrue(shown(signin.getWindow().getDecorView(), "Network Status: disconnected"));
        network(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.settle();
        assertEquals(R.drawable.connected, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals the given string.
     */
    private static boolean shown(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shown(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
