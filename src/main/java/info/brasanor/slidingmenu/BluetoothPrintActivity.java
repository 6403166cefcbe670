/*
 * Runs the last step of a sale. It shows either a top-up result or the voucher cart, connects a
 * Bluetooth receipt printer through PrintService, and on a slide gesture sells the cart's pins by
 * printing them, by an SMS request, or as QR codes. onCreate reads the intent extras and the
 * shared cart in VoucherSaleFragment, then onStartSetUp connects to the saved printer; printer
 * status 3 can trigger topUpPrint. onSlideDone picks a path from the radio buttons: addcredit with
 * SendDataSMSMode, SellPinsOnline, or local printing. Sold pins are then reported by
 * updatePinStatus and deleted locally.
 */
package info.brasanor.slidingmenu;

import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duict.R;
import com.github.romychab.slidetounlock.ISlideListener;
import com.github.romychab.slidetounlock.SlideLayout;
import com.github.romychab.slidetounlock.renderers.ScaleRenderer;
import com.github.romychab.slidetounlock.sliders.HorizontalSlider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.smartdevicesdk.btprinter.ICoallBack;
import com.smartdevicesdk.btprinter.PrintService;

import info.brasanor.slidingmenu.model.ConnectionBuilder;
import info.brasanor.slidingmenu.model.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.LocalManageUtil;
import utils.MCrypt;
import utils.PrintCommand;

/**
 * Activity that is also the slide listener for slideLayout, so finishing the slide gesture calls
 * onSlideDone. Its fields are shared between the UI thread, the printing worker threads and the
 * AsyncTasks. Static fields of MainActivity and VoucherSaleFragment supply the selected operator
 * and the cart.
 */
public class BluetoothPrintActivity extends AppCompatActivity implements ISlideListener {
    /**
     * Alphabet for randomAlphaNumeric: 26 capital letters then 10 digits, 36 characters in all,
     * each drawn with equal chance.
     */
    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * One SecureRandom shared by every call to randomAlphaNumeric.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    String pinLine;
    String temp1;
    String temp3;
    TextView anim_text;
    ImageView close_btn;
    Button confirm_voucher, qr_preview_cancel;
    TextView back_login_textbtn;
    String printCopyContent;
    /**
     * Created with the activity on the main thread, so runnables posted to it by the startPrinting
     * worker update the progress bar on the UI thread.
     */
    private Handler handler = new Handler();
    String pinSerialNumber = "";
    String netAmount = "";
    String netQty = "";
    /**
     * REQUEST_ENABLE_BT shares the value 2 with REQUEST_CONNECT_DEVICE_INSECURE, and
     * REQUEST_CONNECT_DEVICE shares 1 with REQUEST_CONNECT_DEVICE_SECURE. onActivityResult
     * switches only on REQUEST_CONNECT_DEVICE, IMAGE and REQUEST_ENABLE_BT.
     */
    public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 2;
    Button mDisc;
    TextView mPrint;
    TextView mnoMsg, displayMsg;
    DatabaseHandler db;
    Button mScan;
    MCrypt mCrypt;
    boolean printCopy = false;
    EditText mobile_number;
    RadioButton sms_voucht_checkbox, print_voucht_checkbox, view_qr;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    protected static final String TAG = "TAG";
    LinearLayout voucher_container, qr_code_container;
    LinearLayout voucher_preview, topup_preview, duplicatePrintbtn;
    TextView preview_reference, status_text, preview_copy_print;
    Button topup_print;
    LinearLayout qr_preview;
    LinearLayout preview_layout;
    String tls_id = "", ls_id = "", recharge_status_res = "";
    ImageView topup_preview_cancel, topup_status_icon, topup_preview_icon, topup_statuc_cancel;
    TextView topup_preview_mobile, topup_preview_amount, optxnid;
    LinearLayout optxnid_layout;
    String topup_amount = "";
    String topup_mobile_number = "";
    private ProgressDialog mBluetoothConnectProgressDialog;
    private BluetoothSocket mBluetoothSocket;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mBluetoothDevice;
    PrintService printService;
    private static final int IMAGE = 101;
    /**
     * Names of the image print modes, indexed by imageType. With imageType at its initial 0, every
     * logo lookup in this class resolves to RASTER and goes to printRasterImage. GRAY uses
     * printGrayImage, and the Discrete and POINT entries print nothing.
     */
    final String[] imageTypeArray = new String[]{"RASTER", "Discrete", "GRAY", "POINT"};
    int imageType = 0;
    /**
     * Set from the device picked in DeviceListActivity. onStartSetUp does not read this field; it
     * reads the address saved under btmacAddress in the POS_PREF preferences.
     */
    String btmacAddress = "";
    AnimatorSet set;
    SlideLayout slideLayout;
    ProgressBar pb, printer_conn_pb;
    /**
     * Progress counter written by the startPrinting worker thread and read later by the runnables
     * it posts to handler.
     */
    private int progressStatus = 0;
    RelativeLayout printingView, printingDoneView;
    /**
     * Set once in onCreate, so every receipt printed from this screen carries the date and time
     * the screen was opened, not the moment of printing.
     */
    String formattedDate, formattedTime;
    /**
     * JSON text of the RESPONSE_MSG array from SellPinsOnline. printVoucherForISPosFalse prints
     * from it and does nothing while it is empty.
     */
    String saleOrderjson = "";

