/*
 * Finishes a voucher or top-up sale on a handheld with a USB thermal printer: it shows a preview,
 * waits for a slide-to-confirm gesture, contacts the server and prints receipts. onCreate reads
 * the launching intent's "from" extra to choose between the top-up receipt and the voucher cart,
 * wires every button, registers a battery receiver and opens the printer on a worker thread.
 * onSlideDone uses the radio buttons to choose one path: an online sale through SellPinsOnline, an
 * SMS request through addcredit and SendDataSMSMode, direct printing from local pins with
 * priontVoucher, or QR codes on screen. Cart data comes from the static productOrders,
 * total_qty_txt and net_amount_txt. Print jobs run on printQueue or on short-lived threads, which
 * report through MyHandler messages keyed by the int constants; nopaper, LowBattery and the layout
 * settings are shared between the UI thread and those workers.
 */
package printer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.telpo.tps550.api.printer.UsbThermalPrinter;
import com.telpo.tps550.api.util.StringUtil;
import com.telpo.tps550.api.util.SystemUtil;

import info.brasanor.slidingmenu.DatabaseHandler;
import info.brasanor.slidingmenu.LastOrderRePrintScreenFragment;
import info.brasanor.slidingmenu.MainActivity;
import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.LocalManageUtil;
import utils.MCrypt;

import static info.brasanor.slidingmenu.MainActivity.selected_op_id;
import static info.brasanor.slidingmenu.MainActivity.selected_op_instruction;
import static info.brasanor.slidingmenu.MainActivity.selected_op_position;
import static info.brasanor.slidingmenu.MainActivity.selected_op_voucher_url;
import static info.brasanor.slidingmenu.VoucherSaleFragment.net_amount_txt;
import static info.brasanor.slidingmenu.VoucherSaleFragment.productOrders;
import static info.brasanor.slidingmenu.VoucherSaleFragment.total_qty_txt;

/**
 * Implements ISlideListener so the SlideLayout found in onCreate reports a finished slide to
 * onSlideDone; setupSlider1 registers the activity itself as that listener.
 */
public class UsbPrinterActivity extends AppCompatActivity implements 	 ISlideListener {
    /**
     * Filled in onCreate with one inflated row_voucher_item per cart entry, each showing the price
     * label and the cart quantity.
     */
    LinearLayout voucher_container;
    private TextView pic_index;
    private LinearLayout print_pic;
    /**
     * Message codes for MyHandler.handleMessage. Each worker posts one of them as msg.what, and a
     * code without its own case, such as PRINTERR, falls to the default branch, which shows
     * printAlert. The values are only compared with one another and are never sent to the printer.
     */
    private final int NOPAPER = 3;
    private final int LOWBATTERY = 4;
    private final int PRINTVERSION = 5;
    private final int PRINTBARCODE = 6;
    private final int PRINTQRCODE = 7;
    private final int PRINTPAPERWALK = 8;
    private final int PRINTCONTENT = 9;
    private final int CANCELPROMPT = 10;
    private final int PRINTERR = 11;
    private final int OVERHEAT = 12;
    private final int MAKER = 13;
    private final int PRINTPICTURE = 14;
    private final int NOBLACKBLOCK = 15;

    /**
     * Set by a worker when the printer library's no-paper exception is caught, and cleared in that
     * worker's finally block right after NOPAPER is posted. Button handlers read it to refuse a
     * new job. As a boxed Boolean it is unboxed at every check.
     */
    private Boolean nopaper = false;
    /**
     * Written only by printReceive from battery broadcasts. Every print button reads it before
     * queueing a job and posts LOWBATTERY instead while it is true.
     */
    private boolean LowBattery = false;
    /**
     * Upper bound on the left margin checked in topup_print's click handler; the literal 255 also
     * caps line spacing, paper walk and both mark distances elsewhere.
     */
    private static final int MAX_LEFT_DISTANCE = 255;
    /**
     * Layout settings used by contentPrintThread and by every printVoucherdata job. They start at
     * margin 0, spacing 0, font 1 (text size 25) and gray 3, and only click handlers that parse
     * the matching EditText change them, so a voucher printed before any such button is pressed
     * uses these starting values.
     */
    private int leftDistance = 0;
    private int lineDistance;
    private int wordFont = 1;
    private int printGray = 3;

    private LinearLayout print_text;
    private EditText editTextLeftDistance;
    private EditText editTextLineDistance;
    private EditText editTextWordFont;
    /**
     * Static, so it is reachable outside this activity. priontVoucher and
     * printVoucherForISPosFalse overwrite it for each receipt they build, and contentPrintThread
     * prints whatever it holds last.
     */
    public static String printContent;
    private EditText editTextContent;
    private EditText editTextPrintGray;
    private EditText editTextBarcode;
    /**
     * Read from the barcode field just before PRINTBARCODE is posted; barcodePrintThread encodes
     * and prints this value.
     */
    public static String barcodeStr;
    private EditText editTextQrcode;
    /**
     * Read from the QR field just before PRINTQRCODE is posted; qrcodePrintThread encodes it at
     * 256 by 256 and prints the text under it.
     */
    public static String qrcodeStr;
    private EditText editTextPaperWalk;
    /**
     * Checked by the paper-walk button to lie in 1..255 before paperWalkPrintThread passes it to
     * walkPaper.
     */
    public static int paperWalk;
    private TextView textPrintVersion;
    private String printVersion;
    private Button buttonBarcodePrint;
    private Button buttonQrcodePrint;
    private Button buttonPaperWalkPrint;
    private LinearLayout buttonContentPrint;
    /**
     * Static copy of the latest voucher text; priontVoucher sets it to the full receipt text, and
     * printVoucherForISPosFalse sets it to the empty string it has just put into printContent.
     */
    public static String printCopyContent;
    private Button buttonClearText;
    private EditText edittext_maker_search_distance;
    private EditText edittext_maker_walk_distance;
    private Button button_maker;
    private Button button_print_picture;
    /**
     * Text of the last exception caught by a worker. Each catch compares it with the printer
     * library's exception class names to choose between setting nopaper and posting OVERHEAT,
     * NOBLACKBLOCK or PRINTERR.
     */
    private String Result;
    /**
     * Shared between startPrinting's background thread, which raises it by 1 every 20 ms from 0 to
     * 100, and the runnables that copy it into the progress bar on the UI thread; 100 steps of 20
     * ms last about two seconds.
     */
    private int progressStatus = 0;
    /**
     * Shown by the barcode, QR, paper-walk, mark and picture buttons, and closed by the
     * CANCELPROMPT message that each worker posts from its finally block.
     */
    private ProgressDialog progressDialog;
    /**
     * A single worker thread, so vouchers queued by printVoucherdata print one at a time in
     * submission order and never interleave on the shared printer. onDestroy shuts it down, and
     * any later execute call is rejected.
     */
    private final ExecutorService printQueue = Executors.newSingleThreadExecutor();
    /**
     * Built in onCreate as non-cancelable; the PRINTVERSION case dismisses it once the printer
     * startup thread reports.
     */
    ProgressDialog dialog;
    MyHandler handler;
    /**
     * One printer object for the whole activity, created with the activity as context during field
     * initialization. The startup thread opens it with start(0), every worker and queued job uses
     * it, and onDestroy stops it.
     */
    UsbThermalPrinter mUsbThermalPrinter = new UsbThermalPrinter(this);
    /**
     * Bitmap file at the root of external storage; printPicture prints it, and savepic copies an
     * asset there when it is missing.
     */
    private String picturePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/111.bmp";
    private Button buttonGetExampleText;
    private Button buttonGetZhExampleText;
    private Button buttonGetFRExampleText;

