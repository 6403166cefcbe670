/*
 * Hosts the main screen: it builds the toolbar and navigation drawer, publishes shared views and
 * the selected operator through static fields, and swaps screens into frame_container. onCreate
 * must run before any fragment uses txt_heading, waiting or toolbar, because those statics are
 * assigned there. Drawer taps and the launch Tag both go through displayView, which picks a
 * platform fragment, a support fragment or an activity. show() then keeps only one kind of
 * fragment in the container. Back returns to Home from any other screen.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.duict.R;

import info.brasanor.slidingmenu.adapter.NavDrawerListAdapter;
import info.brasanor.slidingmenu.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.Random;

import utils.LocalManageUtil;

/**
 * The screen after sign-in: a toolbar, the navigation drawer and frame_container, which holds Home
 * (TicketSale2Fragment) or the screen chosen in the drawer.
 */
public class MainActivity extends AppCompatActivity {
    public static String current_screen = "home";
    /**
     * Selected operator, written by NumberedAdapter on a tile tap and by TopupFragment before a
     * receipt; static so other screens can read it without arguments.
     */
    public static String selected_op_id = "";
    public static int selected_op_position;
    public static String selected_op_instruction = "";
    public static String selected_op_voucher_url = "";
    /**
     * Views of this activity shared with fragments; they are null until onCreate runs, and each
     * onCreate overwrites them.
     */
    public static TextView txt_heading;
    public static View appversion;
    public static View toolbar;
    public static View waiting;

