/*
 * Reprint screen that lists previously sold voucher pins from the local database, lets the user
 * tick rows, and prints a "Duplicate" receipt for each ticked serial on either a USB thermal
 * printer or a Bluetooth printer, chosen by the stored printer mode ("2" means Bluetooth). Ticking
 * rows fills selectedSerials through the adapter. The print button sorts that list and, for each
 * serial, finds the matching database row and lays out logo, retailer, company line, grouped pin
 * and transaction lines. USB jobs go through a single-thread executor, while Bluetooth jobs run on
 * a new thread over a copy of the selection. Printer errors reach the UI thread as MyHandler
 * messages, and the back, home and destroy paths disconnect the Bluetooth service.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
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
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.duict.R;
import com.smartdevicesdk.btprinter.ICoallBack;
import com.smartdevicesdk.btprinter.PrintService;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import info.brasanor.slidingmenu.model.DataObject;
import info.brasanor.slidingmenu.model.Utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.MCrypt;
import utils.PrintCommand;

/**
 * Holds both printer back ends; only one is prepared in onCreate, and printService stays null in
 * USB mode unless the Bluetooth path creates it.
 */
public class LastOrderRePrintScreenFragment extends AppCompatActivity{
    Button  select_button;
    /**
     * Static, so the rows outlive this activity instance and are shared with any other; onCreate
     * clears and refills it from the database, and the adapter reads positions straight from it.
     */
    public static ArrayList<DataObject> reprintDataArrayList = new ArrayList<DataObject>();
    RecyclerView recyclerView;
    LinearLayout direct_topup;
    LinearLayout voucher;
    ImageView operator_banner ;
    String TAG ="SelectedMNO";
    DatabaseHandler db;
    MCrypt mCrypt;
    ProgressDialog dialog;
    UsbThermalPrinter mUsbThermalPrinter;
    private String printContent;
    private String printCopyContent;
    private String printVersion;
    private String selected_op_instruction_local;
    private String selected_op_voucher_url_local;
    MyHandler handler;
    /**
     * Message codes for MyHandler's switch; a code with no case there, such as PRINTERR (0xb),
     * falls into the default branch and shows a "Print Error!" toast.
     */
    private final int NOPAPER = 0x3;
    private final int LOWBATTERY = 0x4;
    private final int PRINTVERSION = 0x5;
    private final int PRINTBARCODE = 0x6;
    private final int PRINTQRCODE = 0x7;
    private final int PRINTPAPERWALK = 0x8;
    private final int PRINTCONTENT = 0x9;
    private final int CANCELPROMPT = 0xa;
    private final int PRINTERR = 0xb;
    private final int OVERHEAT = 0xc;
    private final int MAKER = 0xd;
    private final int PRINTPICTURE = 0xe;
    private final int NOBLACKBLOCK = 0xf;
    /**
     * Settings applied at the start of every USB job: left indent 0, line spacing at its default
     * 0, wordFont 1 which maps to text size 25, and gray level 3.
     */
    private int leftDistance = 0;
    private int lineDistance;
    private int wordFont = 1;
    private int printGray = 3;
    private String Result;
    /**
     * Set by a print worker when the printer reports no paper and read in that worker's finally
     * block, which posts NOPAPER and clears it again.
     */
    private Boolean nopaper = false;
    private boolean LowBattery = false;
    private ProgressDialog progressDialog;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    BluetoothAdapter mBluetoothAdapter;
    private ProgressDialog mBluetoothConnectProgressDialog;
    private BluetoothSocket mBluetoothSocket;
    BluetoothDevice mBluetoothDevice;
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    PrintService printService;
    /**
     * imageType indexes imageTypeArray; with the value 0 every image path here takes the "RASTER"
     * branch.
     */
    final String[] imageTypeArray = new String[]{"RASTER", "Discrete", "GRAY", "POINT"};
    int imageType = 0;
    String btmacAddress ="";
    /**
     * Built in the field initializer with this activity as context; onCreate attaches it to the
     * list.
     */
    ReprintRecyclerAdapter reprintRecyclerAdapter = new ReprintRecyclerAdapter(this);
    ImageView icon;
    private static final int IMAGE = 101;
    /**
     * Serials (the DataObject names) of the ticked rows, kept in step with the checkboxes by the
     * adapter and read by both print paths.
     */
    ArrayList<String> selectedSerials = new ArrayList<>();
    /**
     * One worker thread, so queued USB vouchers print one after another in submission order;
     * onDestroy shuts it down.
     */
    private final ExecutorService printQueue = Executors.newSingleThreadExecutor();
    /**
     * selectedSerials joined without brackets, e.g. [A1, B2] becomes "A1, B2"; rewritten whenever
     * the selection changes.
     */
    String arrayData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_last_order_reprint_screen);

        db = new DatabaseHandler(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
        LayoutInflater mInflater = LayoutInflater.from(this);
        final View mCustomView = mInflater.inflate(R.layout.row_action_bar_notification, null);
        TextView mTitleTextView = (TextView)mCustomView.findViewById(R.id.clear);
        mTitleTextView.setVisibility(View.GONE);
        TextView heading = (TextView)mCustomView.findViewById(R.id.txt_heading);
        heading.setText(getResources().getString(R.string.re_print_sale_report));
        getSupportActionBar().setCustomView(mCustomView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        select_button = (Button)findViewById(R.id.select_button);
        mUsbThermalPrinter = new UsbThermalPrinter(this);
        handler = new MyHandler();
        mCrypt = new MCrypt();
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        // Both lists are cleared first because reprintDataArrayList is static and may still hold
        // rows from an earlier instance.
        reprintDataArrayList.clear();
        selectedSerials.clear();
        // Each database row becomes one item: id and description take column 1 (the pin) and name
        // takes column 2 (the serial), the value that selection and both print paths match on.
        for(int i = 0 ; i < db.getReprintPinsList().size(); i++){
            DataObject data = new DataObject(db.getReprintPinsList().get(i).get(1), db.getReprintPinsList().get(i).get(2), db.getReprintPinsList().get(i).get(1));
            data.setId(db.getReprintPinsList().get(i).get(1));
            data.setName(db.getReprintPinsList().get(i).get(2));
            data.setDescription(db.getReprintPinsList().get(i).get(1));
            reprintDataArrayList.add(data);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(reprintRecyclerAdapter);
        Button btnPrint = (Button) findViewById(R.id.btnPrint);

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Mode "2" sends the job to the Bluetooth printer; any other value uses the USB
              // thermal printer.
              if(db.getPrinterMode().equals("2")){
                btprintVoucher();
              }else
              loadReprintData();
            }
        });

        // The same mode decides which printer is prepared now, so the print button finds it ready;
        // Bluetooth setup failures are only logged.
        if(db.getPrinterMode().equals("2")){
            try {

                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                printService = new PrintService(LastOrderRePrintScreenFragment.this.getApplicationContext());

                onStartSetUp();
            } catch (Exception e) {

                e.printStackTrace();
            }


        }else {

              // The USB printer is started off the UI thread; the finally block reports
              // PRINTVERSION with "1" if a version string was read and "0" otherwise, including
              // after a TelpoException thrown before getVersion.
              new Thread(new Runnable() {
                public void run() {
                    try {
                        mUsbThermalPrinter.start(0);
                        mUsbThermalPrinter.reset();
                        printVersion = mUsbThermalPrinter.getVersion();
                        Log.e("yw", "status " + mUsbThermalPrinter.checkStatus());
                    } catch (TelpoException e) {
                        Log.e("yw", "status  111 "+e.toString());
                        e.printStackTrace();
                    } finally {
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
        }



        select_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's label holds the toggle state: while it reads select_all every row
                // is ticked and the label flips to deselect_all; otherwise the selection is
                // cleared and the label flips back.
                if(select_button.getText().toString().equals(getResources().getString(R.string.select_all))){
             for(int i =0; i < reprintDataArrayList.size(); i++){
                 reprintRecyclerAdapter.checkCheckBox(i, true);
             }
                    select_button.setText(getResources().getString(R.string.deselect_all));
                }else{
                    reprintRecyclerAdapter.removeSelection();
                    select_button.setText(getResources().getString(R.string.select_all));
                }
            }
        });



    }

    /**
     * Home arrow disconnects Bluetooth before finishing with RESULT_CANCELED; when printService is
     * null the isConnected call throws and the catch only logs it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    if(printService.isConnected()){

                        printService.disconnect();
                    }
                } catch (Exception e) {
                    Log.e("Tag", 	"Exe ", e);
                }
                setResult(Activity.RESULT_CANCELED);

                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Modal notice that cannot be cancelled by back or outside touch; its button only dismisses
     * it. Shown from MyHandler on NOPAPER.
     */
    private void noPaperDlg() {

        AlertDialog.Builder builder = new AlertDialog.Builder(LastOrderRePrintScreenFragment.this);
        builder.setTitle(getString(R.string.noPaper));
        builder.setMessage(getString(R.string.noPaperNotice));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }


    /**
     * Only logs the name and address of each bonded device; it neither selects nor connects one.
     */
    private void ListPairedDevices(){
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  "
                        + mDevice.getAddress());
            }
        }
    }


    /**
     * Connects the Bluetooth printer in one of three ways: with the adapter on and a MAC saved
     * under "btmacAddress" in POS_PREF it connects at once; with no saved MAC it opens
     * BluetoothPairedPref; with the adapter off it asks the user to enable it, and
     * onActivityResult continues from REQUEST_ENABLE_BT.
     */
    public void onStartSetUp() {
        if (mBluetoothAdapter.isEnabled()) {
            Intent serverIntent = new Intent();

            SharedPreferences settings = getSharedPreferences("POS_PREF", MODE_PRIVATE);
            String btid = settings.getString("btmacAddress","");
            if (!btid.equals("")) {
                //--- Direct Connection ----
                try {

                    serverIntent = serverIntent.putExtra (DeviceListActivity.EXTRA_DEVICE_ADDRESS, settings.getString("btmacAddress",""));
                    printService.connectDevice(serverIntent, true);
                    // Status 2 shows a connecting toast; status 3 sounds the buzzer, confirms
                    // success and requests the paper state. Other codes are ignored.
                    printService.setOnPrinterStatus(new ICoallBack() {
                        @Override
                        public void onPrinterStatus(int status, String message) {
                            switch (status) {

                                case 2:
                                    Toast.makeText(LastOrderRePrintScreenFragment.this.getApplicationContext(), "Printer Connecting...", Toast.LENGTH_SHORT).show();
                                    break;
                                case 3:
                                    printService.write(PrintCommand.set_Buzzer(2, 1));

                                    Toast.makeText(LastOrderRePrintScreenFragment.this.getApplicationContext(), "Printer Connected Success", Toast.LENGTH_SHORT).show();

                                    printService.getPrinterInfo().getPaper();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                    // The print language is set right after the connection request, before any
                    // text is sent.
                    printService.setPrint_Language("CP936",15);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                startActivity(new Intent(getApplicationContext(),BluetoothPairedPref.class));
            }


        } else {
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }


    }

    /**
     * Handles three results: IMAGE prints a picked picture, REQUEST_ENABLE_BT builds a fresh print
     * service and opens the device list, and REQUEST_CONNECT_DEVICE connects to the chosen
     * address.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        if(requestCode == IMAGE){

            if(data != null){
                // The picture's file path is read from the MediaStore DATA column of the first
                // cursor row and decoded from disk; it is sent as gray or raster per imageType,
                // while "Discrete" and "POINT" print nothing.
                Uri uri = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor =getApplicationContext().getContentResolver().query(uri, filePathColumn,null, null,null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                Bitmap bmp = BitmapFactory.decodeFile(picturePath);

                if (!imageTypeArray[imageType].equals("POINT")) {
                    if (imageTypeArray[imageType].equals("GRAY")) {
                        printService.printGrayImage(bmp);
                    } else if (imageTypeArray[imageType].equals("RASTER")) {
                        printService.printRasterImage(bmp);
                    } else if (imageTypeArray[imageType].equals("Discrete")) {
                    }
                }
            }

        }else{

            switch (requestCode) {
                case REQUEST_CONNECT_DEVICE:
                    if (resultCode == Activity.RESULT_OK) {
                        // The result intent carries the address under EXTRA_DEVICE_ADDRESS, the
                        // same extra onStartSetUp fills for a direct connection, so the intent is
                        // passed on whole.
                        btmacAddress = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                        printService.connectDevice(data, true);
                    }
                    break;

                case REQUEST_ENABLE_BT:
                    //--- Launching the Device List Screen ----
                    if (resultCode == Activity.RESULT_OK) {
                        // Replaces any earlier print service; this callback only sounds the buzzer
                        // on status 3 and shows no toasts.
                        printService = new PrintService(LastOrderRePrintScreenFragment.this.getApplicationContext());

                        printService.setOnPrinterStatus(new ICoallBack() {
                            @Override
                            public void onPrinterStatus(int status, String message) {
                                switch (status) {

                                    case 3:
                                        printService.write(PrintCommand.set_Buzzer(2, 1));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                    printService.setPrint_Language("CP936",15);
                        // After logging bonded devices the device list opens; its result comes
                        // back as REQUEST_CONNECT_DEVICE.
                        ListPairedDevices();
                        Intent connectIntent = new Intent(getApplicationContext(),
                                DeviceListActivity.class);
                        startActivityForResult(connectIntent,
                                REQUEST_CONNECT_DEVICE);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Returns only the lowest byte of value's big-endian form after logging all four in hex; e.g.
     * 300 is 00 00 01 2C, giving 0x2C (44). Because byte is signed, 200 (0xC8) comes back as -56.
     */
    public static byte intToByteArray(int value) {
        byte[] b = ByteBuffer.allocate(4).putInt(value).array();

        for (int k=0; k<b.length; k++) {
            System.out.println("Dev  ["+k+"] = " + "0x" + UnicodeFormatter.byteToHex(b[k]));
        }
        return b[3];
    }



    /**
     * USB print path: for each selected serial in sorted order it scans every reprint row for a
     * matching column 2 and queues one voucher per match. Sorting uses String order, so "10" comes
     * before "9". With nothing selected a toast says so and nothing is queued.
     */
    public void loadReprintData(){
        try{
            if(selectedSerials.size() > 0){
              Collections.sort(selectedSerials);
              for(int j = 0 ; j < selectedSerials.size(); j++) {
                  for (int i = 0; i < db.getReprintPinsList().size(); i++) {
                      String SaleDateTime = "";
                      String userData = "";
                      String companyData = "";
                      String pinsData = "";
                      String trnsData = "";
                      String encryptedPin = "";

                      // Row columns feeding the receipt: 7 is the sale time, 9 follows the
                      // upper-cased user field 12 in the company line, 6 gives the recharge
                      // prefix, 5 the expiry date and 8 a local logo path.
                      if(selectedSerials.get(j).equals(db.getReprintPinsList().get(i).get(2) )){
                        SaleDateTime = db.getReprintPinsList().get(i).get(7);

                        userData = "Retailer: " +  db.getUserInfo().get(6);
                        companyData = db.getUserInfo().get(12).toUpperCase() +" "+db.getReprintPinsList().get(i).get(9);
                        pinsData = db.getReprintPinsList().get(i).get(1);
                        // Groups the pin as four, four, then the rest, e.g. "123456789012" becomes
                        // "1234 5678 9012". A pin shorter than 8 characters throws here, outside
                        // the inner try, so the outer catch ends the whole loop.
                        String formattedString = pinsData.substring(0, 4) + " " + pinsData.substring(4, 8) + " " + pinsData.substring(8, pinsData.length());
                        String ussd = db.getReprintPinsList().get(i).get(6);
                        // Keeps the first five characters of the USSD string and appends "Pin#",
                        // e.g. "*555*1234#" gives "*555*Pin#"; a shorter string throws like a
                        // short pin.
                        String express = ussd.substring(0, 5);
                        express = express + "Pin#";
                        trnsData = "To recharge " + express + " \n" +
                                "Txn Date : " + db.getReprintPinsList().get(i).get(7) + "\n" +
                                "Serial No : "+db.getReprintPinsList().get(i).get(2) + "\n" +
                                "Expire Date : " + db.getReprintPinsList().get(i).get(5);

                        try {
                            // Encrypts "V|" plus the serial and keeps the hex form; a failure here
                            // skips only this voucher.
                            encryptedPin = "V|" + db.getReprintPinsList().get(i).get(2);
                            encryptedPin = MCrypt.bytesToHex(mCrypt.encrypt(encryptedPin));

                            // A status of 0 counts as ready; any other value shows a toast for
                            // this voucher and nothing is queued.
                            if(mUsbThermalPrinter.checkStatus()==0) {
                                printVoucherdata(printContent, encryptedPin, SaleDateTime, userData, formattedString, trnsData, db.getReprintPinsList().get(i).get(8), companyData);
                            }else {
                                Toast.makeText(getApplicationContext(), "Connect Printer", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                  }
              }
            }else {
                Toast.makeText(getApplicationContext(), "Sorry no voucher to print",Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("MainActivity", 	"Exe ", e);
        }
    }


    /**
     * Queues one USB receipt and returns at once; denomiAmount receives the caller's company line
     * and voucherurl a local logo file path.
     */
    public void printVoucherdata(final String text, final String encryptedPin, final String saleDateTime, final String retailerData, final String pinsData, final String trnsData, final String voucherurl, final String denomiAmount){
        try {
            // All printer calls and the 2 s sleep below run on the print queue's thread, off the UI
            // thread, one voucher at a time.
            printQueue.execute(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                try {
                                    // Settings are reset and reapplied for every voucher so each
                                    // starts from the same indent, spacing, size and gray level.
                                    mUsbThermalPrinter.reset();
                                    mUsbThermalPrinter.setAlgin(0);
                                    mUsbThermalPrinter.setLeftIndent(leftDistance);
                                    mUsbThermalPrinter.setLineSpace(lineDistance);
                                    if(wordFont == 4){
                                        mUsbThermalPrinter.setFontSize(55);
                                    }else if(wordFont == 3){
                                        mUsbThermalPrinter.setTextSize(45);
                                    }else if(wordFont == 2){
                                        mUsbThermalPrinter.setTextSize(35);
                                    }else if(wordFont == 1){
                                        mUsbThermalPrinter.setTextSize(25);
                                    }

                                    mUsbThermalPrinter.setGray(printGray);
                                } catch ( Exception e) {
                                    e.printStackTrace();

                                    Result=e.toString();
                                    if(Result.equals("com.telpo.tps550.api.printer.NoPaperException"))
                                    {
                                        nopaper=true;
                                    }else if(Result.equals("com.telpo.tps550.api.printer.OverHeatException"))
                                    {
                                        handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0,null));
                                    }else
                                    {
                                        handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0,null));
                                    }
                                    return;
                                }
                                try {

                                    try {

                                        // The logo comes from the local file first; if that cannot
                                        // be decoded it is downloaded from
                                        // MainActivity.selected_op_voucher_url, which Android
                                        // allows here because this runs on the queue thread, not
                                        // the main one. Any logo error is printed and swallowed so
                                        // the text still prints.
                                        Bitmap bitmap = BitmapFactory.decodeFile(voucherurl);
                                        if(bitmap != null){
                                            mUsbThermalPrinter.setGray(printGray);
                                            mUsbThermalPrinter.setAlgin(1);
                                            mUsbThermalPrinter.printLogo(bitmap, false);
                                        }else {
                                            Bitmap bitmap1;
                                            try (InputStream logo = new URL(MainActivity.selected_op_voucher_url).openConnection().getInputStream()) {
                                                bitmap1 = BitmapFactory.decodeStream(logo);
                                            }
                                            mUsbThermalPrinter.setGray(printGray);
                                            mUsbThermalPrinter.setAlgin(1);
                                            mUsbThermalPrinter.printLogo(bitmap1, false);
                                        }
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    mUsbThermalPrinter.setGray(printGray);
                                    mUsbThermalPrinter.setAlgin(1);
                                    mUsbThermalPrinter.addString("Duplicate");
                                    mUsbThermalPrinter.printString();

                                    mUsbThermalPrinter.setAlgin(1);
                                    mUsbThermalPrinter.addString(retailerData);
                                    mUsbThermalPrinter.printString();


                                    // Company line and pin print bold at size 34 between plain
                                    // size-25 separators; size and bold are restored before each
                                    // following line.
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
                                    mUsbThermalPrinter.setAlgin(1);
                                    mUsbThermalPrinter.setTextSize(34);
                                    mUsbThermalPrinter.setBold(true);
                                    mUsbThermalPrinter.addString(pinsData);
                                    mUsbThermalPrinter.printString();
                                    mUsbThermalPrinter.setAlgin(1);
                                    mUsbThermalPrinter.setTextSize(25);
                                    mUsbThermalPrinter.setBold(false);
                                    mUsbThermalPrinter.addString("--------------------");
                                    mUsbThermalPrinter.printString();
                                    // Alignment drops to 0, the value the job started with, for
                                    // the transaction block, then returns to 1 for the footer.
                                    mUsbThermalPrinter.setAlgin(0);
                                    mUsbThermalPrinter.setTextSize(25);
                                    mUsbThermalPrinter.setBold(false);
                                    mUsbThermalPrinter.addString(trnsData);
                                    mUsbThermalPrinter.printString();

                                    mUsbThermalPrinter.setAlgin(1);
                                    mUsbThermalPrinter.setBold(true);
                                    mUsbThermalPrinter.addString("<< www.vouchershop.example >>");
                                    mUsbThermalPrinter.printString();



                                    // Feeds three lines, then holds the queue thread for 2 s, so
                                    // the next queued voucher starts no sooner than 2 s after this
                                    // one's feed.
                                    mUsbThermalPrinter.walkPaper(3);
                                    SystemClock.sleep(2000);
                                }     catch ( Exception e) {
                                    e.printStackTrace();
                                }
                            }finally {
                                // CANCELPROMPT is posted first, then NOPAPER if this job set the
                                // flag, which is cleared so the next job starts without it.
                                handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0,null));
                                if(nopaper)
                                {
                                    handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0,null));
                                    nopaper = false;
                                }
                            }

                        }
            });

        }
        catch ( Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Bluetooth print path: creates the print service if needed; when not connected it shows a
     * toast and runs onStartSetUp instead of printing, so the button must be pressed again once
     * connected.
     */
    public void btprintVoucher(){

        try{
            if(printService == null){

                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                printService = new PrintService(LastOrderRePrintScreenFragment.this.getApplicationContext());
            }

              if(!printService.isConnected()){
                  Toast.makeText(getApplicationContext(),"Please Scan and Connect Bluetooth printer",Toast.LENGTH_SHORT).show();
                  onStartSetUp();
              }else {
                  // the thread prints a copy of the selection, which the checkboxes may change meanwhile
                  final ArrayList<String> selectedSerials = new ArrayList<String>(this.selectedSerials);
                  Thread dr = new Thread() {

                      public void run() {

                          try {
                              // Same matching as loadReprintData, but commands are written
                              // directly from this thread, and the 2 s pause follows each serial's
                              // full row scan rather than each printed voucher.
                              if (selectedSerials.size() > 0) {
                                  Collections.sort(selectedSerials);
                                  for (int j = 0; j < selectedSerials.size(); j++) {
                                      for (int i = 0; i < db.getReprintPinsList().size(); i++) {

                                          if (selectedSerials.get(j).equals(db.getReprintPinsList().get(i).get(2))) {
                                              try {
                                                  // Column 8 holds the logo path; if it does not
                                                  // decode, the logo is fetched from
                                                  // MainActivity.selected_op_voucher_url. Either image
                                                  // goes out with align 1, as gray or raster per
                                                  // imageType. Any logo exception is logged and the
                                                  // text receipt still prints.
                                                  Bitmap icon = BitmapFactory.decodeFile(db.getReprintPinsList().get(i).get(8));

                                                  if (icon != null) {

                                                      Utils.decodeBitmap(icon);
                                                      if (!imageTypeArray[imageType].equals("POINT")) {
                                                          if (imageTypeArray[imageType].equals("GRAY")) {
                                                              printService.write(PrintCommand.set_Align(1));

                                                              printService.printGrayImage(icon);
                                                          } else if (imageTypeArray[imageType].equals("RASTER")) {
                                                              printService.write(PrintCommand.set_Align(1));
                                                              printService.printRasterImage(icon);
                                                          } else if (imageTypeArray[imageType].equals("Discrete")) {
                                                          }
                                                      }
                                                  } else {
                                                      Bitmap bitmap1 = BitmapFactory.decodeStream(new URL(MainActivity.selected_op_voucher_url).openConnection().getInputStream());
                                                      if (!imageTypeArray[imageType].equals("POINT")) {
                                                          if (imageTypeArray[imageType].equals("GRAY")) {
                                                              printService.write(PrintCommand.set_Align(1));
                                                              printService.printGrayImage(bitmap1);
                                                          } else if (imageTypeArray[imageType].equals("RASTER")) {
                                                              printService.write(PrintCommand.set_Align(1));
                                                              printService.printRasterImage(bitmap1);
                                                          } else if (imageTypeArray[imageType].equals("Discrete")) {
                                                          }
                                                      }

                                                  }
                                              } catch (Exception e) {
                                                  e.printStackTrace();
                                                  Log.e("PrintTools", "the file isn't exists");
                                              }


                                              // Text layout follows the USB receipt; alignment and
                                              // font style are written before every block, so no
                                              // block depends on settings left by the one before.
                                              printService.write(PrintCommand.set_Align(1));
                                              printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));

                                              printService.printText("Duplicate");
                                              String uName = "\nRetailer: " + db.getUserInfo().get(6);
                                              printService.write(PrintCommand.set_Align(1));
                                              printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));

                                              printService.printText(uName);

                                              String cName = "\n" + db.getUserInfo().get(12).toUpperCase()+ " "+db.getReprintPinsList().get(i).get(9)+"\n";

                                              printService.write(PrintCommand.set_Align(1));
                                              printService.write(PrintCommand.set_FontStyle(1, 1, 1, 1, 0));

                                              printService.printText(cName);


                                              printService.write(PrintCommand.set_Align(1));
                                              printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                              printService.printText("-----Voucher Pin-----");
                                              String pinsString = db.getReprintPinsList().get(i).get(1);

                                              // Same four-four-rest grouping as the USB path; a
                                              // pin under 8 characters throws here, and the outer
                                              // catch then ends this whole print run.
                                              String part1 = pinsString.substring(0, 4);
                                              String part2 = pinsString.substring(4, 8);
                                              String part3 = pinsString.substring(8, pinsString.length());
                                              printService.write(PrintCommand.set_Align(1));
                                              printService.write(PrintCommand.set_FontStyle(1, 1, 1, 1, 0));

                                              printService.printText("\n" + part1 + " " + part2 + " " + part3 + "\n");

                                              printService.write(PrintCommand.set_Align(1));
                                              printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));
                                              printService.printText("--------------------\n");



                                              // The first five characters of the USSD string go
                                              // before "Pin#", as in the USB path.
                                              String ussd = db.getReprintPinsList().get(i).get(6);
                                              String express = ussd.substring(0, 5);

                                              printService.write(PrintCommand.set_Align(0));
                                              printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));

                                              printService.printText("To recharge " + express + "Pin#\n");

                                              printService.write(PrintCommand.set_Align(0));
                                              printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));

                                              printService.printText("Txn Date : " + db.getReprintPinsList().get(i).get(7) + "\n");

                                              printService.write(PrintCommand.set_Align(0));
                                              printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));

                                              printService.printText("Serial No: " + db.getReprintPinsList().get(i).get(2) + "\n");

                                              printService.write(PrintCommand.set_Align(0));
                                              printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));

                                              printService.printText("Expire Date: " + db.getReprintPinsList().get(i).get(5) + "\n");


                                              printService.write(PrintCommand.set_Align(1));
                                              printService.write(PrintCommand.set_FontStyle(0, 0, 0, 0, 0));

                                              printService.printText("<< www.vouchershop.example >>");
                                              // One line feed after the footer separates
                                              // consecutive receipts.
                                              printService.write(PrintCommand.set_PrintAndFeedLine(1));


                                          }


                                      }
                                      SystemClock.sleep(2000);
                                  }
                              }
                          } catch (Exception e) {
                              e.printStackTrace();
                          }


                      }
                  };
                  dr.start();
              }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Prints the whole printContent string as one block with the standard settings, then feeds
     * five lines; started by MyHandler on PRINTCONTENT, with the same error and no-paper reporting
     * as printVoucherdata.
     */
    private class contentPrintThread extends Thread
    {
        public void run()
        {
            super.run();
            try {
                mUsbThermalPrinter.reset();
                mUsbThermalPrinter.setAlgin(0);
                mUsbThermalPrinter.setLeftIndent(leftDistance);
                mUsbThermalPrinter.setLineSpace(lineDistance);
                if(wordFont == 4){
                    mUsbThermalPrinter.setFontSize(55);
                }else if(wordFont == 3){
                    mUsbThermalPrinter.setTextSize(45);
                }else if(wordFont == 2){
                    mUsbThermalPrinter.setTextSize(35);
                }else if(wordFont == 1){
                    mUsbThermalPrinter.setTextSize(25);
                }
                mUsbThermalPrinter.setGray(printGray);
                Log.d("PrintContent",printContent);
                mUsbThermalPrinter.addString(printContent);
                mUsbThermalPrinter.printString();
                mUsbThermalPrinter.walkPaper(5);
            } catch ( Exception e) {
                e.printStackTrace();
                Result=e.toString();
                if(Result.equals("com.telpo.tps550.api.printer.NoPaperException"))
                {
                    nopaper = true;
                }else if(Result.equals("com.telpo.tps550.api.printer.OverHeatException")){
                    handler.sendMessage(handler.obtainMessage(OVERHEAT, 1, 0,null));
                }else
                {
                    handler.sendMessage(handler.obtainMessage(PRINTERR, 1, 0,null));
                }
            }finally {
                handler.sendMessage(handler.obtainMessage(CANCELPROMPT, 1, 0,null));
                if(nopaper)
                {
                    handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0,null));
                    nopaper = false;
                }
            }
        }
    }


    /**
     * Created in onCreate on the main thread, so a no-argument Handler delivers the print threads'
     * messages there, where dialogs and toasts may be shown.
     */
    private class MyHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case NOBLACKBLOCK:
                    Toast.makeText(getApplicationContext(), R.string.maker_not_find,Toast.LENGTH_SHORT).show();
                    break;
                case NOPAPER:
                    noPaperDlg();
                    break;
                case PRINTVERSION:
                    // Both version outcomes pass without any action.
                    if(!((String)msg.obj).equals("1"))
                    {
                    }
                    break;
                case LOWBATTERY:
                    AlertDialog.Builder builder = new AlertDialog.Builder(LastOrderRePrintScreenFragment.this);
                    builder.setTitle(R.string.operation_result);
                    builder.setMessage(getString(R.string.LowBattery));
                    builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();

                    break;
                case PRINTBARCODE:
                    break;
                case PRINTQRCODE:
                    break;
                case PRINTPAPERWALK:
                    break;
                // These codes end without any action; leaving them out of the switch would send
                // them to the default error toast.
                case CANCELPROMPT:
                case OVERHEAT:
                case MAKER:
                case PRINTPICTURE:
                    break;
                case PRINTCONTENT:
                    // A new thread is started for each PRINTCONTENT message.
                    new contentPrintThread().start();
                    break;
                default:
                    Toast.makeText(LastOrderRePrintScreenFragment.this, "Print Error!",Toast.LENGTH_LONG).show();
                    return;
            }
        }
    }

    /**
     * shutdown stops the queue taking new jobs while already queued vouchers still run; then
     * Bluetooth is disconnected if a service exists, otherwise the exception is logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        printQueue.shutdown();
        try {
            if(printService.isConnected()){
                printService.disconnect();

            }
        } catch (Exception e) {
            Log.e("Tag", 	"Exe ", e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if(printService.isConnected()){
                printService.disconnect();
            }
        } catch (Exception e) {
            Log.e("Tag", 	"Exe ", e);
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Binds reprintDataArrayList to rows and keeps two selection records in step:
     * mSelectedItemsIds by position for checkbox state, and the outer selectedSerials by serial
     * for printing.
     */
    public class ReprintRecyclerAdapter extends RecyclerView.Adapter<ReprintRecyclerAdapter.sViewHolder> {
        Context context;
        /**
         * Position-to-checked map; an absent position reads as false.
         */
        private SparseBooleanArray mSelectedItemsIds;


        public ReprintRecyclerAdapter(Context c) {
            mSelectedItemsIds = new SparseBooleanArray();
            context = c;

        }

        @Override
        public sViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new sViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.reprint_list_items, parent, false));
        }

        @Override
        public void onBindViewHolder(final sViewHolder holder, final int position) {
            // The checkbox state comes from mSelectedItemsIds rather than from the view, so each
            // bind shows the stored state.
            final DataObject dataObject = reprintDataArrayList.get(position);
            holder.tvname.setText(dataObject.getName());
            holder.dealerid = reprintDataArrayList.get(position).getId();
            holder.tvDescription.setText(dataObject.getDescription());

            holder.checkBoxparent.setChecked(mSelectedItemsIds.get(position));

            holder.checkBoxparent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // checked is the box's state after the click. checkCheckBox flips the stored
                    // state and, when ticking, already inserts the serial; the loop below then
                    // adds it only if still missing, or removes it when unticked.
                    boolean checked = holder.checkBoxparent.isChecked();
                    checkCheckBox(position, !mSelectedItemsIds.get(position));

                    for(int i = 0 ; i < reprintDataArrayList.size(); i++){
                        if(checked){
                            // Repeated for every row index, but the contains check means the
                            // serial is inserted at most once; each pass rewrites arrayData.
                            if(!selectedSerials.contains(reprintDataArrayList.get(position).getName())){
                                selectedSerials.add(i, reprintDataArrayList.get(position).getName());
                            }
                            arrayData = selectedSerials.toString().replace("[", "").replace("]","").trim();
                        }else {
                            selectedSerials.remove(reprintDataArrayList.get(position).getName());
                            arrayData = selectedSerials.toString().replace("[", "").replace("]","").trim();
                        }
                    }

                }
            });

        }


        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return reprintDataArrayList == null ? 0 : reprintDataArrayList.size();
        }

        /**
         * Clears every tick: a fresh map replaces the old one, each row's serial is removed from
         * selectedSerials, and all rows are rebound.
         */
        public void removeSelection() {
            mSelectedItemsIds = new SparseBooleanArray();
            for(int i = 0 ; i < reprintDataArrayList.size(); i++){
                selectedSerials.remove(reprintDataArrayList.get(i).getName());
                arrayData = selectedSerials.toString().replace("[", "").replace("]","").trim();
            }

            notifyDataSetChanged();
        }


        /**
         * Ticking stores true and inserts the row's serial at index 0 if absent (only the loop's
         * first pass can insert), e.g. ticking B after A gives [B, A]; printing sorts first, so
         * this order does not matter there. Unticking only deletes the position and leaves
         * selectedSerials to the caller.
         */
        public void checkCheckBox(int position, boolean value) {

            if (value) {
                mSelectedItemsIds.put(position, value);

                for(int i = 0; i < reprintDataArrayList.size() ; i++){
                    if(value){
                        if(!selectedSerials.contains(reprintDataArrayList.get(position).getName())){
                            selectedSerials.add(i, reprintDataArrayList.get(position).getName());
                        }
                        arrayData = selectedSerials.toString().replace("[", "").replace("]","").trim();
                    }else {
                        selectedSerials.remove(reprintDataArrayList.get(position).getName());
                        arrayData = selectedSerials.toString().replace("[", "").replace("]","").trim();
                    }
                }


            } else
                mSelectedItemsIds.delete(position);

            notifyDataSetChanged();
        }

        /**
         * Returning the position gives every row its own view type, so a holder is only reused for
         * the same position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Holds the views of reprint_list_items used in binding; dealerid receives the row's id in
         * onBindViewHolder.
         */
        class sViewHolder extends RecyclerView.ViewHolder {
            RadioGroup radioGroup;
            CheckBox checkBoxparent;
            TextView tvcedar, tvplus, tvsparkle, tvname, tvred, tvexcel, tveasy,tvDescription;
            String dealerid;

            public sViewHolder(final View itemView) {
                super(itemView);

                tvname = (TextView) itemView.findViewById(R.id.tvContent);
                tvred = (TextView) itemView.findViewById(R.id.tvContentId);
                checkBoxparent = (CheckBox) itemView.findViewById(R.id.chbContent);
                tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
            }
        }
    }
}