    /**
     * startPrinting swaps these two views three seconds after a print starts, and the SMS-only
     * success branch swaps them at once.
     */
    RelativeLayout printingView;
    RelativeLayout printingDoneView;
    ProgressBar pb;
    /**
     * Set once in onCreate as dd/MM/yyyy, so every receipt from this activity instance carries the
     * time the screen opened, not the time of printing.
     */
    String formattedDate;
    private Button topup_print;
    DatabaseHandler db;
    private TextView text_index;
    LinearLayout preview_layout;
    LinearLayout voucher_preview;
    private EditText mobile_number;
    /**
     * Filled from intent extras only on the top-up path and empty otherwise; a non-empty tls_id
     * adds the OPTxID and DTxID lines to the top-up receipt text.
     */
    String tls_id = "",ls_id="",recharge_status_res="";
    LinearLayout topup_preview;
    ImageView topup_preview_icon;
    ImageView topup_status_icon;
    LinearLayout optxnid_layout;
    TextView topup_preview_amount, topup_preview_mobile, status_text, displayMsg, mnoMsg, optxnid, preview_reference, preview_copy_print;
    /**
     * The delivery choices that onSlideDone and SendDataSMSMode read. Both test SMS with print
     * first, then SMS alone, then print alone, then QR, so the order of the checks decides which
     * path wins.
     */
    RadioButton sms_voucht_checkbox;
    RadioButton print_voucht_checkbox;
    RadioButton view_qr;
    String topup_amount = "";
    String topup_mobile_number = "";
    String netAmount = "";
    String netQty = "";
    /**
     * Ends up holding column 1 of the last row of db.getPinsList(), because onCreate's loop
     * overwrites it for each row; with no rows it stays empty.
     */
    String pinSerialNumber = "";
    private Button confirm_voucher;
    /**
     * Sends the request URL built by addcredit, then acts on the radio-button choice current when
     * the reply arrives, on the UI thread. params[0] must be that URL; data stays null unless a
     * reply body was read.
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
            // The request body is whatever DatabaseHandler.formBody builds from
            // db.passwordField("password"); the message itself travels in the URL's query string.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(params[0]);
            httpPost.setEntity(DatabaseHandler.formBody(db.passwordField("password")));
            // BasicResponseHandler returns the body as a String for a 2xx status and throws
            // HttpResponseException, a ClientProtocolException, otherwise, so any HTTP error
            // status or I/O failure leaves data null.
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            try {
                data = httpClient.execute(httpPost, responseHandler);
                Log.d("RESPONCE...", data);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread after the request. The progress dialog is closed first so that
         * every outcome below, alerts included, appears without it.
         */
        @Override
        protected void onPostExecute(Void result) {
            db.progressbar.dismiss();
            if (data == null) { // no answer: nothing is printed or sold
                slideLayout.reset();
                alert("Technical Server Error");
                return;
            }
            // Only the SMS-only branch parses the reply as JSON; the two branches that print check
            // only that a reply arrived. A JSONException from parsing is logged and leaves the
            // screen as it is.
            try {
                // SMS together with print: after any non-null reply the receipts are printed
                // locally through priontVoucher, using the top-up or voucher layout chosen by the
                // "from" extra.
                if (sms_voucht_checkbox.isChecked()  && print_voucht_checkbox.isChecked() ) {
                    if (getIntent() != null) {
                        // The launching intent must carry a "from" extra, since equals is called
                        // on it directly; "topup" selects the top-up summary and any other value
                        // the voucher summary.
                        if ((getIntent().getStringExtra("from")).equals("topup")) {
                            preview_layout.setVisibility(View.GONE);
                            voucher_preview.setVisibility(View.GONE);
                            topup_amount = getIntent().getStringExtra("topup_amount");
                            topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");
                            ((TextView) findViewById(R.id.total_preview_qty)).setText(topup_mobile_number);
                            ((TextView) findViewById(R.id.net_preview_amount)).setText(topup_amount);
                            topup_print.setVisibility(View.GONE);
                            priontVoucher();
                        } else {
                            preview_layout.setVisibility(View.GONE);
                            voucher_preview.setVisibility(View.VISIBLE);
                            topup_print.setVisibility(View.GONE);
                            netAmount = getIntent().getStringExtra("netAmount");
                            netQty = getIntent().getStringExtra("netQty");
                            ((TextView) findViewById(R.id.total_preview_qty)).setText(total_qty_txt.getText().toString());
                            ((TextView) findViewById(R.id.net_preview_amount)).setText(net_amount_txt.getText().toString());
                            priontVoucher();
                        }
                    }
                } else if (sms_voucht_checkbox.isChecked()) {
                    // Only the first object of the reply array is read. Its RESPONSE string is
                    // compared with "true" ignoring case, and on any other value RESPONSE_MSG is
                    // shown through alert, which closes the activity on OK.
                    JSONArray res_array = new JSONArray(data);
                    JSONObject respo = res_array.getJSONObject(0);
                    if (respo.getString("RESPONSE").equalsIgnoreCase("true")) {
                        mobile_number.setText("");
                        // For each cart line, db.getPinNumber is asked for pins by operator, price
                        // and quantity, and column 0 of every returned row goes to
                        // db.pinstatusUpdate, so SMS-only delivery marks the pins used without
                        // printing them.
                        if (productOrders.size() > 0) {
                            for (int i = 0; i < productOrders.size(); i++) {
                                List<List<String>> pinsData = db.getPinNumber(selected_op_id, productOrders.get(i).Price, productOrders.get(i).CartQuantity + "");
                                for (int j = 0; j < pinsData.size(); j++) {
                                    db.pinstatusUpdate(pinsData.get(j).get(0));
                                }
                            }
                        }

                        // db.getUsedPinSerial() is called twice; an empty string means nothing to
                        // report, so the server update is skipped.
                        if (!db.getUsedPinSerial().equals("")) {
                            new updatePinStatus().execute(db.getUsedPinSerial());
                        }
                        // Nothing is printed in this branch, so the done view is shown at once
                        // instead of after startPrinting's three-second delay.
                        printingDoneView.setVisibility(View.VISIBLE);
                        printingView.setVisibility(View.GONE);
                        preview_layout.setVisibility(View.GONE);
                        voucher_preview.setVisibility(View.VISIBLE);
                        topup_print.setVisibility(View.GONE);
                        netAmount = getIntent().getStringExtra("netAmount");
                        netQty = getIntent().getStringExtra("netQty");
                        ((TextView) findViewById(R.id.total_preview_qty)).setText(total_qty_txt.getText().toString());
                        ((TextView) findViewById(R.id.net_preview_amount)).setText(net_amount_txt.getText().toString());
                    } else {
                        alert(respo.getString("RESPONSE_MSG"));
                    }
                } else if (print_voucht_checkbox.isChecked()) {
                    // Print only, after the server answered: the same two layouts as the combined
                    // branch, each ending in priontVoucher.
                    if(getIntent() != null) {
                        if((getIntent().getStringExtra("from")).equals("topup")) {
                            preview_layout.setVisibility(View.GONE);
                            voucher_preview.setVisibility(View.GONE);
                            topup_amount = getIntent().getStringExtra("topup_amount");
                            topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");
                            ((TextView) findViewById(R.id.total_preview_qty)).setText(topup_mobile_number);
                            ((TextView) findViewById(R.id.net_preview_amount)).setText(topup_amount);
                            topup_print.setVisibility(View.GONE);
                            priontVoucher();
                        }
                        else{
                            preview_layout.setVisibility(View.GONE);
                            voucher_preview.setVisibility(View.VISIBLE);
                            topup_print.setVisibility(View.GONE);
                            netAmount = getIntent().getStringExtra("netAmount");
                            netQty = getIntent().getStringExtra("netQty");
                            ((TextView) findViewById(R.id.total_preview_qty)).setText(total_qty_txt.getText().toString());
                            ((TextView) findViewById(R.id.net_preview_amount)).setText(net_amount_txt.getText().toString());
                            priontVoucher();
                        }
                    }
                }
                else if (view_qr.isChecked()) {

                    // QR mode: for each cart line's pins, marks the pin used and adds a view
                    // showing column 5 as a 100 by 100 QR code and as text, then shows qr_preview.
                    // With an empty cart nothing changes on screen.
                    if (productOrders.size() > 0) {
                        for (int j = 0; j < productOrders.size(); j++) {
                            List<List<String>> pinsData = db.getPinNumber(selected_op_id, productOrders.get(j).Price, productOrders.get(j).CartQuantity + "");
                            for (int i = 0; i < pinsData.size(); i++) {
                                db.pinstatusUpdate(pinsData.get(i).get(0));
                                LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                                View v = layoutInflater.inflate(R.layout.qr_code_items, null);
                                ImageView qr_code_img = (ImageView) v.findViewById(R.id.qr_code_img);
                                TextView qr_code_with_ussd = (TextView)v.findViewById(R.id.qr_code_with_ussd);
                                qr_code_with_ussd.setText(pinsData.get(i).get(5));
                                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                try {
                                    // ZXing throws WriterException for content it cannot encode;
                                    // the view for that pin is still added, only without an image.
                                    BitMatrix bitMatrix = multiFormatWriter.encode(pinsData.get(i).get(5), BarcodeFormat.QR_CODE, 100, 100);
                                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                    Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                                    if(bitmap !=null) {
                                        qr_code_img.setImageBitmap(bitmap);
                                    }else{
                                        Log.e("Print Photo error", "the file isn't exists");
                                    }
                                } catch (WriterException e) {
                                    e.printStackTrace();
                                }
                                qr_code_container.addView(v);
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
                    alert("You Nothing Select");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Keeps LowBattery current from two broadcasts. ACTION_BATTERY_CHANGED is sticky, so the last
     * value is delivered as soon as onCreate registers the receiver, and the second action is a
     * device-specific capacity event.
     */
    private final BroadcastReceiver printReceive = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // EXTRA_LEVEL and EXTRA_SCALE default to 0 here; with scale 0, only a level of 0
            // counts as low in the tests below.
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

                // The device type query may fail in native code. UnsatisfiedLinkError and
                // NoClassDefFoundError are Errors, not Exceptions, so they need their own catches,
                // and on any failure LowBattery keeps its previous value.
                try {
                    // On the device model tested here the flag ignores charging; on every other
                    // model a charging battery is never flagged low.
                    if (SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS390.ordinal()) {
                        // level*5 <= scale means one fifth of capacity or less: with scale 100,
                        // level 20 gives 100 <= 100 and is low, while level 21 gives 105 and is
                        // not.
                        if (level * 5 <= scale) {
                            LowBattery = true;
                        } else {
                            LowBattery = false;
                        }
                    } else {
                        if (status != BatteryManager.BATTERY_STATUS_CHARGING) {

                            if (level * 5 <= scale) {
                                LowBattery = true;
                            } else {
                                LowBattery = false;

                            }
                        } else {
                            LowBattery = false;
                        }
                    }

                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (NoClassDefFoundError e) {
                    e.printStackTrace();
                }
            } else if (action.equals("android.intent.action.BATTERY_CAPACITY_EVENT")) {

                // In the capacity event, only an action extra of 0 leads to a level check; there a
                // level below 1, including a missing extra, sets LowBattery, and any other action
                // value clears it.
                int current = intent.getIntExtra("action", 0);
                int level = intent.getIntExtra("level", 0);

                if (current == 0) {
                    if (level < 1) {
                        LowBattery = true;
                    } else {
                        LowBattery = false;
                    }
                } else {
                    LowBattery = false;
                }

            }

        }
    };
    /**
     * The printed parts of the latest receipt. priontVoucher and printVoucherForISPosFalse rebuild
     * them before each printVoucherdata call, which receives their current values as arguments
     * when it queues the job.
     */
    String headerText = "", bodyText = "", detailsText = "";
    MCrypt mCrypt;
    /**
     * Hex text of the MCrypt-encrypted payload: T| plus the mobile number for a top-up, V| plus a
     * pin field for a voucher.
     */
    String encrytData = "";
    SlideLayout slideLayout;
    /**
     * JSON array text copied from RESPONSE_MSG by SellPinsOnline; it stays empty until an online
     * sale succeeds, and printVoucherForISPosFalse refuses to print while it is empty.
     */
    String saleOrderjson = "";
    ImageView topup_statuc_cancel;
    ImageView topup_preview_cancel;
    Button qr_preview_cancel;
    LinearLayout qr_preview;
    LinearLayout qr_code_container;
    /**
     * Public and taking a View, which is the signature a layout onClick attribute needs; it ends
     * the activity without setting current_screen.
     */
    public void closePopup(View v){
        finish();
    }
    /**
     * Looks up the views that startPrinting and selectIndex use; it must run after setContentView
     * and before any of those fields is touched.
     */
    private void initView() {
        print_text = (LinearLayout) findViewById(R.id.print_text);
        print_pic = (LinearLayout) findViewById(R.id.print_code_and_pic);
        text_index = (TextView)findViewById(R.id.index_text);
        pic_index = (TextView)findViewById(R.id.index_pic);
        printingView = (RelativeLayout) findViewById(R.id.printingView);
        printingDoneView = (RelativeLayout) findViewById(R.id.printingDoneView);
        pb = (ProgressBar) findViewById(R.id.pb);
        topup_print = (Button) findViewById(R.id.topup_print);
    }


    /**
     * Builds the screen in a fixed order: the content view, slider, handler and DatabaseHandler
     * first, since later steps use them, then the preview views, then the branch on "from", the
     * button listeners, the battery receiver, and finally the printer startup thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usbprint_text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        LocalManageUtil.onConfigurationChanged(getApplicationContext());
        slideLayout = (SlideLayout) findViewById(R.id.slide2);
        mCrypt = new MCrypt();

        initView();
        setupSlider1();
        handler = new MyHandler();
        buttonBarcodePrint = (Button) findViewById(R.id.print_barcode);
        db = new DatabaseHandler(this);
        // Date and time are formatted once here with the device's default locale, then reused by
        // every receipt this instance prints.
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        formattedDate = dateFormat.format(c.getTime());
        formattedTime = timeFormat.format(c.getTime());

        voucher_container = (LinearLayout)findViewById(R.id.voucher_container);
        voucher_preview = (LinearLayout)findViewById(R.id.voucher_preview);
        preview_layout = (LinearLayout)findViewById(R.id.preview_layout);
        qr_preview = (LinearLayout)findViewById(R.id.qr_preview);
        mobile_number = (EditText)findViewById(R.id.mobile_number);
        status_text = (TextView) findViewById(R.id.status);
        displayMsg = (TextView) findViewById(R.id.displayMsg);
        qr_code_container = (LinearLayout)findViewById(R.id.qr_code_container);
        mnoMsg = (TextView) findViewById(R.id.mnoMsg);
        preview_copy_print = (TextView)findViewById(R.id.preview_print);
        sms_voucht_checkbox = (RadioButton)findViewById(R.id.sms_voucht_checkbox);
        topup_preview = (LinearLayout)findViewById(R.id.topup_preview);
        optxnid_layout = (LinearLayout)findViewById(R.id.optxnid_layout);
        optxnid = (TextView)findViewById(R.id.optxnid);
        topup_preview_mobile = (TextView)findViewById(R.id.topup_preview_mobile);
        topup_preview_amount = (TextView)findViewById(R.id.topup_preview_amount);
        topup_status_icon = (ImageView)findViewById(R.id.topup_status_icon);
        topup_preview_icon = (ImageView)findViewById(R.id.topup_preview_icon);
        topup_preview_cancel = (ImageView)findViewById(R.id.topup_preview_cancel);
        qr_preview_cancel = (Button) findViewById(R.id.qr_preview_cancel);
        preview_reference = (TextView)findViewById(R.id.preview_reference);
        print_voucht_checkbox = (RadioButton) findViewById(R.id.print_voucht_checkbox);
        view_qr = (RadioButton)findViewById(R.id.view_qr);
        print_voucht_checkbox.setSelected(true);
        // Prints the current order again after a 200 ms delay; priontVoucher rebuilds every
        // receipt from the intent and cart each time, so each tap queues a full new set.
        preview_copy_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        priontVoucher();
                    }
                }, 200);

            }
        });
        // A "from" extra of "topup" fills the top-up preview from the extras and prints it
        // automatically; any other value shows the cart preview and waits for the slider.
        if(getIntent() != null) {
            if((getIntent().getStringExtra("from")).equals("topup")) {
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
                // getBoolean returns false when rstatus is absent, so a missing flag shows the
                // failure icon and text.
                boolean rstatus = getIntent().getExtras().getBoolean("rstatus");
                if(rstatus){
                    status_text.setText(getString(R.string.lbl_print_topup_success));
                    displayMsg.setText("DistMsg:- "+recharge_status_res);
                    mnoMsg.setText("MnoMsg:- "+getIntent().getStringExtra("mno_resp"));
                    preview_reference.setText(tls_id);
                    topup_preview_icon.setImageDrawable(getResources().getDrawable(R.drawable.success_right));
                    optxnid.setText(ls_id);
                    optxnid_layout.setVisibility(View.VISIBLE);

                }else{
                    topup_preview_icon.setImageDrawable(getResources().getDrawable(R.drawable.cross_wrong));
                    status_text.setText(getString(R.string.lbl_print_topup_fail));
                    preview_reference.setText(tls_id);
                    displayMsg.setText("DistMsg:- "+recharge_status_res);
                    optxnid_layout.setVisibility(View.GONE);
                    mnoMsg.setText("MnoMsg:- "+getIntent().getStringExtra("mno_resp"));
                }
                // Posted to the main looper, so it runs only after onCreate returns and the rest
                // of setup, including the start of the printer thread, has happened; the top-up
                // receipt then prints without the slider.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        priontVoucher();
                    }
                }, 500);

            }
            else{
                // Non-top-up intents must carry a directsell extra; "true" hides the SMS option
                // and the mobile number field, leaving print and QR.
                if(getIntent().getStringExtra("directsell").equals("true")){
                    sms_voucht_checkbox.setVisibility(View.GONE);
                    mobile_number.setVisibility(View.GONE);
                }
                preview_layout.setVisibility(View.VISIBLE);
                voucher_preview.setVisibility(View.GONE);
                netAmount = getIntent().getStringExtra("netAmount");
                netQty = getIntent().getStringExtra("netQty");
                topup_print.setVisibility(View.GONE);
            }
        }


        // Checks the four layout fields in order and stops at the first empty one with a toast.
        // The range checks then allow margin and spacing up to 255, font 1 to 4 and gray 0 to 7;
        // for example, font 5 is refused. printContent is fixed to "Test" first, so its emptiness
        // check always passes.
        topup_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String str_leftDistance = editTextLeftDistance.getText().toString();
                if (str_leftDistance == null || str_leftDistance.length() < 1) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.left_margin) + getString(R.string.lengthNotEnougth), Toast.LENGTH_LONG).show();
                    return;
                }
                leftDistance = Integer.parseInt(str_leftDistance);

                String str_lineDistance = editTextLineDistance.getText().toString();
                if (str_lineDistance == null || str_lineDistance.length() < 1) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.row_space) + getString(R.string.lengthNotEnougth), Toast.LENGTH_LONG).show();
                    return;
                }

                lineDistance = Integer.parseInt(str_lineDistance);

                printContent = "Test";

                String str_font = editTextWordFont.getText().toString();
                if (str_font == null || str_font.length() < 1) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.font_size) + getString(R.string.lengthNotEnougth), Toast.LENGTH_LONG).show();
                    return;
                }
                wordFont = Integer.parseInt(str_font);

                String str_gray = editTextPrintGray.getText().toString();
                if (str_gray == null || str_gray.length() < 1) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.gray_level) + getString(R.string.lengthNotEnougth), Toast.LENGTH_LONG).show();
                    return;
                }
                printGray = Integer.parseInt(str_gray);

                // Only the first failing range shows a message; for example, margin 300 with gray
                // 9 reports only the margin.
                if (leftDistance > MAX_LEFT_DISTANCE) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.outOfLeft), Toast.LENGTH_LONG).show();
                } else if (lineDistance > 255) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.outOfLine), Toast.LENGTH_LONG).show();
                } else if (wordFont > 4 || wordFont < 1) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.outOfFont), Toast.LENGTH_LONG).show();
                } else if (printGray < 0 || printGray > 7) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.outOfGray), Toast.LENGTH_LONG).show();
                } else if (printContent == null || printContent.length() == 0) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.empty), Toast.LENGTH_LONG).show();
                } else {

                    // The battery is checked before the paper; a low battery posts LOWBATTERY, so
                    // the dialog is built in handleMessage on the UI thread.
                    if (LowBattery) {
                        handler.sendMessage(handler.obtainMessage(LOWBATTERY, 1, 0, null));
                    } else {

                        if (nopaper)
                            Toast.makeText(UsbPrinterActivity.this, getString(R.string.ptintInit), Toast.LENGTH_LONG).show();
                        else
                            priontVoucher();
                    }
                }

            }
        });
        // One preview row per cart line; the label joins column 12 of db.getUserInfo() directly to
        // the price, without a separator.
        for (int i = 0; i < productOrders.size(); i++) {
            LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.row_voucher_item, null);
            TextView voucherNameText = (TextView) v.findViewById(R.id.item);
            TextView voucherQuantityText = (TextView) v.findViewById(R.id.item_quantity);
            voucherNameText.setText(db.getUserInfo().get(12) +productOrders.get(i).Price );
            voucherQuantityText.setText(productOrders.get(i).CartQuantity + "");
            voucher_container.addView(v);
        }
        confirm_voucher = (Button)findViewById(R.id.confirm_voucher);
        // Only switches from the cart preview to the summary view; it prints nothing and sends
        // nothing.
        confirm_voucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getIntent() != null) {
                    if ((getIntent().getStringExtra("from")).equals("topup")) {
                        preview_layout.setVisibility(View.GONE);
                        voucher_preview.setVisibility(View.GONE);
                        topup_amount = getIntent().getStringExtra("topup_amount");
                        topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");
                        ((TextView) findViewById(R.id.total_preview_qty)).setText(topup_mobile_number);
                        ((TextView) findViewById(R.id.net_preview_amount)).setText(topup_amount);
                        topup_print.setVisibility(View.GONE);
                    } else {
                        preview_layout.setVisibility(View.GONE);
                        voucher_preview.setVisibility(View.VISIBLE);
                        topup_print.setVisibility(View.GONE);
                        netAmount = getIntent().getStringExtra("netAmount");
                        netQty = getIntent().getStringExtra("netQty");
                        ((TextView) findViewById(R.id.total_preview_qty)).setText(total_qty_txt.getText().toString());
                        ((TextView) findViewById(R.id.net_preview_amount)).setText(net_amount_txt.getText().toString());
                    }
                }
            }
        });
        List<List<String>> pinsList = new ArrayList<>();
        pinsList = db.getPinsList();
        // Each pass overwrites pinSerialNumber, so only the last row's column 1 remains.
        for(int i =0; i < pinsList.size(); i++){
            pinSerialNumber = pinsList.get(i).get(1);
        }
        TextView back_login_textbtn =(TextView) findViewById(R.id.back_login_textbtn);
        // Every exit control except close_btn, closePopup and the hardware back key stores
        // "printing" in MainActivity.current_screen before finishing.
        back_login_textbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.current_screen= "printing";
                UsbPrinterActivity.this.finish();
            }
        });


        // Registered here and unregistered in onDestroy, so the two calls must stay paired; the
        // filter covers the standard battery change and the device capacity action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("android.intent.action.BATTERY_CAPACITY_EVENT");
        registerReceiver(printReceive, filter);


        // The layout fields are looked up only now, after topup_print's listener was attached;
        // that listener reads them only when clicked, by which time onCreate has finished.
        editTextLeftDistance = (EditText) findViewById(R.id.set_leftDistance);
        editTextLineDistance = (EditText) findViewById(R.id.set_lineDistance);
        editTextWordFont = (EditText) findViewById(R.id.set_wordFont);
        editTextPrintGray = (EditText) findViewById(R.id.set_printGray);
        editTextBarcode = (EditText) findViewById(R.id.set_Barcode);
        editTextPaperWalk = (EditText) findViewById(R.id.set_paperWalk);
        editTextContent = (EditText) findViewById(R.id.set_content);
        textPrintVersion = (TextView) findViewById(R.id.print_version);

        editTextQrcode = (EditText) findViewById(R.id.set_Qrcode);
        edittext_maker_search_distance = (EditText) findViewById(R.id.edittext_maker_search_distance);
        edittext_maker_walk_distance = (EditText) findViewById(R.id.edittext_maker_walk_distance);

        buttonQrcodePrint = (Button) findViewById(R.id.print_qrcode);
        // On the device model tested here the gray field starts at 5; native-link or class errors
        // from the device query are logged, and the field keeps its layout value.
        try {
            if (SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS900.ordinal()) {
                editTextPrintGray.setText("5");
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
        // Checks gray 0 to 7 and non-empty QR text, then battery and paper, shows a progress
        // dialog and posts PRINTQRCODE; handleMessage starts qrcodePrintThread, whose finally
        // block posts CANCELPROMPT to close the dialog.
        buttonQrcodePrint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String str_gray = editTextPrintGray.getText().toString();
                if (str_gray == null || str_gray.length() < 1) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.gray_level) + getString(R.string.lengthNotEnougth), Toast.LENGTH_LONG).show();
                    return;
                }
                printGray = Integer.parseInt(str_gray);
                if (printGray < 0 || printGray > 7)
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.outOfGray), Toast.LENGTH_LONG).show();
                else {
                    qrcodeStr = editTextQrcode.getText().toString();
                    if (qrcodeStr == null || qrcodeStr.length() == 0)
                        Toast.makeText(UsbPrinterActivity.this, getString(R.string.input_print_data), Toast.LENGTH_SHORT).show();
                    else {
                        if (LowBattery) {
                            handler.sendMessage(handler.obtainMessage(LOWBATTERY, 1, 0, null));
                        } else {
                            if (!nopaper) {
                                progressDialog = ProgressDialog.show(UsbPrinterActivity.this, getString(R.string.D_barcode_loading), getString(R.string.generate_barcode_wait));
                                handler.sendMessage(handler.obtainMessage(PRINTQRCODE, 1, 0, null));
                            } else {
                                Toast.makeText(UsbPrinterActivity.this, getString(R.string.ptintInit), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        });

        // Asks the parent not to intercept touches, so a scrolling parent does not take over
        // gestures that start in the content field; returning false lets the field handle the
        // event as usual.
        editTextContent.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Same checks as the QR button; PRINTBARCODE leads to barcodePrintThread, which prints a
        // 320 by 176 CODE_128 bitmap followed by the text.
        buttonBarcodePrint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String str_gray = editTextPrintGray.getText().toString();
                if (str_gray == null || str_gray.length() < 1) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.gray_level) + getString(R.string.lengthNotEnougth), Toast.LENGTH_LONG).show();
                    return;
                }
                printGray = Integer.parseInt(str_gray);
                if (printGray < 0 || printGray > 7)
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.outOfGray), Toast.LENGTH_LONG).show();
                else {
                    barcodeStr = editTextBarcode.getText().toString();
                    if (barcodeStr == null || barcodeStr.length() == 0)
                        Toast.makeText(UsbPrinterActivity.this, getString(R.string.empty), Toast.LENGTH_LONG).show();
                    else {

                        if (LowBattery) {
                            handler.sendMessage(handler.obtainMessage(LOWBATTERY, 1, 0, null));
                        } else {
                            if (!nopaper) {
                                progressDialog = ProgressDialog.show(UsbPrinterActivity.this, getString(R.string.bl_dy), getString(R.string.printing_wait));
                                handler.sendMessage(handler.obtainMessage(PRINTBARCODE, 1, 0, null));
                            } else {
                                Toast.makeText(UsbPrinterActivity.this, getString(R.string.ptintInit), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

            }
        });
        buttonPaperWalkPrint = (Button) findViewById(R.id.print_paperWalk);
        // The paper-walk value is parsed up to three times from the same text; 0 or 300, for
        // example, is refused with a toast, and 1 to 255 is stored in paperWalk before
        // PRINTPAPERWALK is posted.
        buttonPaperWalkPrint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String str_walk = editTextPaperWalk.getText().toString();
                if (str_walk == null || str_walk.length() == 0)
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.empty), Toast.LENGTH_LONG).show();
                else {
                    if (Integer.parseInt(str_walk) < 1 || Integer.parseInt(str_walk) > 255)
                        Toast.makeText(UsbPrinterActivity.this, getString(R.string.walk_paper_intput_value), Toast.LENGTH_LONG).show();
                    else {
                        paperWalk = Integer.parseInt(str_walk);
                        if (LowBattery) {
                            handler.sendMessage(handler.obtainMessage(LOWBATTERY, 1, 0, null));
                        } else {
                            if (!nopaper) {
                                progressDialog = ProgressDialog.show(UsbPrinterActivity.this, getString(R.string.bl_dy), getString(R.string.printing_wait));
                                handler.sendMessage(handler.obtainMessage(PRINTPAPERWALK, 1, 0, null));
                            } else {
                                Toast.makeText(UsbPrinterActivity.this, getString(R.string.ptintInit), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        });
        buttonClearText = (Button) findViewById(R.id.clearText);
        buttonClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                editTextContent.setText("");
            }
        });
        // These three buttons put fixed sample texts in different scripts into the content field,
        // to test how the printer renders them.
        buttonGetExampleText = (Button) findViewById(R.id.getPrintExample);
        buttonGetExampleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                editTextContent.setText("나는 모른다.");
            }
        });
        buttonGetZhExampleText = (Button) findViewById(R.id.getZhPrintExample);
        buttonGetZhExampleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextContent.setText("\n             烧烤\n---------------------------\n日期：2015-01-01 16:18:20\n卡号：12378945664\n单号：1001000000000529142\n---------------------------\n    项目        数量   单价  小计\n秘制烤羊腿    1      56      56\n烤火鸡            2      50      100\n烤全羊            1      200    200\n秘制烤鸡腿    1      56      56\n烤牛腿            2      50      100\n烤猪蹄            1      200    200\n秘制烤牛腿    1      56      56\n烤火鸡            2      50      100\n烤全羊            1      200    200\n秘制烤猪腿    1      56      56\n烤火鸡            2      50      100\n烤全牛            1      200    200\n特色烤鸭腿    1      56      56\n烤土鸡            2      50      100\n烤全羊            1      200    200\n秘制烤火腿    1      56      56\n烤火鸡            2      50      100\n烤全羊            1      200    200\n秘制烤鸡腿    1      56      56\n烤火鸡            2      50      100\n烤全羊            1      200    200\n秘制烤火腿    1      56      56\n烤火鸡            2      50      100\n烤全羊            1      200    200\n秘制烤牛筋    1      56      56\n烤土鸡            2      50      100\n烤白鸽            1      200    200\n秘制鸭下巴    1      56      56\n烤火鸡            2      50      100\n烤全牛            1      200    200\n 合计：1000:00元\n----------------------------\n本卡金额：10000.00\n累计消费：1000.00\n本卡结余：9000.00\n----------------------------\n 地址：示范大道九十九栋\n欢迎您的再次光临\n");
            }
        });
        buttonGetFRExampleText = (Button) findViewById(R.id.getFrPrintExample);
        buttonGetFRExampleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextContent.setText("\nÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖ×ÙÚÛÜÝÞßàáâãäåæçèéêëìíîïðñòóô\n");
            }
        });
        // Opens LastOrderRePrintScreenFragment through an activity intent when
        // db.getReprintPinsList() has rows, and shows a toast otherwise.
        buttonContentPrint = (LinearLayout) findViewById(R.id.print_content);
        buttonContentPrint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (db.getReprintPinsList().size() > 0) {

                    Intent i = new Intent(getApplicationContext(), LastOrderRePrintScreenFragment.class);
                    startActivity(i);
                } else {
                    Toast.makeText(getApplicationContext(), "Sorry No data to reprint", Toast.LENGTH_SHORT).show();
                }
            }
        });

        button_maker = (Button) findViewById(R.id.button_maker);
        // Both mark distances must be non-empty and within 0..255; 10 and 300, for example, fail
        // on the second check. MakerThread parses the same fields again when it runs.
        button_maker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (edittext_maker_search_distance.getText().length() == 0 || edittext_maker_walk_distance.getText().length() == 0)
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.maker_error), Toast.LENGTH_LONG).show();
                else {
                    // parseInt throws NumberFormatException for text that is not a whole number;
                    // no catch is set up around these checks.
                    if (Integer.parseInt(edittext_maker_search_distance.getText().toString()) < 0 || Integer.parseInt(edittext_maker_search_distance.getText().toString()) > 255)
                        Toast.makeText(UsbPrinterActivity.this, getString(R.string.maker_error), Toast.LENGTH_LONG).show();
                    else {
                        if (Integer.parseInt(edittext_maker_walk_distance.getText().toString()) < 0 || Integer.parseInt(edittext_maker_walk_distance.getText().toString()) > 255)
                            Toast.makeText(UsbPrinterActivity.this, getString(R.string.maker_error), Toast.LENGTH_LONG).show();
                        else {
                            if (LowBattery) {
                                handler.sendMessage(handler.obtainMessage(LOWBATTERY, 1, 0, null));
                            } else {
                                if (!nopaper) {
                                    progressDialog = ProgressDialog.show(UsbPrinterActivity.this, getString(R.string.maker), getString(R.string.printing_wait));
                                    handler.sendMessage(handler.obtainMessage(MAKER, 1, 0, null));
                                } else {
                                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.ptintInit), Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                    }
                }

            }
        });

        // Checks only gray and then the battery and paper before posting PRINTPICTURE; whether the
        // file exists is checked later, in printPicture on its worker thread.
        button_print_picture = (Button) findViewById(R.id.button_print_picture);
        button_print_picture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String str_gray = editTextPrintGray.getText().toString();
                if (str_gray == null || str_gray.length() < 1) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.gray_level) + getString(R.string.lengthNotEnougth), Toast.LENGTH_LONG).show();
                    return;
                }
                printGray = Integer.parseInt(str_gray);
                if (printGray < 0 || printGray > 7)
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.outOfGray), Toast.LENGTH_LONG).show();
                else {
                    if (LowBattery) {
                        handler.sendMessage(handler.obtainMessage(LOWBATTERY, 1, 0, null));
                    } else {
                        if (!nopaper) {
                            progressDialog = ProgressDialog.show(UsbPrinterActivity.this, getString(R.string.bl_dy), getString(R.string.printing_wait));
                            handler.sendMessage(handler.obtainMessage(PRINTPICTURE, 1, 0, null));
                        } else {
                            Toast.makeText(UsbPrinterActivity.this, getString(R.string.ptintInit), Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
        });
        // Non-cancelable, with the title and message from string resources; only the PRINTVERSION
        // case dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.idcard_czz);
        dialog.setMessage(getText(R.string.watting));
        dialog.setCancelable(false);

        // Opens and resets the printer off the UI thread and reads its version. handler was
        // created earlier in onCreate, so it exists when the finally block posts PRINTVERSION with
        // obj "1" if a version string came back and "0" otherwise, so the result is reported on
        // every path.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One multi-catch covers the Errors a missing native library or class raises, as
                // well as any Exception; printVersion then stays null and the report is "0".
                try {
                    mUsbThermalPrinter.start(0);
                    mUsbThermalPrinter.reset();
                    printVersion = mUsbThermalPrinter.getVersion();
                    int sta = mUsbThermalPrinter.checkStatus();
                    Log.e("yw","status "+sta);
                }catch (NoClassDefFoundError | UnsatisfiedLinkError | Exception e){
                    Log.e("yw","status  111 "+e.toString());
                    e.printStackTrace();
                }
               finally {
                    if (printVersion != null) {
                        Message msg = new Message();
                        msg.what = PRINTVERSION;
                        msg.obj = "1";
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = PRINTVERSION;
                        msg.obj = "0";
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
        // The top-up status, top-up preview and QR preview cancel buttons all store "printing" in
        // current_screen and end the activity.
        topup_statuc_cancel = (ImageView)findViewById(R.id.topup_statuc_cancel);
        topup_statuc_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.current_screen= "printing";
                UsbPrinterActivity.this.finish();
            }
        });
        topup_preview_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.current_screen= "printing";
                UsbPrinterActivity.this.finish();
            }
        });
        qr_preview_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.current_screen= "printing";
                UsbPrinterActivity.this.finish();
            }
        });

        // Ends the activity without setting current_screen, unlike the cancel buttons above.
        close_btn = (ImageView)findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsbPrinterActivity.this.finish();
            }
        });

    }


    ImageView close_btn;

    /**
     * Only calls the superclass; the printer is started once in onCreate, not on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Created on the UI thread in onCreate, so every message runs there; workers use it to reach
     * views and dialogs from their own threads.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Each print case starts a new Thread per message, so two quick requests can run
                // on separate threads at once, unlike printVoucherdata jobs, which share
                // printQueue.
                case PRINTCONTENT:
                    new contentPrintThread().start();
                    break;
                case NOPAPER:
                    noPaperDlg();
                    break;
                // obj is the String "1" or "0" set by the startup thread; only "1" copies
                // printVersion into the version label, while the wait dialog is dismissed in both
                // cases.
                case PRINTVERSION:
                    dialog.dismiss();
                    if (msg.obj.equals("1")) {
                        textPrintVersion.setText(printVersion);
                    }
                    break;
                case PRINTBARCODE:
                    new barcodePrintThread().start();
                    break;

                case PRINTQRCODE:
                    new qrcodePrintThread().start();
                    break;
                case PRINTPAPERWALK:
                    new paperWalkPrintThread().start();
                    break;

                case MAKER:
                    new MakerThread().start();
                    break;
                case PRINTPICTURE:
                    new printPicture().start();
                    break;
                case CANCELPROMPT:
                    if (progressDialog != null) progressDialog.dismiss(); // the print is over
                    break;
                // NOBLACKBLOCK and OVERHEAT only leave the switch; the progress dialog is closed
                // by the CANCELPROMPT that the worker posts right after them.
                case NOBLACKBLOCK:
                    break;
                case LOWBATTERY:
                    AlertDialog.Builder lowBatteryDlg = new AlertDialog.Builder(UsbPrinterActivity.this);
                    lowBatteryDlg.setTitle(R.string.operation_result);
                    lowBatteryDlg.setMessage(getString(R.string.LowBattery));
                    lowBatteryDlg.setPositiveButton(getString(R.string.dialog_comfirm),
                            new DialogInterface.OnClickListener() {


                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    lowBatteryDlg.show();
                    break;
                case OVERHEAT:

                    break;
                // Any other code, PRINTERR included, shows printAlert.
                default:
                    printAlert();

            }

        }
    }

    /**
     * Cannot be cancelled, so the user must tap the button, which only closes it; the worker that
     * reported the missing paper has already cleared nopaper.
     */
    private void noPaperDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UsbPrinterActivity.this);
        builder.setTitle(getString(R.string.noPaper));
        builder.setMessage(getString(R.string.noPaperNotice));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sure,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    /**
     * Releases resources in reverse of setup: the progress dialog, the battery receiver, the
     * voucher queue and finally the printer. shutdown stops new submissions but does not wait for
     * jobs already queued.
     */
    @Override
    protected void onDestroy() {


        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        unregisterReceiver(printReceive);
        printQueue.shutdown();
        mUsbThermalPrinter.stop();
        super.onDestroy();
    }

    /**
     * Back ends the activity without setting current_screen; the event is still passed to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets the printer and walks paperWalk. Its error handling is the pattern every worker
     * follows: the catch sets nopaper or posts OVERHEAT or PRINTERR, and the finally always posts
     * CANCELPROMPT, then NOPAPER once if paper ran out, clearing the flag.
     */
    private class paperWalkPrintThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                mUsbThermalPrinter.reset();
                mUsbThermalPrinter.walkPaper(paperWalk);
            } catch (Exception e) {
                e.printStackTrace();
                Result = e.toString();
                if (Result.equals("com.telpo.tps550.api.printer.NoPaperException")) {
                    nopaper = true;
                } else if (Result.equals("com.telpo.tps550.api.printer.OverHeatException")) {
                    handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0, null));
                } else {
                    handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0, null));
                }
            } finally {
                handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0, null));
                // Because NOPAPER follows CANCELPROMPT in the same queue, the progress dialog
                // closes before the no-paper dialog opens; the return ends the thread there.
                if (nopaper) {
                    handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
                    nopaper = false;
                    return;
                }

            }
        }
    }

    /**
     * Resets the printer, sets the gray level, prints the QR bitmap from CreateCode, then the QR
     * text and a feed of 20. A WriterException from encoding falls to the generic catch and is
     * reported as PRINTERR.
     */
    private class qrcodePrintThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                mUsbThermalPrinter.reset();
                mUsbThermalPrinter.setGray(printGray);
                // CreateCode throws instead of returning null, so the null test only guards a
                // bitmap that was never built.
                Bitmap bitMap = CreateCode(qrcodeStr, BarcodeFormat.QR_CODE, 256, 256);
                if (bitMap != null)
                    mUsbThermalPrinter.printLogo(bitMap, true);
                mUsbThermalPrinter.addString(qrcodeStr);
                mUsbThermalPrinter.printString();
                mUsbThermalPrinter.walkPaper(20);
            } catch (Exception e) {
                e.printStackTrace();
                Result = e.toString();
                if (Result.equals("com.telpo.tps550.api.printer.NoPaperException")) {
                    nopaper = true;
                } else if (Result.equals("com.telpo.tps550.api.printer.OverHeatException")) {
                    handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0, null));
                } else {
                    handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0, null));
                }
            } finally {
                handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0, null));
                if (nopaper) {
                    handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
                    nopaper = false;
                    return;
                }

            }
        }
    }

    /**
     * Same sequence as qrcodePrintThread, but with a CODE_128 bitmap 320 wide and 176 high built
     * from barcodeStr.
     */
    private class barcodePrintThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                mUsbThermalPrinter.reset();
                mUsbThermalPrinter.setGray(printGray);
                Bitmap bitMap = CreateCode(barcodeStr, BarcodeFormat.CODE_128, 320, 176);
                if (bitMap != null)
                    mUsbThermalPrinter.printLogo(bitMap, true);
                mUsbThermalPrinter.addString(barcodeStr);
                mUsbThermalPrinter.printString();
                mUsbThermalPrinter.walkPaper(20);

            } catch (Exception e) {
                e.printStackTrace();
                Result = e.toString();
                if (Result.equals("com.telpo.tps550.api.printer.NoPaperException")) {
                    nopaper = true;
                } else if (Result.equals("com.telpo.tps550.api.printer.OverHeatException")) {
                    handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0, null));
                } else {
                    handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0, null));
                }
            } finally {
                handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0, null));
                if (nopaper) {
                    handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
                    nopaper = false;
                    return;
                }

            }
        }
    }


    /**
     * Encodes str with ZXing and turns the BitMatrix into a bitmap with one pixel per matrix cell,
     * black where a cell is set and white elsewhere. Encoding errors surface as WriterException to
     * the caller.
     */
    public Bitmap CreateCode(String str, BarcodeFormat type,
                             int bmpWidth, int bmpHeight) throws WriterException {

        // UTF-8 as the character set lets non-ASCII text, such as the accented sample, be encoded
        // in the code.
        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new MultiFormatWriter().encode(str, type,
                bmpWidth, bmpHeight, hints);
        // ZXing may return a matrix larger than requested when the content needs more cells, so
        // the real width and height are read back instead of reusing the arguments.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Row-major layout: cell (x, y) lands at index y*width+x, so with width 256 the cell (3,
        // 2) is index 515.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y))
                    pixels[y * width + x] = Color.BLACK;
                else
                    pixels[y * width + x] = Color.WHITE;
            }
        }
        //生成二维码图片的格式，使用ARGB_8888
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }

    /**
     * Tab switch called from the layout: the tapped tab is disabled and the other enabled, so only
     * the inactive tab can be tapped, and the two panels swap visibility. Any other view id leaves
     * everything unchanged.
     */
    public void selectIndex(View view) {

        switch (view.getId()) {
            case R.id.index_pic:

                text_index.setEnabled(true);
                pic_index.setEnabled(false);

                print_text.setVisibility(View.GONE);
                print_pic.setVisibility(View.VISIBLE);
                break;
            case R.id.index_text:

                text_index.setEnabled(false);
                pic_index.setEnabled(true);
                print_text.setVisibility(View.VISIBLE);
                print_pic.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Copies the asset only when picturePath does not exist yet, so an existing file is never
     * overwritten.
     */
    private void savepic() {
        File file = new File(picturePath);
        if (!file.exists()) {// copy the logo from the assets to picturePath when it is missing
            byte[] b = new byte[1024];

            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = getApplicationContext().getAssets().open("syhlogo.png");
                fos = new FileOutputStream(file);
                int len = 0;
                // Writes exactly len bytes from each read into the 1 KB buffer; the loop stops
                // once read returns -1 at the end of the stream.
                while ((len = is.read(b)) > 0) {
                    fos.write(b, 0, len);
                }
                fos.flush();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Prints receipts from local data. For a top-up it builds one receipt from the intent extras.
     * Otherwise, for each cart line it asks db.getPinNumber for pins by operator, price and
     * quantity, queues one receipt per row, stores each in the reprint table, marks the pin used,
     * and finally reports used serials through updatePinStatus.
     */
    public void priontVoucher(){
        if((getIntent().getStringExtra("from")).equals("topup")){
            topup_amount = getIntent().getStringExtra("topup_amount");
            topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");
            try {
                // The progress animation and the delayed switch to the done view start before the
                // job is queued, and printing itself happens later on printQueue.
                startPrinting();
                printContent = "";
                String line1 = formattedDate+"             "+formattedTime+"\n";
                String content = "\nRetailer Name: "+db.getUserInfo().get(6)+"\n" +
                          "Phone: "+db.getUserInfo().get(10)+"\n";
                content += "-------------------------\n";
                // On paper, printVoucherdata puts headerText in the retailer slot, bodyText in the
                // bold pin slot and detailsText in the transaction slot; the empty denomination
                // skips the denomination block.
                headerText = "\nE-TOPUP";
                content += "E-TOPUP\n         **** "+db.getUserInfo().get(12)+" "+topup_amount+" ****\n\n      Mobile No. "+topup_mobile_number+"\n";
                bodyText = "**** "+ db.getUserInfo().get(12).toUpperCase()+" "+topup_amount+" ****\n" +
                        "Mobile No. "+topup_mobile_number;
                content += "-------------------------\n";
                content += recharge_status_res+"\n";
                content += "-------------------------";
                // The OPTxID and DTxID lines are added only when the intent supplied a non-empty
                // tls_id.
                if(!tls_id.equals("")){
                    content+="OPTxID: "+tls_id+"\n";
                    content+="DTxID: "+ls_id+"\n";
                }
                content += "DevID: "+db.deviceId()+"\n";
                content += "-------------------------";
                // The printed transaction block shows tls_id, trimmed, after the DTxID label, with
                // the device id between dashed rules.
                detailsText = "-------------------------\n"+
                        recharge_status_res+"\n"+
                        "-------------------------\n"+
                        "DTxID: "+tls_id.trim()+"\n"+
                        "DevID: "+db.deviceId()+"\n"+
                        "-------------------------";

                printContent = content;

                try {
                    // Any failure in encrypting or queueing is caught here, so this receipt is
                    // skipped but the outer handler is not reached.
                    encrytData =  mCrypt.bytesToHex(mCrypt.encrypt("T|"+topup_mobile_number));
                    printVoucherdata(printContent,encrytData,line1,headerText,bodyText,detailsText,"");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Exe ", e);
            }
        }
        else {

            try {
                // An empty cart shows a toast and prints nothing, and the reprint table is cleared
                // only when something will print, so the previous reprint set survives an empty
                // attempt.
                if (productOrders.size() > 0) {
                    startPrinting();
                    db.deletReprintTable();
                    for (int i = 0; i < productOrders.size(); i++) {

                        // Columns of each row as used below: 0 is the pin, 1 the serial after S/N,
                        // 3 the field encrypted after V|, 4 the value after VALID and 5 the code
                        // shown under Voucher Pincode.
                        List < List < String >> pinsData = db.getPinNumber(selected_op_id, productOrders.get(i).Price, productOrders.get(i).CartQuantity + "");
                        for (int j = 0; j < pinsData.size(); j++) {
                            printContent = "";

                            String line1 = formattedDate+"          "+formattedTime+"\n";
                            String content = "\nRetailer Name: "+db.getUserInfo().get(6)+"\n" +
                                    "Phone: "+db.getUserInfo().get(10)+"\n";
                            content += "-----------------------\n";
                            headerText = "Retailer: "+ db.getUserInfo().get(6);
                            // Column 12 of db.getUserInfo() in upper case, a space, then the
                            // price; printVoucherdata prints it bold at text size 34.
                            String denomination = db.getUserInfo().get(12).toUpperCase()+" "+productOrders.get(i).Price;

                            content += "             Voucher Pincode \n\n             "
                                    + pinsData.get(j).get(5) + "\n\n"
                                    + "         **** " + db.getUserInfo().get(12).toUpperCase() + " "
                                    + productOrders.get(i).Price + " ****\n\n";
                            content += "          VALID " + pinsData.get(j).get(4) + " Days\n";
                            content += "-----------------------";

                            // Splits column 0 into groups of 4, 4 and the rest, so 123456789012
                            // becomes 1234 5678 9012. A value shorter than 8 characters makes
                            // substring throw, and the catch outside both loops then stops all
                            // remaining receipts.
                            String pinNumber = pinsData.get(j).get(0);
                            String formattedPin = pinNumber.substring(0, 4) + " " + pinNumber.substring(4, 8) + " "
                                    + pinNumber.substring(8, pinNumber.length());
                            content += "S/N: " + pinsData.get(j).get(1) + "\n";

                            content += "DevID: " + db.deviceId() + "\n";
                            content += "-----------------------\n";
                            content += selected_op_instruction;
                            printContent = content + "\n";
                            printCopyContent = printContent;
                            // Takes the first five characters of column 5 before Pin#; fewer than
                            // five characters makes substring throw, with the same effect as a
                            // short pin.
                            detailsText = "To recharge "+
                                    pinsData.get(j).get(5).substring(0,5) + "Pin#\n"+
                                    "Txn Date : "+formattedDate+"\n" +
                                    "Serial No : "+pinsData.get(j).get(1)+"\n"+
                                    "Expire Date : "+ pinsData.get(j).get(4);
                            try {
                                // A failure in this inner try skips only the queueing and the
                                // reprint row for this pin; the pin is still marked used on the
                                // next step.
                                encrytData =  mCrypt.bytesToHex(mCrypt.encrypt("V|"+pinsData.get(j).get(3)));
                                printVoucherdata(printContent,encrytData,line1,headerText,formattedPin,detailsText,denomination);
                                db.setRePrintPins(pinsData.get(j).get(0), pinsData.get(j).get(1), pinsData.get(j).get(2), selected_op_instruction, pinsData.get(j).get(4), pinsData.get(j).get(5), formattedDate, selected_op_voucher_url, productOrders.get(i).Price);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Marked used as soon as the job is queued, while printQueue may not
                            // have printed it yet.
                            db.pinstatusUpdate(pinsData.get(j).get(0));
                        }
                    }

                    // After all cart lines, the used serials are reported once; an empty string
                    // means there is nothing to report.
                    if (!db.getUsedPinSerial().equals("")) {
                        new updatePinStatus().execute(db.getUsedPinSerial());
                    }
                } else {
                    Toast.makeText(this, "Sorry no voucher to print", Toast.LENGTH_SHORT).show();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same top-up branch as priontVoucher. The voucher branch prints from the server's sale reply
     * in saleOrderjson instead of local pins, one receipt per array element, and neither marks
     * pins nor calls updatePinStatus.
     */
    public void printVoucherForISPosFalse(){
        if((getIntent().getStringExtra("from")).equals("topup")){
            topup_amount = getIntent().getStringExtra("topup_amount");
            topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");
            try {
                startPrinting();
                printContent = "";
                String line1 = formattedDate+"             "+formattedTime+"\n";
                String content = "\nRetailer Name: "+db.getUserInfo().get(6)+"\n" +
                        "Phone: "+db.getUserInfo().get(10)+"\n";
                content += "-------------------------\n";
                headerText = "\nE-TOPUP";
                content += "E-TOPUP\n         **** "+db.getUserInfo().get(12)+" "+topup_amount+" ****\n\n      Mobile No. "+topup_mobile_number+"\n";
                bodyText = "**** "+ db.getUserInfo().get(12).toUpperCase()+" "+topup_amount+" ****\n" +
                        "Mobile No. "+topup_mobile_number;
                content += "-------------------------\n";
                content += recharge_status_res+"\n";
                content += "-------------------------";
                if(!tls_id.equals("")){
                    content+="OPTxID: "+tls_id+"\n";
                    content+="DTxID: "+ls_id+"\n";
                }
                content += "DevID: "+db.deviceId()+"\n";
                content += "-------------------------";
                detailsText = "-------------------------\n"+
                recharge_status_res+"\n"+
                "-------------------------\n"+
                "DTxID: "+tls_id.trim()+"\n"+
                "DevID: "+db.deviceId()+"\n"+
                "-------------------------";

                printContent = content;

                try {
                    encrytData =  mCrypt.bytesToHex(mCrypt.encrypt("T|"+topup_mobile_number));
                    printVoucherdata(printContent,encrytData,line1,headerText,bodyText,detailsText,"");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Exe ", e);
            }
        }
        else {


            try {
                // An empty saleOrderjson means no online sale has succeeded yet; a toast is shown
                // and nothing is printed.
                if (saleOrderjson.equals("")) {
                    Toast.makeText(this, "Sorry no voucher to print", Toast.LENGTH_SHORT).show();
                } else {
                    startPrinting();
                    db.deletReprintTable();
                    // Each element must carry pin_number, serial_number, batch_number,
                    // voucher_validity_in_days and decimal_value as fields readable by getString.
                    JSONArray arr = new JSONArray(saleOrderjson);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject dataObj = arr.getJSONObject(i);
                        printContent = "";
                        String line1 = formattedDate+"          "+formattedTime+"\n";
                        headerText = "Retailer: "+ db.getUserInfo().get(6);
                        // A missing decimal_value or pin_number here throws JSONException outside
                        // the inner try, and the outer catch stops the remaining elements.
                        String denomination = db.getUserInfo().get(12).toUpperCase()+" "+dataObj.getString("decimal_value");
                        // pin_number goes through the same 4, 4 and rest split as in priontVoucher
                        // and needs at least 8 characters.
                        String pinNumber = dataObj.getString("pin_number");
                        bodyText = pinNumber.substring(0, 4) + " " + pinNumber.substring(4, 8) + " "
                                + pinNumber.substring(8, pinNumber.length());

                        printCopyContent = printContent;
                        // The printed Expire Date line shows the voucher_validity_in_days value as
                        // it arrives.
                        detailsText = "To recharge *805*Pin#\n" +
                                "Txn Date : "+formattedDate+"\n" +
                                "Serial No : "+dataObj.getString("serial_number")+"\n"+
                                "Expire Date : "+ dataObj.getString("voucher_validity_in_days");
                        try {
                            encrytData =  mCrypt.bytesToHex(mCrypt.encrypt("V|"+dataObj.getString("pin_number")));
                            printVoucherdata(printContent,encrytData,line1,headerText,bodyText,detailsText,denomination);
                            // The sixth argument wraps pin_number between *805* and #, in the same
                            // position where priontVoucher passes column 5.
                            db.setRePrintPins(dataObj.getString("pin_number"), dataObj.getString("serial_number"), dataObj.getString("batch_number"), selected_op_instruction, dataObj.getString("voucher_validity_in_days"), "*805*"+dataObj.getString("pin_number")+"#", formattedDate, selected_op_voucher_url,dataObj.getString("decimal_value"));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set once in onCreate as HH:mm:ss and used only in the first line of each receipt.
     */
    String formattedTime;
    /**
     * Only changes the screen: after 3000 ms the done view replaces the printing view, and a
     * thread moves the progress bar from 1 to 100 in 20 ms steps, about two seconds. It neither
     * waits for nor watches the print job.
     */
    public void startPrinting(){
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        printingDoneView.setVisibility(View.VISIBLE);
                        printingView.setVisibility(View.GONE);
                    }
                }, 3000);

        // Resetting to 0 restarts the count on each call; a second call while a counting thread is
        // still running lets both threads raise the same field.
        progressStatus = 0;
        new Thread(new Runnable() {
            public void run() {
                while (progressStatus < 100) {
                    progressStatus += 1;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Views may be changed only on the UI thread, so each step is posted through
                    // handler; the runnable reads progressStatus when it runs, which may already
                    // be past the value at posting time.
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
     * Prints printContent with the current layout settings, then feeds 5, with the shared error
     * handling.
     */
    private class contentPrintThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                mUsbThermalPrinter.reset();
                mUsbThermalPrinter.setAlgin(0); // for bitmap printing, set Algin left
                mUsbThermalPrinter.setLeftIndent(leftDistance);
                mUsbThermalPrinter.setLineSpace(lineDistance);
                // Font 4 goes through setFontSize(55), while 1 to 3 use setTextSize with 25, 35
                // and 45; any other value keeps the size that reset left.
                if (wordFont == 4)
                    mUsbThermalPrinter.setFontSize(55);
                else if (wordFont == 3)
                    mUsbThermalPrinter.setTextSize(45);
                else if (wordFont == 2)
                    mUsbThermalPrinter.setTextSize(35);
                else if (wordFont == 1)
                    mUsbThermalPrinter.setTextSize(25);

                mUsbThermalPrinter.setGray(printGray);
                Log.d("PrintContent", printContent);
                mUsbThermalPrinter.addString(printContent);
                mUsbThermalPrinter.printString();
                mUsbThermalPrinter.walkPaper(5);

            } catch (Exception e) {
                e.printStackTrace();
                Result = e.toString();
                if (Result.equals("com.telpo.tps550.api.printer.NoPaperException")) {
                    nopaper = true;
                } else if (Result.equals("com.telpo.tps550.api.printer.OverHeatException")) {
                    handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0, null));
                } else {
                    handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0, null));
                }
            } finally {
                handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0, null));
                if (nopaper) {
                    handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
                    nopaper = false;
                    return;
                }

            }
        }
    }


    /**
     * Prints the bitmap at picturePath with alignment 1 and the current gray level, then feeds 20.
     * A missing file is reported with runOnUiThread because this runs on a worker, and
     * CANCELPROMPT still closes the dialog.
     */
    private class printPicture extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                mUsbThermalPrinter.reset();
                mUsbThermalPrinter.setGray(printGray);
                mUsbThermalPrinter.setAlgin(1);
                File file = new File(picturePath);
                if (file.exists()) {
                    Bitmap logo = BitmapFactory.decodeFile(picturePath);
                    mUsbThermalPrinter.printLogo(logo, false);
                    mUsbThermalPrinter.walkPaper(20);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UsbPrinterActivity.this, getString(R.string.not_find_picture), Toast.LENGTH_LONG).show();
                        }

                    });
                }


            } catch (Exception e) {
                e.printStackTrace();
                Result = e.toString();

                if (Result.equals("com.telpo.tps550.api.printer.NoPaperException")) {
                    nopaper = true;
                } else if (Result.equals("com.telpo.tps550.api.printer.OverHeatException")) {
                    handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0, null));
                } else {
                    handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0, null));
                }
            } finally {
                handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0, null));
                if (nopaper) {
                    handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
                    nopaper = false;
                    return;
                }

            }
        }

    }

    /**
     * Runs searchMark with the two distances parsed again from the EditTexts, which the button
     * already checked to lie in 0..255. It is the only worker that turns the black-block exception
     * into NOBLACKBLOCK.
     */
    private class MakerThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                mUsbThermalPrinter.reset();
                mUsbThermalPrinter.searchMark(Integer.parseInt(edittext_maker_search_distance.getText().toString()), Integer.parseInt(edittext_maker_walk_distance.getText().toString()));
            } catch (Exception e) {
                e.printStackTrace();
                Result = e.toString();
                if (Result.equals("com.telpo.tps550.api.printer.NoPaperException")) {
                    nopaper = true;
                } else if (Result.equals("com.telpo.tps550.api.printer.OverHeatException")) {
                    handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0, null));
                } else if (Result.equals("com.telpo.tps550.api.printer.BlackBlockNotFoundException")) {
                    handler.sendMessage(handler.obtainMessage(NOBLACKBLOCK, 1, 0, null));
                } else {
                    handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0, null));
                }
            } finally {
                handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0, null));
                if (nopaper) {
                    handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
                    nopaper = false;
                    return;
                }

            }
        }
    }

    /**
     * Queues one receipt on printQueue and returns at once. The job prints the operator logo, the
     * retailer line, an optional denomination block with a Voucher Pin header, the pin bold at
     * size 34, an optional dashed rule, the left-aligned transaction text and a bold footer, then
     * a short feed and a two-second pause.
     */
    public void printVoucherdata(String printContent,String encrytData,String line1,String retailerData,String pinsData,String trnsData,String denomiAmount ) {

        try {
            printQueue.execute(new Runnable() { // one voucher after another, off the UI thread
                        public void run() {
                            try {
                                mUsbThermalPrinter.reset();

                                mUsbThermalPrinter.setAlgin(0); // for bitmap printing, set Algin left
                                mUsbThermalPrinter.setLeftIndent(leftDistance);
                                mUsbThermalPrinter.setLineSpace(lineDistance);
                                // The base font follows wordFont as in contentPrintThread, but
                                // later steps set text sizes 34 and 25 explicitly, so only the
                                // retailer line uses it.
                                if (wordFont == 4)
                                    mUsbThermalPrinter.setFontSize(55);
                                else if (wordFont == 3)
                                    mUsbThermalPrinter.setTextSize(45);
                                else if (wordFont == 2)
                                    mUsbThermalPrinter.setTextSize(35);
                                else if (wordFont == 1)
                                    mUsbThermalPrinter.setTextSize(25);

                                mUsbThermalPrinter.setGray(printGray);
                                try {
                                    // The logo comes from the decoded file at the first entry of
                                    // db.getOperatorLocalUrl(selected_op_id); when that decodes to
                                    // null, the job downloads selected_op_voucher_url on this
                                    // worker thread instead, so the UI thread never waits for the
                                    // network.
                                    Bitmap bitmapLocal = BitmapFactory.decodeFile(db.getOperatorLocalUrl(MainActivity.selected_op_id).get(0));
                                    if(bitmapLocal == null){
                                        URL url = new URL(selected_op_voucher_url);
                                        Bitmap bitmapServer;
                                        // try-with-resources closes the download stream right
                                        // after decoding, even if decoding throws.
                                        try (InputStream logo = url.openConnection().getInputStream()) {
                                            bitmapServer = BitmapFactory.decodeStream(logo);
                                        }
                                        mUsbThermalPrinter.setGray(printGray);
                                        mUsbThermalPrinter.setAlgin(1);
                                        mUsbThermalPrinter.printLogo(bitmapServer, false);

                                    }
                                    else {
                                        mUsbThermalPrinter.setGray(printGray);
                                        mUsbThermalPrinter.setAlgin(1);
                                        mUsbThermalPrinter.printLogo(bitmapLocal, false);

                                    }

                                    // Alignment 1 is set again before each block because a later
                                    // block changes it, for example the transaction text, which
                                    // uses alignment 0.
                                    mUsbThermalPrinter.setGray(printGray);
                                    mUsbThermalPrinter.setAlgin(1);
                                    mUsbThermalPrinter.addString(retailerData);
                                    mUsbThermalPrinter.printString();

                                    // An empty denomiAmount, as passed for top-ups, skips both the
                                    // denomination block and the dashed rule after the pin.
                                    if(!denomiAmount.equals("")) {
                                        mUsbThermalPrinter.setAlgin(1);
                                        mUsbThermalPrinter.setTextSize(34);
                                        mUsbThermalPrinter.setBold(true);
                                        mUsbThermalPrinter.addString(denomiAmount);
                                        mUsbThermalPrinter.printString();
                                        mUsbThermalPrinter.setAlgin(1);
                                        mUsbThermalPrinter.setTextSize(25);
                                        mUsbThermalPrinter.setBold(false);
                                        mUsbThermalPrinter.addString("-----Voucher Pin-----");
                                        mUsbThermalPrinter.printString();
                                    }

                                    mUsbThermalPrinter.setAlgin(1);
                                    mUsbThermalPrinter.setTextSize(34);
                                    mUsbThermalPrinter.setBold(true);
                                    mUsbThermalPrinter.addString(pinsData);
                                    mUsbThermalPrinter.printString();
                                    if(!denomiAmount.equals("")) {
                                        mUsbThermalPrinter.setAlgin(1);
                                        mUsbThermalPrinter.setTextSize(25);
                                        mUsbThermalPrinter.setBold(false);
                                        mUsbThermalPrinter.addString("--------------------");
                                        mUsbThermalPrinter.printString();
                                    }
                                    // The transaction text is printed at size 25, not bold, with
                                    // alignment 0, so the multi-line details print with alignment
                                    // 0 rather than the alignment 1 used above.
                                    mUsbThermalPrinter.setAlgin(0);
                                    mUsbThermalPrinter.setTextSize(25);
                                    mUsbThermalPrinter.setBold(false);
                                    mUsbThermalPrinter.addString(trnsData);
                                    mUsbThermalPrinter.printString();
                                    mUsbThermalPrinter.setAlgin(1);
                                    mUsbThermalPrinter.setBold(true);
                                    mUsbThermalPrinter.addString("<< www.voucher-print.example >>");
                                    mUsbThermalPrinter.printString();
                                    mUsbThermalPrinter.walkPaper(2);
                                    // The two-second pause holds the single queue thread, so
                                    // consecutive vouchers start at least two seconds apart on top
                                    // of their print time.
                                    SystemClock.sleep(2000);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // This outer catch maps errors to handler messages but sees only
                                // those from reset through the first setGray; everything from the
                                // logo onward is caught by the inner catch and only logged.
                                Result = e.toString();
                                if (Result.equals("com.telpo.tps550.api.printer.NoPaperException")) {
                                    nopaper = true;
                                } else if (Result.equals("com.telpo.tps550.api.printer.OverHeatException")) {
                                    handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0, null));
                                } else {
                                    handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0, null));
                                }
                            } finally {
                                // Posts CANCELPROMPT after every voucher; unlike the thread
                                // workers there is no early return, since the runnable ends here
                                // either way.
                                handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0, null));
                                if (nopaper) {
                                    handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
                                    nopaper = false;
                                }

                            }
                        }
            });

        } catch (Exception e) {
            // execute throws RejectedExecutionException once onDestroy has shut printQueue down;
            // it is logged here and the receipt is dropped.
            e.printStackTrace();
        }
    }


    /**
     * Sets the scale renderer, the horizontal slider and this activity as listener; it must run
     * after slideLayout is looked up in onCreate.
     */
    private void setupSlider1() {
        slideLayout.setRenderer(new ScaleRenderer());
        slideLayout.setSlider(new HorizontalSlider());
        slideLayout.addSlideListener(this);
    }


    /**
     * Handles the confirm slide. When db.getCustomerInfo() has more than one entry, the sale goes
     * online with the pinsData extra; otherwise the radio buttons choose SMS with print, SMS,
     * print or QR. Failed input checks reset the slider for another try, while printer problems
     * show printAlert instead.
     */
    @Override
    public void onSlideDone(SlideLayout slideLayout, boolean completeToEnd) {
        if (db.getCustomerInfo().size() > 1) {
            slideLayout.reset();
            try {
                // checkStatus() returning 0 counts as ready; any other value or an exception shows
                // a toast. Without an internet connection nothing follows the reset.
                if (mUsbThermalPrinter.checkStatus() == 0) {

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

        } else if (sms_voucht_checkbox.isChecked() && print_voucht_checkbox.isChecked()) {

            // The mobile number is required when SMS is chosen together with print; an empty field
            // resets the slider.
            if (mobile_number.getText().toString().equals("")) {
                slideLayout.reset();
                Toast.makeText(this, "Please Enter Mobile Number", Toast.LENGTH_SHORT).show();
            } else {

                // The allowed length range is columns 11 and 12 of the selected operator's row in
                // db.getOperatorNew(), parsed as ints; with 9 and 10, for example, a 9- or
                // 10-digit number passes and an 8-digit one fails.
                if (mobile_number.getText().toString().length() < Integer.parseInt(db.getOperatorNew().get(selected_op_position).get(11)) || mobile_number.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(selected_op_position).get(12))) {
                    Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(selected_op_position).get(11) + " To " + db.getOperatorNew().get(selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                    slideLayout.reset();

                } else {
                    try {
                        if (mUsbThermalPrinter.checkStatus() == 0) {
                            // addcredit("1") is used by both SMS branches and addcredit("0") by
                            // the print and QR branches when a number is given; the value becomes
                            // the last word of the request message.
                            addcredit("1");
                        } else {
                            printAlert();
                        }
                    } catch (UnsatisfiedLinkError e) {
                        printAlert();
                        e.printStackTrace();
                    } catch (Exception e) {
                        printAlert();
                        e.printStackTrace();
                    } catch (NoClassDefFoundError e) {
                        printAlert();
                        e.printStackTrace();
                    }
                }
            }
        } else if (sms_voucht_checkbox.isChecked()) {


            // SMS alone checks the internet connection instead of the printer, since nothing is
            // printed on this path.
            if (mobile_number.getText().toString().equals("")) {
                slideLayout.reset();
                Toast.makeText(getApplicationContext(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
            } else {
                if ((mobile_number.getText().toString().length()) < Integer.parseInt(db.getOperatorNew().get(selected_op_position).get(11)) || mobile_number.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(selected_op_position).get(12))) {
                    Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(selected_op_position).get(11) + " To " + db.getOperatorNew().get(selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                    slideLayout.reset();
                } else {
                    if (db.isConnectingToInternet(getApplicationContext())) {
                        addcredit("1");
                    } else {
                        slideLayout.reset();
                        Toast.makeText(getApplicationContext(), "Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                    }

                }
            }

        } else {
            if (print_voucht_checkbox.isChecked()) {
                // With a number entered, print-only also goes through the server via
                // addcredit("0"), and SendDataSMSMode prints after a non-null reply.
                if (!mobile_number.getText().toString().equals("")) {
                    if (mobile_number.getText().toString().length() < Integer.parseInt(db.getOperatorNew().get(selected_op_position).get(11)) || mobile_number.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(selected_op_position).get(12))) {
                        Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(selected_op_position).get(11) + " To " + db.getOperatorNew().get(selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                        slideLayout.reset();
                    } else {
                        try {
                            if (mUsbThermalPrinter.checkStatus() == 0) {
                                addcredit("0");

                            } else {
                                printAlert();
                            }
                        } catch (UnsatisfiedLinkError e) {
                            printAlert();
                            e.printStackTrace();
                        } catch (Exception e) {
                            printAlert();
                            e.printStackTrace();
                        } catch (NoClassDefFoundError e) {
                            printAlert();
                            e.printStackTrace();
                        }
                    }
                }else{
                    // Without a number, print-only prints straight from local pins once the
                    // printer reports ready, with no server call beforehand; priontVoucher reports
                    // used serials afterwards.
                    try {
                        if (mUsbThermalPrinter.checkStatus() == 0) {
                            if(getIntent() != null) {
                                if ((getIntent().getStringExtra("from")).equals("topup")) {
                                    preview_layout.setVisibility(View.GONE);
                                    voucher_preview.setVisibility(View.GONE);
                                    topup_amount = getIntent().getStringExtra("topup_amount");
                                    topup_mobile_number = getIntent().getStringExtra("topup_mobile_number");
                                    ((TextView) findViewById(R.id.total_preview_qty)).setText(topup_mobile_number);
                                    ((TextView) findViewById(R.id.net_preview_amount)).setText(topup_amount);
                                    topup_print.setVisibility(View.GONE);
                                    priontVoucher();
                                } else {
                                    preview_layout.setVisibility(View.GONE);
                                    voucher_preview.setVisibility(View.VISIBLE);
                                    topup_print.setVisibility(View.GONE);
                                    netAmount = getIntent().getStringExtra("netAmount");
                                    netQty = getIntent().getStringExtra("netQty");
                                    ((TextView) findViewById(R.id.total_preview_qty)).setText(total_qty_txt.getText().toString());
                                    ((TextView) findViewById(R.id.net_preview_amount)).setText(net_amount_txt.getText().toString());
                                    priontVoucher();
                                }
                            }

                        } else {
                            printAlert();
                        }
                    } catch (UnsatisfiedLinkError e) {
                        printAlert();
                        e.printStackTrace();
                    } catch (Exception e) {
                        printAlert();
                        e.printStackTrace();
                    } catch (NoClassDefFoundError e) {
                        printAlert();
                        e.printStackTrace();
                    }
                }
            }
            else if(view_qr.isChecked()){

                // QR with a number goes through the server first, and SendDataSMSMode builds the
                // QR views when the reply arrives.
                if (!mobile_number.getText().toString().equals("")) {
                    if (mobile_number.getText().toString().length() < Integer.parseInt(db.getOperatorNew().get(selected_op_position).get(11)) || mobile_number.getText().toString().length() > Integer.parseInt(db.getOperatorNew().get(selected_op_position).get(12))) {
                        Toast.makeText(getApplicationContext(), "Mobile Length Between " + db.getOperatorNew().get(selected_op_position).get(11) + " To " + db.getOperatorNew().get(selected_op_position).get(12), Toast.LENGTH_SHORT).show();
                        slideLayout.reset();
                    }else{
                        addcredit("0");
                    }
                }
                else {
                    // QR without a number builds the codes right away from local pins, as in
                    // SendDataSMSMode's QR branch, and reports used serials.
                    if (productOrders.size() > 0) {
                        for (int j = 0; j < productOrders.size(); j++) {
                            List<List<String>> pinsData = db.getPinNumber(selected_op_id, productOrders.get(j).Price, productOrders.get(j).CartQuantity + "");
                            for (int i = 0; i < pinsData.size(); i++) {
                                db.pinstatusUpdate(pinsData.get(i).get(0));
                                LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                                View v = layoutInflater.inflate(R.layout.qr_code_items, null);
                                ImageView qr_code_img = (ImageView) v.findViewById(R.id.qr_code_img);
                                TextView qr_code_with_ussd = (TextView)v.findViewById(R.id.qr_code_with_ussd);
                                qr_code_with_ussd.setText(pinsData.get(i).get(5));
                                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                try {
                                    BitMatrix bitMatrix = multiFormatWriter.encode(pinsData.get(i).get(5), BarcodeFormat.QR_CODE, 100, 100);
                                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                    Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                                    if(bitmap !=null) {
                                        qr_code_img.setImageBitmap(bitmap);
                                    }else{
                                        Log.e("Print Photo error", "the file isn't exists");
                                    }
                                } catch (WriterException e) {
                                    e.printStackTrace();
                                }
                                qr_code_container.addView(v);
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
                }
            }
            else {
                // Reached when no delivery option is checked.
                slideLayout.reset();
                Toast.makeText(getApplicationContext(), "Please Select min one options", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Collects every local pin id for the cart into one string joined by |, encrypts it, and sends
     * it in the ace_msg value together with the mobile number, a 16-character random token and the
     * voucher_print flag. An empty number is refused through alert, which closes the screen.
     */
    public void addcredit(String voucher_print) {
        String pin_code = "";
        if (mobile_number.getText().toString().equals("")) {
            alert("Please Enter Mobile Number");
        } else {

                // db.getPinId is asked per cart line by operator, price and quantity; ids 11 and
                // 12, for example, build 11|12| here.
                if (productOrders.size() > 0) {
                    for (int i = 0; i < productOrders.size(); i++) {
                        List<String> pinsData = db.getPinId(selected_op_id, productOrders.get(i).Price, productOrders.get(i).CartQuantity + "");
                        for (int j = 0; j < pinsData.size(); j++) {
                            pin_code += pinsData.get(j)+"|";
                        }
                    }
                }
                if (pin_code.equals("")) { // no pins left in the local stock for the cart
                    alert("Not Available");
                    return;
                }
                // Dropping the last character removes the trailing |, so 11|12| becomes 11|12; the
                // check above guarantees at least one id followed by |.
                pin_code = pin_code.substring(0, pin_code.length()-1);
                try {
                    // bytesToHex makes the encrypted bytes fit in a URL query value as hexadecimal
                    // text.
                    String encrytData =  mCrypt.bytesToHex(mCrypt.encrypt(pin_code));
                    byte[] data = mCrypt.decrypt(encrytData);
                    String decryptedString =  new String(data);
                    Log.d("DATA:-",""+decryptedString);
                    // The ace_msg words are column 13 of the first config row, SMS, the number,
                    // the hex payload, the random token and the flag, separated by spaces.
                    String url = DatabaseHandler.REQUEST_THREE+"&ace_msg="+db.getConfigData().get(0).get(13)+" SMS "+ mobile_number.getText().toString()+" "+encrytData+" "+randomAlphaNumeric(16)+" "+voucher_print+"&username="+db.getUserInfo().get(2)+"&dev_uid="+db.deviceId()+"&mode=GPRS";
                    // Only spaces are rewritten, as %20, so the separators survive in the URL; the
                    // other characters are sent as they are.
                    url = url.replace(" ", "%20");
                    new SendDataSMSMode().execute(url);
                }catch (Exception e){
                    e.printStackTrace();
                }

        }
    }

    /**
     * Any OK press ends the activity, so every message shown here, errors included, closes the
     * screen; dismissing the dialog with back keeps the activity open.
     */
    public void alert(String strMsg) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(UsbPrinterActivity.this);

        alertDialog.setMessage(strMsg)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int id) {
                                MainActivity.current_screen= "printing";
                                UsbPrinterActivity.this.finish();
                                dialog.cancel();

                            }
                        });
        AlertDialog alertDiag = alertDialog.create();
        alertDiag.show();
    }

    /**
     * The 36 symbols randomAlphaNumeric picks from: 26 upper-case letters, then 10 digits.
     */
    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "0123456789";

    /**
     * Returns count symbols chosen with Math.random; count must not be negative, since the
     * post-decrement loop stops only when the counter reaches exactly 0.
     */
    public static String randomAlphaNumeric(int count) {
        StringBuilder builder = new StringBuilder();
        while (count-- != 0) {
            // Index is floor(r*36), always 0..35 because Math.random is below 1; for example, r =
            // 0.5 gives 18, the letter S.
            int character = (int) (Math.random() * ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

    /**
     * Cannot be cancelled. Yes keeps the activity open for a top-up and otherwise finishes it
     * after setting current_screen; No only closes the dialog. The slider is not reset here.
     */
    public void printAlert(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UsbPrinterActivity.this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle("USB Print Alert");
        alertDialogBuilder.setMessage("Your Printer is not connected please try again !!");
        // Every launching intent has a "from" extra, which this branch relies on, as elsewhere in
        // this class.
        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if(getIntent() != null) {
                    if ((getIntent().getStringExtra("from")).equals("topup")) {

                        dialog.cancel();
                    } else {
                        MainActivity.current_screen= "printing";
                        UsbPrinterActivity.this.finish();
                    }
                }
            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();

            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts to the URL passed as params[0], which onSlideDone takes from the pinsData intent
     * extra, and returns the raw reply; respo stays null on an HTTP error status or an I/O
     * failure.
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
         * Runs on the background thread; only the reply string is produced here, and all view
         * changes wait for onPostExecute.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(params[0]);
            post.setEntity(DatabaseHandler.formBody(db.passwordField("password")));

            try {
                BasicResponseHandler rHandler = new BasicResponseHandler();
                respo = client.execute(post, rHandler);
                Log.d("RESPONCE...", "response received");
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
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
                // A null reply means the request failed, and a toast reports a server error while
                // the slider stays reset.
                if (respo != null) {
                    try {
                        JSONArray arr = new JSONArray(respo);
                        JSONObject relateObj = arr.getJSONObject(0);
                        // RESPONSE_MSG as an array marks a successful sale and holds one object
                        // per sold voucher; any other type is shown as the toast text.
                        if (relateObj.get("RESPONSE_MSG") instanceof JSONArray) {
                            saleOrderjson = relateObj.getJSONArray("RESPONSE_MSG").toString();
                            // QR mode shows one code per sold pin_number and prints nothing; the
                            // reprint table is cleared first and is not refilled on this path.
                            if(view_qr.isChecked()){

                                try {
                                    if (!saleOrderjson.equals("")) {
                                        // A malformed element is caught after the loop, so the
                                        // views built before it remain on screen and qr_preview is
                                        // still shown.
                                        db.deletReprintTable();
                                        JSONArray arr1 = new JSONArray(saleOrderjson);
                                        for (int i = 0; i < arr1.length(); i++) {
                                            JSONObject dataObj = arr1.getJSONObject(i);

                                            LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                                            View v = layoutInflater.inflate(R.layout.qr_code_items, null);
                                            ImageView qr_code_img = (ImageView) v.findViewById(R.id.qr_code_img);
                                            TextView qr_code_with_ussd = (TextView)v.findViewById(R.id.qr_code_with_ussd);
                                            qr_code_with_ussd.setText(dataObj.getString("pin_number"));
                                            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                            try {
                                                BitMatrix bitMatrix = multiFormatWriter.encode(dataObj.getString("pin_number"), BarcodeFormat.QR_CODE, 100, 100);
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
                                            qr_code_container.addView(v);

                                        }

                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                preview_layout.setVisibility(View.GONE);
                                voucher_preview.setVisibility(View.GONE);
                                topup_print.setVisibility(View.GONE);
                                qr_preview.setVisibility(View.VISIBLE);
                            }
                            else{
                                // Prints from saleOrderjson through printVoucherForISPosFalse
                                // before switching to the summary view; the jobs run later on
                                // printQueue.
                                printVoucherForISPosFalse();
                                mobile_number.setText("");
                                printingView.setVisibility(View.GONE);
                                preview_layout.setVisibility(View.GONE);
                                voucher_preview.setVisibility(View.VISIBLE);
                                topup_print.setVisibility(View.GONE);
                                netAmount = getIntent().getStringExtra("netAmount");
                                netQty = getIntent().getStringExtra("netQty");
                                ((TextView) findViewById(R.id.total_preview_qty)).setText(total_qty_txt.getText().toString());
                                ((TextView) findViewById(R.id.net_preview_amount)).setText(net_amount_txt.getText().toString());
                            }
                        } else {
                            // Failure text from the server appears as a toast, and the activity
                            // stays open for another attempt.
                            Toast.makeText(getApplicationContext(), relateObj.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The action bar's up arrow stores "printing" in current_screen and finishes, like the cancel
     * buttons.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                MainActivity.current_screen= "printing";
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports the used-serial string to the server, then on success deletes every serial from
     * db.getUsedPinSerialList() locally. priontVoucher, SendDataSMSMode and onSlideDone start it
     * only when db.getUsedPinSerial() is non-empty.
     */
    class updatePinStatus extends AsyncTask<String, Void, String> {
        boolean status = false;
        String respo, msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // The post carries poskey from column 9 of db.getUserInfo(), the serial string as
            // params[0], and the device id.
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put("poskey", db.getUserInfo().get(9));
            postDataParams.put("string", params[0]);
            postDataParams.put("dev_uid", db.deviceId());
            ConnectionBuilder cb = new ConnectionBuilder();
            // The reply is kept in the respo field rather than returned, and onPostExecute reads
            // that field; null means no reply and nothing is deleted.
            respo = cb.methodPost(DatabaseHandler.UPDATE_PINS_STATUS, postDataParams);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Runs on the UI thread; a reply that is not a JSON array, or lacks a first
                // object, throws JSONException, which is logged, and no serials are deleted.
                if (respo != null) {
                    try {
                        JSONArray arr = new JSONArray(respo);
                        JSONObject relateObj = arr.getJSONObject(0);
                        // getBoolean accepts a JSON boolean or the strings "true" and "false",
                        // ignoring case; only a true RESPONSE removes the local serials.
                        if (relateObj.getBoolean("RESPONSE")) {
                            List<String> pinSerials = db.getUsedPinSerialList();
                            if ((pinSerials.size() > 0)) {
                                for (int i = 0; i < pinSerials.size(); i++) {
                                    db.deleteSoldPin(pinSerials.get(i));
                                }
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