    /**
     * Binds the views, reads the launch extras, fills the cart summary, starts the printer
     * connection and then wires every button. The slider is set up only after onStartSetUp has
     * been called, so the printer connection is already under way when the slide is first usable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_setting_activity);
        LocalManageUtil.onConfigurationChanged(getApplicationContext());
        db = new DatabaseHandler(this);
        mCrypt = new MCrypt();
        printer_conn_pb = (ProgressBar) findViewById(R.id.printer_conn_pb);
        anim_text = (TextView) findViewById(R.id.anim_text);
        voucher_container = (LinearLayout) findViewById(R.id.voucher_container);
        voucher_preview = (LinearLayout) findViewById(R.id.voucher_preview);
        topup_preview = (LinearLayout) findViewById(R.id.topup_preview);
        optxnid_layout = (LinearLayout) findViewById(R.id.optxnid_layout);
        optxnid = (TextView) findViewById(R.id.optxnid);
        topup_preview_mobile = (TextView) findViewById(R.id.topup_preview_mobile);
        topup_preview_amount = (TextView) findViewById(R.id.topup_preview_amount);
        topup_status_icon = (ImageView) findViewById(R.id.topup_status_icon);
        topup_preview_icon = (ImageView) findViewById(R.id.topup_preview_icon);
        topup_preview_cancel = (ImageView) findViewById(R.id.topup_preview_cancel);
        preview_reference = (TextView) findViewById(R.id.preview_reference);
        preview_copy_print = (TextView) findViewById(R.id.preview_print);
        qr_code_container = (LinearLayout) findViewById(R.id.qr_code_container);
        view_qr = (RadioButton) findViewById(R.id.view_qr);
        qr_preview = (LinearLayout) findViewById(R.id.qr_preview);
        qr_preview_cancel = (Button) findViewById(R.id.qr_preview_cancel);
        status_text = (TextView) findViewById(R.id.status);
        displayMsg = (TextView) findViewById(R.id.displayMsg);
        mnoMsg = (TextView) findViewById(R.id.mnoMsg);
        preview_layout = (LinearLayout) findViewById(R.id.preview_layout);
        topup_print = (Button) findViewById(R.id.topup_print);
        pb = (ProgressBar) findViewById(R.id.pb);
        slideLayout = (SlideLayout) findViewById(R.id.slide2);
        Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wave);
        anim_text.startAnimation(slideUp);
        printingView = (RelativeLayout) findViewById(R.id.printingView);
        printingDoneView = (RelativeLayout) findViewById(R.id.printingDoneView);
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");
        formattedDate = df.format(c.getTime());
        formattedTime = df1.format(c.getTime());
        // getSupportActionBar returns null when the theme has no action bar. The empty catch then
        // leaves the screen without the up arrow and lets setup go on.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
        }
        mobile_number = (EditText) findViewById(R.id.mobile_number);
        sms_voucht_checkbox = (RadioButton) findViewById(R.id.sms_voucht_checkbox);
        print_voucht_checkbox = (RadioButton) findViewById(R.id.print_voucht_checkbox);
        print_voucht_checkbox.setSelected(true);
        preview_copy_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topUpPrint();
            }
        });
        /* Parameter data receiving through intent */
        if (getIntent() != null) {
            try {
                if (getIntent().getStringExtra("from").equals("topup")) {
                    preview_layout.setVisibility(View.GONE);
                    voucher_preview.setVisibility(View.GONE);
                    topup_amount = getIntent().getStringExtra("topup_amount");
                    topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");
                    tls_id = getIntent().getStringExtra("tls_id");
                    ls_id = getIntent().getStringExtra("ls_id");
                    recharge_status_res = getIntent().getStringExtra("recharge_status_res");
                    topup_print.setVisibility(View.GONE);
                    topup_preview.setVisibility(View.VISIBLE);
                    topup_preview_mobile.setText(topup_mobile_number);
                    topup_preview_amount.setText(topup_amount);
                    // rstatus chooses the success or failure view. Both show tls_id as reference
                    // and the two server messages, but only success shows the ls_id row.
                    if (getIntent().getExtras().getBoolean("rstatus")) {
                        status_text.setText(getString(R.string.lbl_print_topup_success));
                        displayMsg.setText("DistMsg:- " + recharge_status_res);
                        mnoMsg.setText("MnoMsg:- " + getIntent().getStringExtra("mno_resp"));
                        preview_reference.setText(tls_id);
                        topup_preview_icon.setImageDrawable(getResources().getDrawable(R.drawable.success_right));
                        optxnid.setText(ls_id);
                        optxnid_layout.setVisibility(View.VISIBLE);
                    } else {
                        topup_preview_icon.setImageDrawable(getResources().getDrawable(R.drawable.cross_wrong));
                        status_text.setText(getString(R.string.lbl_print_topup_fail));

                        preview_reference.setText(tls_id);
                        displayMsg.setText("DistMsg:- " + recharge_status_res);
                        mnoMsg.setText("MnoMsg:- " + getIntent().getStringExtra("mno_resp"));
                        optxnid.setText(ls_id);
                        optxnid_layout.setVisibility(View.GONE);
                    }
                } else {
                    // For a direct sale the SMS option and the number field are hidden, leaving
                    // print and QR. A missing directsell extra throws in the same way, so
                    // netAmount and netQty are then not read.
                    if (getIntent().getStringExtra("directsell").equals("true")) {
                        sms_voucht_checkbox.setVisibility(View.GONE);
                        mobile_number.setVisibility(View.GONE);
                    }
                    netAmount = getIntent().getStringExtra("netAmount");
                    netQty = getIntent().getStringExtra("netQty");
                    topup_print.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Something went wrong try again", Toast.LENGTH_SHORT).show();
            }
        }

        // Walks every stored pin row and keeps column 1 of the last one, so pinSerialNumber ends
        // as the serial of the final row. For rows with serials A, B and C it ends as C, and with
        // no rows it stays empty.
        List<List<String>> pinList = new ArrayList<List<String>>();
        pinList = db.getPinsList();

        for (int i = 0; i < pinList.size(); i++) {
            pinSerialNumber = pinList.get(i).get(1);
        }

        // Adds one row per cart line from the shared VoucherSaleFragment.productOrders. The title
        // is user info column 12 followed directly by the price, with no space, so label X and
        // price 10 read X10; the second text shows CartQuantity.
        for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View cti = inflater.inflate(R.layout.row_voucher_item, null);
            TextView vouchertitle = (TextView) cti.findViewById(R.id.item);
            TextView vouchervalue = (TextView) cti.findViewById(R.id.item_quantity);
            vouchertitle.setText(db.getUserInfo().get(12) + VoucherSaleFragment.productOrders.get(i).Price);
            vouchervalue.setText(VoucherSaleFragment.productOrders.get(i).CartQuantity + "");
            voucher_container.addView(cti);
        }
        mScan = (Button) findViewById(R.id.Scan);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // onStartSetUp connects this instance. After Bluetooth is switched on, onActivityResult
        // replaces it with a new one.
        printService = new PrintService(BluetoothPrintActivity.this);
        printer_conn_pb.setVisibility(View.VISIBLE);
        // The connection attempt starts as soon as the screen opens, with the spinner shown until
        // status 3 hides it.
        onStartSetUp();
        mScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onStartSetUp();
            }
        });

        // Scan button: with no adapter it shows a toast, and with Bluetooth off it asks to enable
        // it, which continues in onActivityResult under REQUEST_ENABLE_BT. Otherwise it logs the
        // paired devices and opens DeviceListActivity to pick a printer.
        mScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    Toast.makeText(BluetoothPrintActivity.this, "Message1", Toast.LENGTH_SHORT).show();
                } else if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    ListPairedDevices();
                    Intent connectIntent = new Intent(BluetoothPrintActivity.this, DeviceListActivity.class);
                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                }
            }
        });


        confirm_voucher = (Button) findViewById(R.id.confirm_voucher);
        // Confirm swaps the cart list for the voucher preview. It copies the totals from the sale
        // fragment's static text views, so those views must still hold their text when this runs.
        confirm_voucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview_layout.setVisibility(View.GONE);
                voucher_preview.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.total_preview_qty)).setText(VoucherSaleFragment.total_qty_txt.getText().toString());
                ((TextView) findViewById(R.id.net_preview_amount)).setText(VoucherSaleFragment.net_amount_txt.getText().toString());
            }
        });

        setupSlider1();

        topup_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topUpPrint();
            }
        });

        // Closing the QR preview sets current_screen to printing and finishes the activity, then
        // disconnects the printer. finish only schedules the close, so the disconnect still runs
        // in this handler.
        qr_preview_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.current_screen = "printing";
                finish();
                try {
                    if (printService.isConnected()) {
                        printService.disconnect();
                    }
                } catch (Exception e) {
                    Log.e("Tag", "Exe ", e);
                }
            }
        });
        duplicatePrintbtn = (LinearLayout) findViewById(R.id.mPrint);
        // Reprint is offered only when the reprint table has rows. It disconnects the printer,
        // sets the result to cancelled and opens LastOrderRePrintScreenFragment, leaving this
        // activity open underneath.
        duplicatePrintbtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (db.getReprintPinsList().size() > 0) {
                    try {
                        if (printService.isConnected()) {
                            printService.disconnect();
                        }
                    } catch (Exception e) {
                        Log.e("Tag", "Exe ", e);
                    }
                    setResult(RESULT_CANCELED);
                    startActivity(new Intent(getApplicationContext(), LastOrderRePrintScreenFragment.class));
                } else {
                    Toast.makeText(getApplicationContext(), "Sorry No data to reprint", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mDisc = (Button) findViewById(R.id.dis);
        // The disconnect button turns off the whole Bluetooth adapter rather than only closing the
        // printer link.
        mDisc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mBluetoothAdapter != null)
                    mBluetoothAdapter.disable();
            }
        });
        back_login_textbtn = (TextView) findViewById(R.id.back_login_textbtn);
        back_login_textbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.current_screen = "printing";
                finish();
                try {
                    if (printService.isConnected()) {
                        printService.disconnect();
                    }
                } catch (Exception e) {
                    Log.e("Tag", "Exe ", e);
                }
            }
        });
        topup_statuc_cancel = (ImageView) findViewById(R.id.topup_statuc_cancel);
        // The status and preview close icons finish without disconnecting the printer themselves;
        // onDestroy disconnects it when the activity goes away.
        topup_statuc_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.current_screen = "printing";
                finish();
            }
        });

        topup_preview_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.current_screen = "printing";
                finish();
            }
        });
        // Unlike the other close actions, this one leaves MainActivity.current_screen unchanged.
        close_btn = (ImageView) findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


    }//End OnCreate

    /**
     * Releases the printer link however the activity ends. Exceptions from the print service are
     * only logged, so teardown completes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (printService.isConnected()) {
                printService.disconnect();
            }
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }
    }

    /**
     * Back disconnects the printer, reports RESULT_CANCELED to the caller and closes the screen,
     * without setting MainActivity.current_screen as the close buttons do.
     */
    @Override
    public void onBackPressed() {
        try {
            if (printService.isConnected()) {
                printService.disconnect();
            }
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Handles three results. A device picked in DeviceListActivity is connected, an image picked
     * from the gallery is printed, and a granted Bluetooth request wires a new PrintService and
     * then opens the device list. That list comes back here under REQUEST_CONNECT_DEVICE.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == RESULT_OK) {
                    try {
                        // The picked address is kept in btmacAddress, and the whole result Intent
                        // goes to connectDevice, which takes the device address from its extras. A
                        // cancelled picker skips this and leaves the printer unconnected.
                        btmacAddress = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                        printService.connectDevice(data, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case IMAGE:
                // The picked image's file path is read through the DATA column of MediaStore. A
                // null data Intent is skipped, and the bitmap is printed in the mode chosen by
                // imageType.
                if (data != null) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String filePath = cursor.getString(columnIndex);
                    cursor.close();
                    Bitmap bmp = BitmapFactory.decodeFile(filePath);
                    if (!imageTypeArray[imageType].equals("POINT")) {
                        if (imageTypeArray[imageType].equals("GRAY")) {
                            printService.printGrayImage(bmp);
                        } else if (imageTypeArray[imageType].equals("RASTER")) {
                            printService.printRasterImage(bmp);
                        } else if (imageTypeArray[imageType].equals("Discrete")) {

                        }
                    }
                }
                break;
            case REQUEST_ENABLE_BT:
                printer_conn_pb.setVisibility(View.GONE);
                if (resultCode == RESULT_OK) {
                    // A new PrintService replaces the one from onCreate. Its callback is set
                    // before the device is picked, so the connected status 3 from the coming
                    // connection reaches it.
                    printService = new PrintService(this);
                    printService.setOnPrinterStatus(new ICoallBack() {
                        @Override
                        public void onPrinterStatus(int statusCode, String title) {
                            switch (statusCode) {
                                // 3: printer connected
                                case 3:
                                    printService.write(PrintCommand.set_Buzzer(2, 1));
                                    printer_conn_pb.setVisibility(View.GONE);
                                    // A paper value of 0 passes silently. Any other value shows
                                    // the out-of-paper toast but does not stop the top-up print
                                    // that follows.
                                    if (printService.getPrinterInfo().getPaper() == 0) {
                                    } else {
                                        Toast.makeText(BluetoothPrintActivity.this, "Printer out of paper", Toast.LENGTH_SHORT).show();
                                    }
                                    if (getIntent() != null && getIntent().getStringExtra("from").equals("topup")) {
                                        topUpPrint();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    // Same language setting as in onStartSetUp, so text prints alike on both
                    // connection paths.
                    printService.setPrint_Language("CP936", 15);

                    ListPairedDevices();
                    Intent connectIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                }
                break;
        }
    }

    /**
     * Only logs the name and address of each bonded device; the user picks a printer from
     * DeviceListActivity, not from this set.
     */
    private void ListPairedDevices() {
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  " + mDevice.getAddress());
            }
        }
    }

    /**
     * Packs value big-endian into four bytes, logs each one as hex and returns the last, lowest
     * byte. For 0x1D the bytes are 00 00 00 1D and 0x1D comes back. For 0x1A2 the result is 0xA2,
     * because the higher bytes are dropped.
     */
    public static byte intToByteArray(int value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4).putInt(value);
        byte[] array = byteBuffer.array();
        for (int i = 0; i < array.length; i++) {
            System.out.println("Selva  [" + i + "] = " + "0x" + UnicodeFormatter.byteToHex(array[i]));
        }
        return array[3];
    }

    /**
     * Writes integer as a big-endian short into two bytes. flip changes only position and limit,
     * so array still returns both bytes. 300 gives 0x01 0x2C, and values outside the short range
     * wrap: 70000 becomes 4464, that is 0x11 0x70.
     */
    public byte[] sel(final int integer) {
        final ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort((short) integer);
        bb.flip();
        return bb.array();
    }

    /**
     * The action bar up arrow sets current_screen to printing and finishes the activity. It does
     * not disconnect here; onDestroy does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                MainActivity.current_screen = "printing";
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Drives a timed progress display for a print job. After 1000 ms the done view replaces the
     * printing view. Meanwhile a worker raises progressStatus by 1 every 20 ms and posts each
     * value to pb, reaching 100 after about 2 seconds, whatever the printer is actually doing.
     */
    public void startPrinting() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                printingDoneView.setVisibility(View.VISIBLE);
                printingView.setVisibility(View.GONE);
            }

        }, 1000);

        // Start lengthy operation in a background thread
        progressStatus = 0;
        new Thread(new Runnable() {
            public void run() {
                while (progressStatus < 100) {
                    progressStatus += 1;
                    // Update the progress bar
                    try {
                        // Sleep briefly to display the progress slowly
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Each posted runnable reads the field when it runs, not when it was posted,
                    // so it may show a later value; the last post shows 100 once the loop has
                    // ended.
                    handler.post(new Runnable() {
                        public void run() {
                            pb.setProgress(progressStatus);
                        }
                    });
                }

            }

        }).start();

    }

    /**
     * Picks the sale path in a fixed order. First comes the online check, then print plus SMS,
     * print only, SMS only and QR view; with none chosen, the slide is reset. Each failed check
     * resets the slider and shows why, so the user can slide again.
     */
    @Override
    public void onSlideDone(SlideLayout slideLayout, boolean b) {
        // More than one customer info row selects the online path. Pins come from the server
        // through SellPinsOnline, with the pinsData extra as the request URL. The printer must be
        // connected; without internet the slide is only reset and nothing else happens.
        if (db.getCustomerInfo().size() > 1) {
            slideLayout.reset();
            try {
                if (printService.isConnected()) {
                    if (db.isConnectingToInternet(getApplicationContext())) {
                        new SellPinsOnline().execute(getIntent().getStringExtra("pinsData"));
                    }
                } else {
                    Toast.makeText(this, "Please check your Printer connection", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        } else if (print_voucht_checkbox.isChecked() && sms_voucht_checkbox.isChecked()) {
            if (mobile_number.getText().toString().equals("")) {
                slideLayout.reset();
                Toast.makeText(getApplicationContext(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
                return;
            } else if (mobile_number.getText().toString().length() < Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11))
                    || mobile_number.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12))) {
                Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) + " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                slideLayout.reset();
                return;
            } else {
                if (printService.isConnected()) {
                    addcredit("1");
                } else {
                    Toast.makeText(this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
                    printAlert();
                }
            }
        } else if (print_voucht_checkbox.isChecked()) {
            if (!mobile_number.getText().toString().equals("")) {
                if (mobile_number.getText().toString().length() < Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11))
                        || mobile_number.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12))) {
                    Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) + " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                    slideLayout.reset();
                    return;
                } else {
                    if (printService.isConnected()) {
                        addcredit("0");
                    } else {
                        Toast.makeText(this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
                        printAlert();
                    }
                }
            } else {
                if (b) {
                    if (printService.isConnected()) {
                        preview_layout.setVisibility(View.GONE);
                        voucher_preview.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.total_preview_qty)).setText(VoucherSaleFragment.total_qty_txt.getText().toString());
                        ((TextView) findViewById(R.id.net_preview_amount)).setText(VoucherSaleFragment.net_amount_txt.getText().toString());
                        printVoucher();
                    } else {
                        slideLayout.reset();
                        Toast.makeText(this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
                        printAlert();
                    }
                }


            }
        } else if (sms_voucht_checkbox.isChecked()) {
            if (mobile_number.getText().toString().equals("")) {
                slideLayout.reset();
                Toast.makeText(getApplicationContext(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
                return;
            } else if (mobile_number.getText().toString().length() < Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11))
                    || mobile_number.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12))) {
                Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) + " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                slideLayout.reset();
                return;
            } else if (!db.isConnectingToInternet(getApplicationContext())) {
                slideLayout.reset();
                Toast.makeText(getApplicationContext(), "Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                return;
            } else {
                addcredit("1");
            }
        } else if (view_qr.isChecked()) {
            if (!mobile_number.getText().toString().equals("")) {
                if (mobile_number.getText().toString().length() < Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(11))
                        || mobile_number.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(MainActivity.selected_op_position).get(12))) {
                    Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(MainActivity.selected_op_position).get(11) + " To " + db.getOperatorNew().get(MainActivity.selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                    slideLayout.reset();
                    return;
                } else {
                    addcredit("0");
                }
            } else {
                if (VoucherSaleFragment.productOrders.size() > 0) {
                    for (int ii = 0; ii < VoucherSaleFragment.productOrders.size(); ii++) {
                        // getPinNumber gives the pin rows for this operator, price and quantity.
                        // Column 0 is the pin passed to pinstatusUpdate, and column 5 is the text
                        // shown and encoded.
                        List<List<String>> pinnumber = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(ii).Price, VoucherSaleFragment.productOrders.get(ii).CartQuantity + "");
                        for (int j = 0; j < pinnumber.size(); j++) {
                            db.pinstatusUpdate(pinnumber.get(j).get(0));
                            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View cti = inflater.inflate(R.layout.qr_code_items, null);
                            ImageView qr_code_img = (ImageView) cti.findViewById(R.id.qr_code_img);
                            TextView qr_code_with_ussd = (TextView) cti.findViewById(R.id.qr_code_with_ussd);
                            qr_code_with_ussd.setText(pinnumber.get(j).get(5));

                            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                            try {
                                // A WriterException leaves this item's image empty, but the row is
                                // still added, so its text stays visible.
                                BitMatrix bitMatrix = multiFormatWriter.encode(pinnumber.get(j).get(5), BarcodeFormat.QR_CODE,
                                        100, 100);
                                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                                if (bitmap != null) {
                                    qr_code_img.setImageBitmap(bitmap);
                                } else {
                                    Log.e("Print Photo error", "the file isn't exists");
                                }
                            } catch (WriterException e) {
                                e.printStackTrace();
                            }
                            qr_code_container.addView(cti);
                        }
                    }
                    preview_layout.setVisibility(View.GONE);
                    voucher_preview.setVisibility(View.GONE);
                    topup_print.setVisibility(View.GONE);
                    qr_preview.setVisibility(View.VISIBLE);
                    // Reporting runs only when getUsedPinSerial gives a non-empty string. On
                    // success, updatePinStatus deletes those pins from the local database.
                    if (!db.getUsedPinSerial().equals("")) {
                        new updatePinStatus().execute(db.getUsedPinSerial());
                    }

                }
            }
        } else {
            slideLayout.reset();
            Toast.makeText(getApplicationContext(), "Please Select min one options", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prints every pin in the cart on a worker thread while startPrinting shows progress. Without
     * a printer connection it only shows a toast and calls onStartSetUp to reconnect to the saved
     * printer.
     */
    public void printVoucher() {
        if (printService.isConnected()) {
            printingView.setVisibility(View.VISIBLE);
            if (printCopy) {
                try {
                    OutputStream opstream = mBluetoothSocket.getOutputStream();
                    opstream.write(printCopyContent.getBytes());
                    opstream.write(intToByteArray(0x1D));
                    opstream.write(intToByteArray(0x68));
                    opstream.write(intToByteArray(0xa2));

                    opstream.write(intToByteArray(0x1D));
                    opstream.write(intToByteArray(0x77));
                    opstream.write(intToByteArray(0x02));

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The progress display starts before the worker, so the done view appears after
                // one second whatever state the printing is in.
                startPrinting();
                final Thread t = new Thread() {
                    public void run() {
                        try {
                            if (VoucherSaleFragment.productOrders.size() > 0) {
                                // The reprint table is cleared first, so afterwards it holds only
                                // this sale, one row per printed pin.
                                db.deletReprintTable();
                                for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
                                    List<List<String>> pinnumber = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(i).Price, VoucherSaleFragment.productOrders.get(i).CartQuantity + "");
                                    for (int j = 0; j < pinnumber.size(); j++) {

                                        try {
                                            // The logo is read from the operator's local file; if
                                            // that does not decode, it is downloaded from
                                            // selected_op_voucher_url. Any exception here only
                                            // skips the logo, and the voucher text still prints.
                                            Bitmap photo = BitmapFactory.decodeFile(db.getOperatorLocalUrl(MainActivity.selected_op_id).get(0));
                                            if (photo != null) {
                                                Utils.decodeBitmap(photo);
                                                if (!imageTypeArray[imageType].equals("POINT")) {
                                                    if (imageTypeArray[imageType].equals("GRAY")) {
                                                        printService.write(PrintCommand.set_Align(1));
                                                        printService.printGrayImage(photo);
                                                    } else if (imageTypeArray[imageType].equals("RASTER")) {
                                                        printService.write(PrintCommand.set_Align(1));
                                                        printService.printRasterImage(photo);
                                                    } else if (imageTypeArray[imageType].equals("Discrete")) {

                                                    }
                                                }
                                            } else {
                                                URL url = new URL(MainActivity.selected_op_voucher_url);
                                                Bitmap bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                                if (!imageTypeArray[imageType].equals("POINT")) {
                                                    if (imageTypeArray[imageType].equals("GRAY")) {
                                                        printService.write(PrintCommand.set_Align(1));
                                                        printService.printGrayImage(bitmap);
                                                    } else if (imageTypeArray[imageType].equals("RASTER")) {
                                                        printService.write(PrintCommand.set_Align(1));
                                                        printService.printRasterImage(bitmap);
                                                    } else if (imageTypeArray[imageType].equals("Discrete")) {

                                                    }
                                                }
                                            }
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                            Log.e("PrintTools", "the file isn't exists");
                                        }
                                        String retailername = "Retailer: " + db.getUserInfo().get(6);
                                        printService.write(PrintCommand.set_Align(1));
                                        printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                        printService.printText(retailername);
                                        // The face-value line is user info column 12 in capitals,
                                        // a space and the cart line's price, printed bold, centred
                                        // and enlarged by set_FontStyle(1, 1, 1, 1, 0).
                                        String body = "\n" + db.getUserInfo().get(12).toUpperCase() + " " + VoucherSaleFragment.productOrders.get(i).Price + "\n";
                                        printService.write(PrintCommand.set_Align(1));
                                        printService.write(PrintCommand.set_FontStyle(1, 1, 1, 1, 0));
                                        printService.printText(body);

                                        printService.write(PrintCommand.set_Align(1));
                                        printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                        printService.printText("-----Voucher Pin-----");

                                        // The pin prints in three groups: four characters, four
                                        // more, then the rest, so 1234567890123 becomes 1234 5678
                                        // 90123. A pin shorter than 8 characters throws here. The
                                        // outer catch logs it, and printing stops for every
                                        // remaining voucher.
                                        String pin = pinnumber.get(j).get(0);
                                        String pinPart1 = pin.substring(0, 4);
                                        String pinPart2 = pin.substring(4, 8);
                                        String pinPart3 = pin.substring(8, pin.length());

                                        String pinLine = "\n" + pinPart1 + " " + pinPart2 + " " + pinPart3 + "\n";

                                        printService.write(PrintCommand.set_Align(1));
                                        printService.write(PrintCommand.set_FontStyle(1, 1, 1, 1, 0));
                                        printService.printText(pinLine);

                                        printService.write(PrintCommand.set_Align(1));
                                        printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                        printService.printText("--------------------\n");

                                        // The first five characters of column 5 go before Pin# in
                                        // the recharge line. Column 5 needs at least five
                                        // characters, or the same outer catch ends the run.
                                        String ussdcode = pinnumber.get(j).get(5).substring(0, 5);

                                        printService.write(PrintCommand.set_Align(0));
                                        printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                        printService.printText("To recharge " + ussdcode + "Pin#\n");

                                        printService.write(PrintCommand.set_Align(0));
                                        printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                        printService.printText("Txn Date : " + formattedDate + "\n");

                                        printService.write(PrintCommand.set_Align(0));
                                        printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                        printService.printText("Serial No : " + pinnumber.get(j).get(1) + "\n");

                                        printService.write(PrintCommand.set_Align(0));
                                        printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                        printService.printText("Expire Date : " + pinnumber.get(j).get(4) + "\n");

                                        printService.write(PrintCommand.set_Align(1));
                                        printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                        printService.printText("<< www.voucher-shop.example >>");
                                        printService.write(PrintCommand.set_PrintAndFeedLine(1));

                                        // A pin is marked used and copied to the reprint table
                                        // only after its voucher text has been sent, so a failure
                                        // part way leaves the later pins unmarked. The 2000 ms
                                        // sleep spaces the vouchers two seconds apart.
                                        db.pinstatusUpdate(pinnumber.get(j).get(0));
                                        db.setRePrintPins(pinnumber.get(j).get(0), pinnumber.get(j).get(1), pinnumber.get(j).get(2), MainActivity.selected_op_instruction, pinnumber.get(j).get(4), pinnumber.get(j).get(5), formattedDate, MainActivity.selected_op_voucher_url, VoucherSaleFragment.productOrders.get(i).Price);
                                        SystemClock.sleep(2000);
                                    }
                                }

                                // The used serials are reported once, after every cart line has
                                // been printed.
                                if (!db.getUsedPinSerial().equals("")) {
                                    new updatePinStatus().execute(db.getUsedPinSerial());
                                }

                            } else {
                                runOnUiThread(new Runnable() { // a toast needs the UI thread
                                    public void run() {
                                        Toast.makeText(BluetoothPrintActivity.this, "Sorry no voucher to print", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        } catch (Exception e) {
                            Log.e("MainActivity", "Exe ", e);
                        }
                    }
                };
                t.start();
            }
        } else {
            Toast.makeText(this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
            onStartSetUp();
        }
    }

    /**
     * Fetches sold pins from the server for the online path. The body comes from
     * DatabaseHandler.formBody with the password field, and the reply is a JSON array whose first
     * object holds RESPONSE_MSG.
     */
    class SellPinsOnline extends AsyncTask<String, Void, String> {
        String respo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();
        }

        /**
         * Network errors are printed and leave respo null, which onPostExecute reports as a server
         * error toast.
         */
        protected String doInBackground(String... text) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost request = new HttpPost(text[0]);
            request.setEntity(DatabaseHandler.formBody(db.passwordField("password")));
            ResponseHandler<String> handler = new BasicResponseHandler();
            try {
                respo = httpclient.execute(request, handler);
                Log.d("RESPONCE...", "response received");

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return respo;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                db.progressbar.dismiss();
                if (respo != null) {
                    try {
                        JSONArray array = new JSONArray(respo);
                        JSONObject result_status = array.getJSONObject(0);
                        // An array in RESPONSE_MSG carries the sold vouchers. Any other value is
                        // shown to the user as the server's message, and nothing prints.
                        if (result_status.get("RESPONSE_MSG") instanceof JSONArray) {
                            JSONArray saleOrderArray = result_status.getJSONArray("RESPONSE_MSG");
                            saleOrderjson = saleOrderArray.toString();
                            // With QR view chosen, each returned pin_number is drawn as a QR code,
                            // and the QR preview replaces the cart. Otherwise the vouchers print
                            // through printVoucherForISPosFalse, which reads the saleOrderjson set
                            // just above.
                            if (view_qr.isChecked()) {
                                try {
                                    if (!saleOrderjson.equals("")) {
                                        db.deletReprintTable();
                                        JSONArray jsonarray = new JSONArray(saleOrderjson);
                                        for (int i = 0; i < jsonarray.length(); i++) {
                                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            View cti = inflater.inflate(R.layout.qr_code_items, null);
                                            ImageView qr_code_img = (ImageView) cti.findViewById(R.id.qr_code_img);
                                            TextView qr_code_with_ussd = (TextView) cti.findViewById(R.id.qr_code_with_ussd);
                                            qr_code_with_ussd.setText(jsonobject.getString("pin_number") + "");
                                            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                            try {
                                                BitMatrix bitMatrix = multiFormatWriter.encode(jsonobject.getString("pin_number") + "", BarcodeFormat.QR_CODE,
                                                        100, 100);
                                                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                                Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                                                if (bitmap != null) {
                                                    qr_code_img.setImageBitmap(bitmap);
                                                } else {
                                                    Log.e("Print Photo error", "the file isn't exists");
                                                }
                                            } catch (WriterException e) {
                                                e.printStackTrace();
                                            }
                                            qr_code_container.addView(cti);
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "No ! response from server", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                preview_layout.setVisibility(View.GONE);
                                voucher_preview.setVisibility(View.GONE);
                                topup_print.setVisibility(View.GONE);
                                qr_preview.setVisibility(View.VISIBLE);

                            } else {
                                printVoucherForISPosFalse();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), result_status.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects to the printer whose address is saved in POS_PREF under btmacAddress. With no saved
     * address it opens BluetoothPairedPref to pick one. With Bluetooth off it requests enabling,
     * which continues in onActivityResult.
     */
    public void onStartSetUp() {
        if (mBluetoothAdapter.isEnabled()) {
            Intent printerdata = new Intent();
            SharedPreferences preferences = getSharedPreferences("POS_PREF", MODE_PRIVATE);
            if (!preferences.getString("btmacAddress", "").equals("")) {
                try {
                    printerdata = printerdata.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, preferences.getString("btmacAddress", ""));
                    printService.connectDevice(printerdata, true);
                    // Runs on each printer status change. Status 2 only shows a toast. Status 3
                    // beeps, hides the spinner and, for a top-up launch, prints the receipt at
                    // once, so a top-up needs no tap.
                    printService.setOnPrinterStatus(new ICoallBack() {
                        @Override
                        public void onPrinterStatus(int statusCode, String title) {
                            switch (statusCode) {
                                // 2: connecting
                                case 2:
                                    Toast.makeText(getApplicationContext(), "Printer Connecting...", Toast.LENGTH_SHORT).show();
                                    break;
                                // 3: printer connected
                                case 3:
                                    printService.write(PrintCommand.set_Buzzer(2, 1));
                                    printer_conn_pb.setVisibility(View.GONE);
                                    Toast.makeText(getApplicationContext(), "Printer Connected Success", Toast.LENGTH_SHORT).show();
                                    printService.getPrinterInfo().getPaper();
                                    if (getIntent() != null && getIntent().getStringExtra("from").equals("topup")) {
                                        topUpPrint();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    printService.setPrint_Language("CP936", 15);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                startActivity(new Intent(getApplicationContext(), BluetoothPairedPref.class));
            }
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Scales the handle while dragging horizontally, and registers this activity so a finished
     * slide calls onSlideDone with the layout.
     */
    private void setupSlider1() {
        slideLayout.setRenderer(new ScaleRenderer());
        slideLayout.setSlider(new HorizontalSlider());
        slideLayout.addSlideListener(this);
    }

    /**
     * Sends the encrypted sale request built by addcredit. Once the server answers, it completes
     * the sale as the radio buttons ask: print, SMS or QR. Only a null reply counts as failure,
     * and the reply is parsed only in the SMS-only branch.
     */
    public class SendDataSMSMode extends AsyncTask<String, Void, Void> {
        String data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db.progressbar.setTitle("Submitting");
            db.progressbar.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            // params[0] is the full URL from addcredit, and the same password form body as in
            // SellPinsOnline is posted with it.
            HttpPost httppost = new HttpPost(params[0]);
            httppost.setEntity(DatabaseHandler.formBody(db.passwordField("password")));
            ResponseHandler<String> handler = new BasicResponseHandler();
            try {
                data = httpclient.execute(httppost, handler);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void a) {
            db.progressbar.dismiss();
            if (data == null) { // no answer: nothing is printed or sold
                slideLayout.reset();
                // alert closes the activity when its OK button is tapped.
                alert("Technical Server Error");
                return;
            }
            try {
                // Both options chosen: the number field is cleared and printVoucher prints all
                // cart pins, marking each as used as it goes.
                if (sms_voucht_checkbox.isChecked() && print_voucht_checkbox.isChecked()) {
                    mobile_number.setText("");
                    printVoucher();
                } else if (print_voucht_checkbox.isChecked()) {
                    mobile_number.setText("");
                    printingView.setVisibility(View.GONE);
                    preview_layout.setVisibility(View.GONE);
                    voucher_preview.setVisibility(View.VISIBLE);
                    topup_print.setVisibility(View.GONE);
                    netAmount = getIntent().getStringExtra("netAmount");
                    netQty = getIntent().getStringExtra("netQty");
                    ((TextView) findViewById(R.id.total_preview_qty)).setText(VoucherSaleFragment.total_qty_txt.getText().toString());
                    ((TextView) findViewById(R.id.net_preview_amount)).setText(VoucherSaleFragment.net_amount_txt.getText().toString());
                    printVoucher();
                } else if (sms_voucht_checkbox.isChecked()) {
                    // SMS only: the reply must parse as a JSON array, or the catch below skips
                    // marking the pins. Nothing prints; the cart pins are only marked used and
                    // reported, and the done view is shown.
                    JSONArray array = new JSONArray(data);
                    JSONObject result_status = array.getJSONObject(0);
                    if (VoucherSaleFragment.productOrders.size() > 0) {
                        for (int i = 0; i < VoucherSaleFragment.productOrders.size(); i++) {
                            List<List<String>> pinnumber = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(i).Price, VoucherSaleFragment.productOrders.get(i).CartQuantity + "");
                            for (int j = 0; j < pinnumber.size(); j++) {
                                db.pinstatusUpdate(pinnumber.get(j).get(0));
                            }
                        }
                    }

                    if (!db.getUsedPinSerial().equals("")) {
                        new updatePinStatus().execute(db.getUsedPinSerial());
                    }
                    printingDoneView.setVisibility(View.VISIBLE);
                    printingView.setVisibility(View.GONE);
                    preview_layout.setVisibility(View.GONE);
                    voucher_preview.setVisibility(View.VISIBLE);
                    topup_print.setVisibility(View.GONE);
                    netAmount = getIntent().getStringExtra("netAmount");
                    netQty = getIntent().getStringExtra("netQty");
                    ((TextView) findViewById(R.id.total_preview_qty)).setText(VoucherSaleFragment.total_qty_txt.getText().toString());
                    ((TextView) findViewById(R.id.net_preview_amount)).setText(VoucherSaleFragment.net_amount_txt.getText().toString());
                } else if (view_qr.isChecked()) {
                    if (VoucherSaleFragment.productOrders.size() > 0) {
                        for (int ii = 0; ii < VoucherSaleFragment.productOrders.size(); ii++) {
                            List<List<String>> pinnumber = db.getPinNumber(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(ii).Price, VoucherSaleFragment.productOrders.get(ii).CartQuantity + "");
                            for (int j = 0; j < pinnumber.size(); j++) {
                                db.pinstatusUpdate(pinnumber.get(j).get(0));

                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View cti = inflater.inflate(R.layout.qr_code_items, null);
                                ImageView qr_code_img = (ImageView) cti.findViewById(R.id.qr_code_img);
                                TextView qr_code_with_ussd = (TextView) cti.findViewById(R.id.qr_code_with_ussd);
                                qr_code_with_ussd.setText(pinnumber.get(j).get(5));

                                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                try {
                                    BitMatrix bitMatrix = multiFormatWriter.encode(pinnumber.get(j).get(5), BarcodeFormat.QR_CODE,
                                            100, 100);
                                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                    Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                                    if (bitmap != null) {
                                        qr_code_img.setImageBitmap(bitmap);
                                    } else {
                                        Log.e("Print Photo error", "the file isn't exists");
                                    }
                                } catch (WriterException e) {
                                    e.printStackTrace();
                                }
                                qr_code_container.addView(cti);
                            }
                        }
                        preview_layout.setVisibility(View.GONE);
                        voucher_preview.setVisibility(View.GONE);
                        topup_print.setVisibility(View.GONE);
                        qr_preview.setVisibility(View.VISIBLE);

                        if (!db.getUsedPinSerial().equals("")) {
                            new updatePinStatus().execute(db.getUsedPinSerial());
                        }
                    }
                } else {
                    alert("Server Error");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints a top-up receipt on the UI thread. It prints the date and time, the operator logo, an
     * E-TOPUP header with label, amount and number, and then the distributor message, tls_id and
     * device id. It needs a connected printer and both amount and number set; a voucher launch
     * leaves them empty, so only a toast appears.
     */
    public void topUpPrint() {
        if (printService.isConnected()) {
            printingView.setVisibility(View.VISIBLE);
            startPrinting();
            try {
                if (!topup_amount.equals("") && !topup_mobile_number.equals("")) {
                    // Date and time share one line, with 13 spaces between them, like dd/MM/yyyy
                    // HH:mm:ss, followed by two line breaks.
                    String date_time = formattedDate + "             " + formattedTime + "\n\n";
                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                    printService.printText("\n" + date_time);
                    try {
                        // Logo loading follows the same local-file-then-URL order as printVoucher.
                        // Any failure only drops the logo.
                        Bitmap photo = BitmapFactory.decodeFile(db.getOperatorLocalUrl(MainActivity.selected_op_id).get(0));
                        if (photo != null) {
                            Utils.decodeBitmap(photo);
                            if (!imageTypeArray[imageType].equals("POINT")) {
                                if (imageTypeArray[imageType].equals("GRAY")) {
                                    printService.write(PrintCommand.set_Align(1));
                                    printService.printGrayImage(photo);
                                } else if (imageTypeArray[imageType].equals("RASTER")) {
                                    printService.write(PrintCommand.set_Align(1));
                                    printService.printRasterImage(photo);
                                } else if (imageTypeArray[imageType].equals("Discrete")) {

                                }
                            }
                        } else {
                            URL url = new URL(MainActivity.selected_op_voucher_url);
                            Bitmap bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                            if (!imageTypeArray[imageType].equals("POINT")) {
                                if (imageTypeArray[imageType].equals("GRAY")) {
                                    printService.write(PrintCommand.set_Align(1));
                                    printService.printGrayImage(bitmap);
                                } else if (imageTypeArray[imageType].equals("RASTER")) {
                                    printService.write(PrintCommand.set_Align(1));
                                    printService.printRasterImage(bitmap);
                                } else if (imageTypeArray[imageType].equals("Discrete")) {

                                }
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        Log.e("PrintTools", "the file isn't exists");
                    }
                    printService.write(PrintCommand.set_Align(1));
                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                    printService.printText("--------------------------------\nE-TOPUP\n");
                    // Label ABC, amount 50 and number 0123 give **** ABC 50 **** on one line and
                    // Mobile No. 0123 on the next.
                    String amount = "**** " + db.getUserInfo().get(12).toUpperCase() + " " + topup_amount + " ****\nMobile No. " + topup_mobile_number + "\n";
                    printService.write(PrintCommand.set_Align(1));
                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                    printService.printText(amount);
                    String details = "--------------------------------\n" + recharge_status_res + "\n--------------------------------\nDTxID: " + tls_id + "\nDevID: " + db.deviceId() + "\n--------------------------------\n";
                    printService.write(PrintCommand.set_Align(0));
                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                    printService.printText(details);
                    printService.write(PrintCommand.set_Align(1));
                    printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                    printService.printText("<< www.voucher-shop.example >>\n");
                    printService.write(PrintCommand.set_PrintAndFeedLine(2));
                } else {
                    Toast.makeText(this, "Sorry no topup to print", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Exe ", e);
            }
        } else {
            Toast.makeText(this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
            onStartSetUp();
        }
    }


    /**
     * Builds the sale request for the chosen cart and sends it through SendDataSMSMode. type is
     * passed through as the last token: onSlideDone uses 1 whenever SMS is chosen, and 0 for print
     * only or QR with a number.
     */
    public void addcredit(final String type) {

        String pinsList = "";
        if (mobile_number.getText().toString().equals("")) {
            alert("Please Enter Mobile Number");
        } else {
            if (VoucherSaleFragment.productOrders.size() > 0) {
                // Collects the id of each cart pin from getPinId and joins them with bars. Ids 11,
                // 12 and 13 become 11|12|13 once the trailing bar is cut below.
                for (int ii = 0; ii < VoucherSaleFragment.productOrders.size(); ii++) {
                    List<String> pinId = db.getPinId(MainActivity.selected_op_id, VoucherSaleFragment.productOrders.get(ii).Price, VoucherSaleFragment.productOrders.get(ii).CartQuantity + "");
                    for (int j = 0; j < pinId.size(); j++) {
                        pinsList += pinId.get(j) + "|";
                    }
                }

            }
            if (pinsList.equals("")) { // no pins left in the local stock for the cart
                alert("Not Available");
                return;
            }
            // Drops the single trailing bar. The empty check above keeps the length from reaching
            // substring as 0.
            pinsList = pinsList.substring(0, pinsList.length() - 1);
            try {
                // The pin list is encrypted with MCrypt and hex-encoded. The decrypt step only
                // feeds the length shown in the log line.
                String encpins = MCrypt.bytesToHex(mCrypt.encrypt(pinsList));
                String decpins = new String(mCrypt.decrypt(encpins));
                Log.d("DATA:-", "pins encrypted, " + decpins.length() + " chars");
                // The message holds config column 13, SMS, the number, the encrypted pins, a
                // 16-character random token and type, separated by spaces. replace turns every
                // space into %20, and no other characters are escaped.
                String url = (DatabaseHandler.REQUEST_THREE + "&ace_msg=" + db.getConfigData().get(0).get(13) + " SMS " + mobile_number.getText().toString() + " " + encpins + " " + randomAlphaNumeric(16) + " " + type + "&username=" + db.getUserInfo().get(2) + "&dev_uid=" + db.deviceId() + "&mode=GPRS").replace(" ", "%20");
                new SendDataSMSMode().execute(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * OK finishes the activity before closing the dialog, so every call ends this screen once the
     * message is acknowledged.
     */
    public void alert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The loop tests count before decrementing, so exactly count characters are appended for any
     * count of zero or more; 0 gives an empty string.
     */
    public static String randomAlphaNumeric(int count) {
        StringBuilder sb = new StringBuilder();
        while (count-- != 0) {
            int character = RANDOM.nextInt(ALPHA_NUMERIC_STRING.length());
            sb.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return sb.toString();
    }

    /* Warning alert not connected to bluetooth printer*/
    public void printAlert() {
        // Not cancellable, so the user must tap Connect. That opens DeviceListActivity, and the
        // pick returns through onActivityResult under REQUEST_CONNECT_DEVICE.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle("Bluetooth Print Alert");
        dialog.setMessage("Your Printer is not connected please try again !!");
        dialog.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                ListPairedDevices();
                Intent connectIntent = new Intent(BluetoothPrintActivity.this, DeviceListActivity.class);
                startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }


    /**
     * Prints the vouchers returned by SellPinsOnline from saleOrderjson on a worker thread and
     * records each one in the reprint table. Unlike printVoucher, it takes every value from the
     * JSON fields, does not mark local pins used and does not start the progress display.
     */
    public void printVoucherForISPosFalse() {
        if (printService.isConnected()) {

            final Thread t = new Thread() {
                public void run() {
                    try {
                        if (!saleOrderjson.equals("")) {
                            db.deletReprintTable();
                            JSONArray jsonarray = new JSONArray(saleOrderjson);
                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject jsonobject = jsonarray.getJSONObject(i);
                                try {
                                    Bitmap photo = BitmapFactory.decodeFile(db.getOperatorLocalUrl(MainActivity.selected_op_id).get(0));
                                    if (photo != null) {
                                        Utils.decodeBitmap(photo);
                                        if (!imageTypeArray[imageType].equals("POINT")) {
                                            if (imageTypeArray[imageType].equals("GRAY")) {
                                                printService.write(PrintCommand.set_Align(1));
                                                printService.printGrayImage(photo);
                                            } else if (imageTypeArray[imageType].equals("RASTER")) {
                                                printService.write(PrintCommand.set_Align(1));
                                                printService.printRasterImage(photo);
                                            } else if (imageTypeArray[imageType].equals("Discrete")) {

                                            }
                                        }
                                    } else {
                                        URL url = new URL(MainActivity.selected_op_voucher_url);
                                        Bitmap bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                        if (!imageTypeArray[imageType].equals("POINT")) {
                                            if (imageTypeArray[imageType].equals("GRAY")) {
                                                printService.write(PrintCommand.set_Align(1));
                                                printService.printGrayImage(bitmap);
                                            } else if (imageTypeArray[imageType].equals("RASTER")) {
                                                printService.write(PrintCommand.set_Align(1));
                                                printService.printRasterImage(bitmap);
                                            } else if (imageTypeArray[imageType].equals("Discrete")) {

                                            }
                                        }
                                    }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    Log.e("PrintTools", "the file isn't exists");
                                }
                                String retailername = "\nRetailer : " + db.getUserInfo().get(6) + "\n";
                                printService.write(PrintCommand.set_Align(1));
                                printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                printService.printText(retailername);
                                // decimal_value from the server is the face value printed after
                                // the operator label.
                                String body = db.getUserInfo().get(12).toUpperCase() + " " + jsonobject.getString("decimal_value") + "\n";
                                printService.write(PrintCommand.set_Align(1));
                                printService.write(PrintCommand.set_FontStyle(1, 1, 1, 1, 0));
                                printService.printText(body);
                                printService.write(PrintCommand.set_Align(1));
                                printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                printService.printText("-----Voucher Pin-----");
                                // Same 4, 4 and rest grouping as printVoucher; a pin_number under
                                // 8 characters ends the run through the outer catch.
                                String pin = jsonobject.getString("pin_number");
                                String pinPart1 = pin.substring(0, 4);
                                String pinPart2 = pin.substring(4, 8);
                                String pinPart3 = pin.substring(8, pin.length());
                                pinLine = "\n" + pinPart1 + " " + pinPart2 + " " + pinPart3 + "\n";
                                printService.write(PrintCommand.set_Align(1));
                                printService.write(PrintCommand.set_FontStyle(1, 1, 1, 1, 0));
                                printService.printText(pinLine);
                                printService.write(PrintCommand.set_Align(1));
                                printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                printService.printText("--------------------\n");
                                printService.write(PrintCommand.set_Align(0));
                                printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                // Here the recharge line is fixed text, not taken from the voucher
                                // as in printVoucher.
                                printService.printText("To recharge *805*Pin#\n");
                                printService.write(PrintCommand.set_Align(0));
                                printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                printService.printText("Txn Date : " + formattedDate + "\n");
                                printService.write(PrintCommand.set_Align(0));
                                printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                printService.printText("Serial No : " + jsonobject.getString("serial_number") + "\n");
                                printService.write(PrintCommand.set_Align(0));
                                printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                // The Expire Date line prints voucher_validity_in_days exactly as
                                // the server returned it.
                                printService.printText("Expire Date : " + jsonobject.getString("voucher_validity_in_days") + "\n");
                                printService.write(PrintCommand.set_Align(1));
                                printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                printService.printText("<< www.voucher-shop.example >>");
                                printService.write(PrintCommand.set_PrintAndFeedLine(1));
                                // The reprint row builds its code as *805*, then the pin and #,
                                // the same way for every voucher.
                                db.setRePrintPins(jsonobject.getString("pin_number"), jsonobject.getString("serial_number"), jsonobject.getString("batch_number"), MainActivity.selected_op_instruction, jsonobject.getString("voucher_validity_in_days"), "*805*" + jsonobject.getString("pin_number") + "#", formattedDate, MainActivity.selected_op_voucher_url, jsonobject.getString("decimal_value"));
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MainActivity", "Exe ", e);
                    }
                }
            };
            t.start();

            // These UI changes run right after the thread starts, so the preview shows while
            // printing is still going on, and the number field is cleared at once.
            mobile_number.setText("");
            printingView.setVisibility(View.GONE);
            preview_layout.setVisibility(View.GONE);
            voucher_preview.setVisibility(View.VISIBLE);
            topup_print.setVisibility(View.GONE);
            netAmount = getIntent().getStringExtra("netAmount");
            netQty = getIntent().getStringExtra("netQty");
            ((TextView) findViewById(R.id.total_preview_qty)).setText(VoucherSaleFragment.total_qty_txt.getText().toString());
            ((TextView) findViewById(R.id.net_preview_amount)).setText(VoucherSaleFragment.net_amount_txt.getText().toString());
        } else {
            Toast.makeText(this, "Please Scan and Connect Bluetooth printer", Toast.LENGTH_SHORT).show();
            onStartSetUp();
        }
    }


    /**
     * Reports used pin serials to the server and, on a true RESPONSE, deletes those pins locally
     * through deleteSoldPin. It posts poskey from user info column 9, the serial string and the
     * device id through ConnectionBuilder.methodPost.
     */
    class updatePinStatus extends AsyncTask<String, Void, String> {

        String respo;
        String msg;
        boolean status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... text) {
            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("poskey", db.getUserInfo().get(9));
            dataMap.put("string", text[0]);
            dataMap.put("dev_uid", db.deviceId());
            ConnectionBuilder cb = new ConnectionBuilder();
            respo = cb.methodPost(DatabaseHandler.UPDATE_PINS_STATUS, dataMap);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (respo != null) {
                    try {
                        // A reply that is not a JSON array, or that lacks a boolean RESPONSE,
                        // throws a JSONException, which is only printed. The used pins then stay
                        // in the local database.
                        JSONArray array = new JSONArray(respo);
                        JSONObject res = array.getJSONObject(0);
                        if (res.getBoolean("RESPONSE")) {
                            List<String> usedPins = db.getUsedPinSerialList();
                            if (usedPins.size() > 0) {
                                for (int i = 0; i < usedPins.size(); i++) {
                                    db.deleteSoldPin(usedPins.get(i));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null reply shows an error toast, and nothing is deleted locally.
                    Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