    /**
     * Bounds handed with random to db.createRandomInteger for the Uid value of the due-collection
     * request.
     */
    int START = 100000;
    long END = 999999;
    Random random = new Random();
    DatabaseHandler db;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Parallel to navMenuIcons: index i is both the drawer row and the position displayView
     * switches on, so reordering either array changes which screen a row opens.
     */
    private int[] navMenuTitles = {R.string.nav_home, R.string.lbl_local_stock, R.string.lbl_fund_transfer,
            R.string.nav_topup, R.string.nav_due_collection, R.string.lbl_info_add_user_purchase_order,
            R.string.lbl_reprint, R.string.nav_notifications, R.string.lbl_bluetooth_printer,
            R.string.lbl_printer_setting, R.string.nav_language, R.string.lbl_change_password};
    private int[] navMenuIcons = {android.R.drawable.ic_menu_view, android.R.drawable.ic_menu_agenda,
            android.R.drawable.ic_menu_send, android.R.drawable.ic_menu_call, android.R.drawable.ic_menu_recent_history,
            android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_revert, android.R.drawable.ic_dialog_email,
            android.R.drawable.stat_sys_data_bluetooth, android.R.drawable.ic_menu_preferences,
            android.R.drawable.ic_menu_mapmode, android.R.drawable.ic_lock_lock};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocalManageUtil.onConfigurationChanged(this);
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or Android throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        db = new DatabaseHandler(this);

        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(bar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Fragments set the heading and show the waiting indicator through these statics.
        toolbar = bar;
        txt_heading = (TextView) findViewById(R.id.txt_heading);
        appversion = findViewById(R.id.appversion);
        waiting = findViewById(R.id.waiting);
        // If the package lookup fails, the version text stays as the layout defines it.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) appversion).setText("App Version : " + info.versionCode + " (" + info.versionName + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
        for (int i = 0; i < navMenuTitles.length; i++) {
            navDrawerItems.add(new NavDrawerItem(getString(navMenuTitles[i]), navMenuIcons[i]));
        }
        mDrawerList.setAdapter(new NavDrawerListAdapter(getApplicationContext(), navDrawerItems));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed first, then the chosen screen is shown.
                mDrawerLayout.closeDrawer(mDrawerList);
                displayView(position);
            }
        });
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, bar, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the toolbar's drawer indicator to whether the drawer is open or closed right
        // now.
        mDrawerToggle.syncState();

        // The launch Tag chooses the first screen: "AddPO" opens purchase-order entry (position
        // 5), and "OverDue" shows due collection directly, skipping displayView's mode check.
        // Anything else, including "home" from reStart or no Tag at all, shows Home.
        String tag = getIntent().getStringExtra("Tag");
        if ("AddPO".equals(tag)) {
            displayView(5);
        } else if ("OverDue".equals(tag)) {
            txt_heading.setText(R.string.nav_due_collection);
            show(new FragmentDueCollection(), null);
        } else {
            displayView(0);
        }
    }

    /** Shows the screen of drawer entry {@code position}; an activity opens over Home. */
    private void displayView(int position) {
        android.app.Fragment fragment = null;
        android.support.v4.app.Fragment supportFragment = null;
        // The heading comes from the row's title first; the block after the switch overwrites it
        // with Home's title for rows that show Home.
        txt_heading.setText(navMenuTitles[position]);
        switch (position) {
            case 1:
                fragment = new LocalStockView();
                break;
            case 2:
                fragment = new FundTransferFragment();
                break;
            case 3:
                fragment = new TopupFragment();
                break;
            case 4:
                // In mode "1" due collection is a platform fragment. Otherwise a support fragment
                // in the container is replaced by Home, a sync is started, and any platform screen
                // already there stays under the due-collection heading.
                if (db.getMode().equals("1")) {
                    fragment = new FragmentDueCollection();
                    break;
                }
                if (getSupportFragmentManager().findFragmentById(R.id.frame_container) != null) {
                    show(new TicketSale2Fragment(), null);
                }
                // The URL is db.OVER_DUE, then user info column 1, then "&Uid=" and a number drawn
                // by db.createRandomInteger from START, END and random.
                new SyncronizeData(this, "main").sycnUserDueCollection(db.OVER_DUE + db.getUserInfo().get(1) + "&Uid=" + db.createRandomInteger(START, END, random), "fragment");
                break;
            case 5:
                fragment = new FragmentAddUserPurchaseOrder();
                break;
            case 6:
                startActivity(new Intent(this, LastOrderRePrintScreenFragment.class));
                break;
            case 7:
                startActivity(new Intent(this, Notifications.class));
                break;
            case 8:
                startActivity(new Intent(this, BluetoothPairedPref.class));
                break;
            case 9:
                supportFragment = new PrinterSettingFragment();
                break;
            case 10:
                supportFragment = new LanguageSettingFragment();
                break;
            case 11:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
        }
        // Rows 6, 7, 8 and 11 open an activity on top, so Home is placed underneath; row 0 is Home
        // itself. Example: tapping row 7 starts Notifications, and frame_container shows
        // TicketSale2Fragment under Home's heading.
        if (position == 0 || position == 6 || position == 7 || position == 8 || position == 11) {
            txt_heading.setText(navMenuTitles[0]);
            fragment = new TicketSale2Fragment();
        }
        // Rows whose case sets no fragment, such as row 4 outside mode "1", leave the container
        // unchanged.
        if (fragment != null || supportFragment != null) {
            show(fragment, supportFragment);
        }
    }

    /** Puts a platform or a support fragment into frame_container, removing the other kind. */
    private void show(android.app.Fragment fragment, android.support.v4.app.Fragment supportFragment) {
        // Platform and support fragments are tracked by separate managers, so a replace through
        // one manager would leave the other's fragment in the same container; the other kind is
        // removed first. fragment takes priority, and supportFragment must be non-null when
        // fragment is null.
        android.app.Fragment old = getFragmentManager().findFragmentById(R.id.frame_container);
        android.support.v4.app.Fragment oldSupport = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment != null) {
            if (oldSupport != null) {
                getSupportFragmentManager().beginTransaction().remove(oldSupport).commit();
            }
            getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        } else {
            if (old != null) {
                getFragmentManager().beginTransaction().remove(old).commit();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, supportFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. From Home, with no support fragment left in the
        // container, the default back handling applies; any other screen goes back to Home.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else if (getFragmentManager().findFragmentById(R.id.frame_container) instanceof TicketSale2Fragment
                && getSupportFragmentManager().findFragmentById(R.id.frame_container) == null) {
            super.onBackPressed();
        } else {
            displayView(0);
        }
    }

    /** Starts MainActivity afresh (at Home), so that a newly chosen language shows. */
    public static void reStart(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("Tag", "home");
        // CLEAR_TASK together with NEW_TASK drops every activity of the task before the new one
        // starts, so all screens are rebuilt; NEW_TASK also permits a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
