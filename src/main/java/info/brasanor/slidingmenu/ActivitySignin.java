/*
 * Runs the sign-in screen. On start it sends a user who is already logged in straight to the
 * password change, home or app pin screen; otherwise it checks the typed username and password and
 * logs in. With a connection, LoginUser posts the credentials and, on success, stores the user
 * record, syncs data and fetches the VMN list. Without one, it sends an encrypted login SMS to the
 * stored VMN and waits up to 60 seconds for an encrypted reply, which arrives through the SMS
 * Retriever receiver or the bound SmsListener. A decrypted reply starting with "Y" sets the
 * is_login flag and opens MainActivity, while network broadcasts update the connection icon and
 * location updates refresh the static coordinates.
 */
package info.brasanor.slidingmenu;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.pm.PackageInfoCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.duict.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import googlesmslistnerapi.SMSReceiver;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.MCrypt;
import utils.SmsBroadcastReceiver;
import utils.SmsListener;

public class ActivitySignin extends AppCompatActivity implements LocationListener, SMSReceiver.OTPReceiveListener {
    /**
     * Preferences file that holds the username, the remember flag and, when remember is checked,
     * the password; clearData wipes it completely.
     */
    public static final String MyPREFERENCES = "etopupsr";
    public static final String TAG = "ActivitySignin";
    /**
     * Set to "sms" only when a login succeeds through an SMS reply; being static, the value
     * outlives this activity instance.
     */
    public static String LOGIN_VIA = "";
    /**
     * Written by onLocationChanged from the network provider; stays 0.0 until the first fix
     * arrives or when location permission is never granted.
     */
    public static double latitude;
    public static double longitude;
    public static File myExternalFile;
    public static RelativeLayout loadingbar;
    /**
     * Request code for the SMS and phone state permission request made by
     * checkAndRequestPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST = 10;
    int counter = 1;
    TextView appversion;
    Button btn_proceed;
    DatabaseHandler db;
    EditText password;
    ImageView is_net_logo;
    MCrypt mCrypt;
    LinearLayout main;
    TextView msg_message;
    TextView countdownTimerText;
    RelativeLayout read_sms_alert;
    EditText signin_username;
    LocationManager locationManager;
    SyncronizeData sync;
    private ProgressDialog pb;
    private SharedPreferences sharedpreferences;
    private CheckBox remember;
    private SMSReceiver smsReceiver;
    private BroadcastReceiver networkStatusReceiver, networkStateChangeReceiver;
    /**
     * Static handle on the running 60 second SMS wait timer, null when none runs; both onFinish
     * and stopCountdown reset it to null, so a later stopCountdown does nothing.
     */
    private static CountDownTimer countDownTimer;
    /**
     * Filled asynchronously by the Firebase callback at the end of onCreate; if the user submits
     * before it arrives, the login posts an empty token.
     */
    String refreshedToken = "";
    private String filename = "";
    /**
     * Folder under the external storage root that writeFile creates on demand.
     */
    private String filepath = "MyFileStorage";
    String myData = "";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        Fabric.with(this, new Crashlytics());
        btn_proceed = (Button) findViewById(R.id.btn_proceed);
        appversion = (TextView) findViewById(R.id.appversion);
        msg_message = (TextView) findViewById(R.id.message);
        countdownTimerText = (TextView) findViewById(R.id.countdownTimerText);
        read_sms_alert = (RelativeLayout) findViewById(R.id.read_sms_alert);
        read_sms_alert.setVisibility(View.GONE);
        pb = new ProgressDialog(this);
        pb.setCancelable(false);
        pb.setMessage(getString(R.string.lbl_hint_please_wait));
        remember = (CheckBox) findViewById(R.id.remember);
        signin_username = (EditText) this.findViewById(R.id.signin_username);
        main = (LinearLayout) this.findViewById(R.id.main);
        password = (EditText) this.findViewById(R.id.password);
        is_net_logo = (ImageView) findViewById(R.id.is_net_logo);

        db = new DatabaseHandler(this);
        mCrypt = new MCrypt();
        sync = new SyncronizeData(this, "signin");
        loadingbar = (RelativeLayout) findViewById(R.id.loadingbar);

        // If already login go to home page
        // Check app pin if it is false go to change password else go to login pin
        SharedPreferences prefs = getSharedPreferences("CHECK_LOGIN_PREF", Context.MODE_PRIVATE);
        // Auto routing needs the is_login flag, stored user and customer records and a non-empty
        // app pin flag; if any is missing the sign-in form is shown. finish() does not return from
        // onCreate, so the rest of the setup below still runs before the activity closes.
        if (prefs.getBoolean("is_login", false)) {
            if (db.getUserInfo().size() > 0 && db.getCustomerInfo().size() > 0) {
                String[] app_pin = db.getAppPin();
                // The second app pin entry acts as a flag: "false" leads to password change or
                // home depending on is_cp, which defaults to true when never stored, and any other
                // non-empty value leads to ActivityAppPin.
                if (!app_pin[1].equals("")) {
                    if (app_pin[1].equals("false")) {
                        SharedPreferences preferences = getSharedPreferences("POS_PREF", Context.MODE_PRIVATE);
                        boolean is_cp = preferences.getBoolean("is_cp", true);
                        if (is_cp) {
                            startActivity(new Intent(ActivitySignin.this, ChangePasswordActivity.class));
                            finish();
                        } else {
                            Intent i = new Intent(ActivitySignin.this, MainActivity.class);
                            i.putExtra("Tag", "home");
                            startActivity(i);
                            finish();
                        }
                    } else {
                        startActivity(new Intent(ActivitySignin.this, ActivityAppPin.class));
                        finish();
                    }
                }
            }
        }

        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard first so alerts and the SMS wait panel are not covered.
                imm.hideSoftInputFromWindow(btn_proceed.getApplicationWindowToken(), 0);
                // Checks run in order: empty username, space in username, empty password, space in
                // password. The first failure shows an alert and returns before anything is saved
                // or sent.
                if (signin_username.getText().toString().length() < 1) {
                    alert(getString(R.string.lbl_info_enter_username));
                    return;
                }
                if (signin_username.getText().toString().contains(" ")) {
                    alert(getString(R.string.lbl_info_space_notallowed));
                    return;
                }
                if (password.getText().toString().length() < 1) {
                    alert(getString(R.string.lbl_info_enter_password));
                    return;
                }
                if (password.getText().toString().contains(" ")) {
                    alert(getString(R.string.lbl_info_space_notallowed));
                    return;
                }
                btn_proceed.setText(getString(R.string.lbl_hint_please_wait));
                // commit() writes synchronously, so the username and remember flag are stored
                // before the login starts; the password key is written only when remember is
                // checked.
                SharedPreferences.Editor editor = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE).edit();
                editor.putString("username", signin_username.getText().toString());
                editor.putBoolean("rem_pwd", remember.isChecked());
                if (remember.isChecked())
                    editor.putString("password", password.getText().toString());
                editor.commit();

                // Once a user record exists on the device, only that user may sign in; the
                // case-insensitive comparison lets "Agent1" match a stored "agent1". Any other
                // name opens the reset dialog instead of logging in.
                if (db.getUserInfo().size() > 0) {
                    if (!signin_username.getText().toString().equalsIgnoreCase(db.getUserInfo().get(2))) {
                        login_with_diff_user_title();
                        return;
                    }
                }
                // The online path shows the wait panel and hands the credentials to LoginUser,
                // which runs the network post off the main thread.
                if (db.isConnectingToInternet(getApplicationContext())) {
                    read_sms_alert.setVisibility(View.VISIBLE);
                    msg_message.setVisibility(View.GONE);
                    LoginUser loginUser = new LoginUser();
                    loginUser.execute();
                } else {
                    try {
                        // Offline login only works after an earlier online login has stored user
                        // and customer records; otherwise only a toast is shown.
                        if (db.getUserInfo().size() > 0 && db.getCustomerInfo().size() > 0) {
                            // The SMS listener is registered before the SMS is sent so that a fast
                            // reply is not missed.
                            startSMSListener();
                            msg_message.setText(getString(R.string.please_wait_while_we_are_reading_sms_for_login_access));
                            read_sms_alert.setVisibility(View.VISIBLE);
                            // The credentials are joined by one space, encrypted and hex encoded.
                            // That string is placed after config row 0 column 13 and the login
                            // keyword, with a random alphanumeric suffix, and the whole line is
                            // encrypted and hex encoded again for the SMS body.
                            String encrypted_user_pwd = MCrypt.bytesToHex(mCrypt.encrypt(signin_username.getText().toString() + " " + password.getText().toString()));
                            String main_data = db.getConfigData().get(0).get(13) + " " + db.LOGIN_KEYWORD
                                    + " "
                                    + encrypted_user_pwd
                                    + " " + db.randomAlphaNumeric();
                            String encrypted_sms_body = MCrypt.bytesToHex(mCrypt.encrypt(main_data));
                            // The SMS goes to the value at index 2 of the first VMN row stored
                            // under "1"; with no such row, no SMS is sent and no timer starts.
                            if (db.getVmn("1").size() > 0) {
                                DatabaseHandler.sendSMS(db.getVmn("1").get(0).get(2), encrypted_sms_body, getApplicationContext());
                                // 60000 ms gives a countdown from 00:01:00, after which onFinish
                                // restores the form.
                                startTimer(60000);
                            } else {
                                Toast.makeText(getApplicationContext(), "No VMN Set", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ActivitySignin.this, "Please First Login Online Mode", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        btn_proceed.setText(getString(R.string.lbl_info_submit));
                        read_sms_alert.setVisibility(View.GONE);
                        Toast.makeText(ActivitySignin.this, "Please First Login Online Mode", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        CheckBox showpwd = (CheckBox) findViewById(R.id.visible);
        showpwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the password, checked shows it; both branches move the cursor
                // back to the end of the text after the switch.
                if (!isChecked) {
                    password.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    password.setSelection(password.getText().toString()
                            .length());
                } else {
                    password.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    password.setSelection(password.getText().toString()
                            .length());
                }
            }

        });
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        remember = (CheckBox) findViewById(R.id.remember);
        // Only the username is restored from preferences; the password field is never prefilled
        // here, even when remember was on.
        if (sharedpreferences.contains("rem_pwd")) {
            if (sharedpreferences.getBoolean("rem_pwd", false)) {
                remember.setChecked(true);
                signin_username.setText(sharedpreferences.getString("username", ""));
            } else {
                remember.setChecked(false);
            }
        }
        filename = getString(R.string.app_name) + ".txt";
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            long versionCode = PackageInfoCompat.getLongVersionCode(info);
            String version = info.versionName;
            // The long version code is cast to int and shown together with the version name, for
            // example "App Version : 12 (1.2)".
            appversion.setText("App Version : " + (int) versionCode
                    + " (" + version + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The request is made only when both fine and coarse location are missing; the answer
        // arrives in onRequestPermissionsResult with code 101, which continues the permission
        // chain.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest
                .permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ActivitySignin.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    101);
        }

        //********** Broadcaster for change connected internet **********//
        IntentFilter intentFilter = new IntentFilter("utils.NetworkStateChangeReceiver");
        // Listens on the in-process broadcast bus for the "utils.NetworkStateChangeReceiver"
        // action. A missing isNetworkAvailable extra counts as false, so such a broadcast shows
        // the disconnected icon.
        LocalBroadcastManager.getInstance(this).registerReceiver(networkStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = "";
                boolean isNetworkAvailable = intent.getBooleanExtra("isNetworkAvailable", false);
                if (isNetworkAvailable) {
                    status = "connected";
                } else {
                    status = "disconnected";
                }
                if (status.equals("connected")) {
                    is_net_logo.setImageDrawable(getResources().getDrawable(R.drawable.connected));
                } else {
                    is_net_logo.setImageDrawable(getResources().getDrawable(R.drawable.not_connected));
                }
                Snackbar.make(findViewById(R.id.drawer_layout), "Network Status: " + status, Snackbar.LENGTH_LONG).show();
            }
        }, intentFilter);
        // System connectivity receiver registered on this context; onDestroy must unregister it,
        // just like the local receiver above.
        registerReceiver(networkStateChangeReceiver = new utils.NetworkStateChangeReceiver(), new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // getLocation returns without requesting updates while permission is missing; it is called
        // again once request 101 is answered.
        getLocation();

        // The listener is bound to this activity, so a token that arrives after the activity has
        // stopped is not stored.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(ActivitySignin.this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        refreshedToken = instanceIdResult.getToken();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes each registration made in onCreate. smsReceiver is checked for null because it
        // exists only after an offline attempt and onOTPReceived clears it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkStatusReceiver);
        unregisterReceiver(networkStateChangeReceiver);
        if (smsReceiver != null) unregisterReceiver(smsReceiver);
        // locationManager is assigned in getLocation before the permission check, so it is set
        // even when no updates were requested.
        locationManager.removeUpdates(this);
    }

    // forgot password
    public void forgotPassword(View v) {
        startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
    }

    // Alert
    public void alert(String m) {
        // One button dialog whose OK only dismisses it; it is used for validation errors and
        // server refusals.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(m)
                .setPositiveButton(R.string.lbl_info_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    void getLocation() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Uses the network provider with at least 5000 ms and 5 metres between updates,
            // delivered to this activity's LocationListener methods.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Any exception is swallowed, which leaves the previous coordinates in place.
            latitude = location.getLatitude();
            longitude = location.getLongitude();

        } catch (Exception e) {
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
        // Shown whenever the network location provider is switched off while updates are
        // registered.
        Toast.makeText(this, "Please Enable GPS and Internet", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permissions are requested as a chain: answer 101 (location) retries getLocation and then
        // asks for write storage as 102; answer 102 asks for read storage as 103. Only other
        // codes, such as 103 or 10, reach the last branch, which checks only the first result.
        if (requestCode == 101) {
            getLocation();
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ActivitySignin.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
            }
        } else if (requestCode == 102) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ActivitySignin.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        103);
            }
        } else if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Please Allowed Permission", Toast.LENGTH_SHORT).show();
        }
    }

    public void smsReceivid() {
        // Binds a listener to SmsBroadcastReceiver. The second word of the SMS body is the
        // encrypted payload, while onOTPReceived takes the first word.
        SmsBroadcastReceiver.bindListener(new SmsListener() {
            @Override
            public void messageReceived(String body) {
                try {
                    String[] split = body.split(" ");
                    String decData = split[1];
                    decData = new String(mCrypt.decrypt(decData));
                    Log.d("DATA:-", decData);
                    // The decrypted text is pipe separated: "Y|text" means success and anything
                    // else shows the second field. For example, "N|Wrong password" shows "Wrong
                    // password" and keeps the form.
                    String[] arrData = decData.split("\\|");
                    // The timer stops before the fields are read, so a reply without a pipe still
                    // stops the countdown before the index error is caught below.
                    stopCountdown();
                    if (arrData[0].equals("Y")) {
                        SharedPreferences.Editor editor = getSharedPreferences("CHECK_LOGIN_PREF", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("is_login", true);
                        editor.apply();
                        LOGIN_VIA = "sms";
                //New Activity
                        Intent i = new Intent(ActivitySignin.this, MainActivity.class);
                        i.putExtra("Tag", "home");
                        startActivity(i);
                        finish();
                        Toast.makeText(ActivitySignin.this, arrData[1], Toast.LENGTH_SHORT).show();

                    } else {
                        msg_message.setText(arrData[1]);
                        Toast.makeText(ActivitySignin.this, arrData[1], Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    // Errors such as a body with a single word or a failed decryption are only
                    // printed, and the UI is left as it was.
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Collects each of the four SMS and phone state permissions that is not yet granted. It
     * returns true only when none is missing; otherwise it starts the request with code 10 and
     * returns false.
     */
    private boolean checkAndRequestPermissions() {
        int permissionSendMessage = ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.SEND_SMS);
        int readMessagePermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.READ_SMS);
        int receiveMessagePermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.RECEIVE_SMS);
        int permissionPhoneState = ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.READ_PHONE_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionPhoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        if (permissionSendMessage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.SEND_SMS);
        }
        if (readMessagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_SMS);
        }
        if (receiveMessagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.RECEIVE_SMS);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    MY_PERMISSIONS_REQUEST);
            return false;
        }
        return true;
    }

    public void exitAlertpopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.login_activity_exit_title));
        builder.setMessage(getString(R.string.login_exit_msg));
        // The Yes button only closes the dialog and keeps the SMS wait running; No closes the
        // dialog and finishes the activity.
        builder.setPositiveButton(getString(R.string.lbl_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(getString(R.string.lbl_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();

                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void login_with_diff_user_title() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.login_with_diff_user_title));
        builder.setMessage(getString(R.string.login_with_diff_user));
        // The positive button, labelled cancel, just restores the submit text so the user can
        // correct the username.
        builder.setPositiveButton(getString(R.string.lbl_info_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                        btn_proceed.setText(R.string.lbl_info_submit);
                    }
                });
        builder.setNegativeButton(getString(R.string.lbl_reset),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        // Reset uploads the serials of used pins first; UplodpinsSync wipes the
                        // stored data only when the server accepts them. The button text is
                        // restored at once, before the upload finishes.
                        if (db.isConnectingToInternet(getApplicationContext())) {
                            new UplodpinsSync().execute(db.getUsedPinSerial());
                        } else {
                            Toast.makeText(ActivitySignin.this, "Please Check Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                        dialog.cancel();
                        btn_proceed.setText(R.string.lbl_info_submit);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // While the SMS wait panel is visible, back asks for confirmation instead of closing the
        // screen directly.
        if (read_sms_alert.getVisibility() == View.VISIBLE) {
            exitAlertpopup();
        } else {
            finish();
        }
    }

    /**
     * Posts the typed credentials, device id and FCM token to the login URL in the background. The
     * raw response stays in respo and is parsed on the main thread in onPostExecute.
     */
    class LoginUser extends AsyncTask<String, Void, String> {
        String msg, respo;
        String status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // db.progressbar belongs to DatabaseHandler; any failure to show it is caught so
                // that the login still runs.
                db.progressbar.setTitle("Submitting...");
                db.progressbar.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("username", signin_username.getText().toString());
            param.put("pass", password.getText().toString());
            param.put("dev_uid", db.deviceId());
            param.put("fcm_token_ke", refreshedToken);

            ConnectionBuilder cb = new ConnectionBuilder();
            // The result is kept in the field respo instead of being returned; a null respo is
            // later reported as a technical server error.
            respo = cb.methodPost(db.LOGIN_URL, param);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (respo != null) {
                    // The response is a JSON array whose first object carries RESPONSE as the
                    // string "true", unlike UplodpinsSync, which reads it as a boolean.
                    JSONObject jo = new JSONArray(respo).getJSONObject(0);
                    status = jo.getString("RESPONSE");
                    if (jo.getString("RESPONSE").equals("true")) {
                        JSONObject userInfo = jo.getJSONObject("RESPONSE_MSG");
                        JSONObject user = userInfo.getJSONObject("User");
                        JSONObject group = userInfo.getJSONObject("Group");

                        // The order of this list fixes the position of each value in the stored
                        // user record. Other code reads the record by index, so reordering these
                        // lines changes what those reads return; the typed password is stored at
                        // position 10.
                        List<String> data = new ArrayList<>();
                        data.add(user.getString("id"));
                        data.add(user.getString("username"));
                        data.add(user.getString("membership_plan_id"));
                        data.add(user.getString("user_parent_id"));
                        data.add(user.getString("email"));
                        data.add(user.getString("name"));
                        data.add(user.getString("firm_name"));
                        data.add(user.getString("icon"));
                        data.add(user.getString("pos_key"));
                        data.add(user.getString("mobile"));
                        data.add(password.getText().toString());
                        data.add(user.getString("currency"));
                        data.add(group.getString("is_sales_mngr"));
                        data.add(user.getString("address"));
                        data.add(user.getString("is_pos_user"));

                        db.setUserInfo(data);

                        // REDIR "OTP" opens the OTP screen without finishing this one; any other
                        // value sets the printer mode and starts the data sync here.
                        if (jo.getString("REDIR").equalsIgnoreCase("OTP")) {
                            Intent i = new Intent(getApplicationContext(), OTPVerifyActivity.class);
                            startActivity(i);
                        } else {
                            if (db.getUserInfo().get(15).equals("1")) {
                                db.setPrinterMode("1");
                            } else {
                                db.setPrinterMode("2");
                            }
                            // The VMN list is fetched only when it is empty, and the app pin flag
                            // is set to "false" only after setData succeeds. The startup routing
                            // then reads that flag and sends the user to password change or home.
                            if (sync.setData()) {
                                if (db.getVmn().size() > 0) {
                                    Log.d("VMN Size", db.getVmn().size() + "");
                                } else {
                                    sync.sycnUserVmn(db.VMN);
                                }

                                db.setApp_pin("123456", "false");
                            } else {
                                Toast.makeText(ActivitySignin.this, "Syncing Failed Retry", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // The server refused the login: the form is restored and the server's
                        // RESPONSE_MSG is shown in an alert.
                        btn_proceed.setText(getString(R.string.lbl_info_submit));
                        read_sms_alert.setVisibility(View.GONE);
                        msg_message.setVisibility(View.GONE);
                        alert(jo.getString("RESPONSE_MSG"));
                    }
                    // The progress dialog is dismissed on every branch, including the exception
                    // handler, so it cannot stay on screen.
                    db.progressbar.dismiss();
                } else {
                    btn_proceed.setText(getString(R.string.lbl_info_submit));
                    read_sms_alert.setVisibility(View.GONE);
                    msg_message.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                    db.progressbar.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                db.progressbar.dismiss();
                btn_proceed.setText(getString(R.string.lbl_info_submit));
                read_sms_alert.setVisibility(View.GONE);
                msg_message.setVisibility(View.GONE);
            }
        }
    }

    private void startTimer(int millisInFuture) {
        countDownTimer = new CountDownTimer(millisInFuture, 1000) {

            public void onTick(long millisUntilFinished) {
                // Formats the remaining time as hours, minutes and seconds. For 59500 ms that is 0
                // hours, 0 minutes and 59 seconds, shown as "00:00:59".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.
                                toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.
                                toMinutes(millisUntilFinished)));
                countdownTimerText.setText(hms);
            }

            // No reply arrived in time: the form is restored and the user is told the SMS was not
            // received. The SMS receiver stays registered until onOTPReceived or onDestroy.
            public void onFinish() {
                countDownTimer = null;
                btn_proceed.setText(getString(R.string.lbl_info_submit));
                read_sms_alert.setVisibility(View.GONE);
                msg_message.setText("");
                Toast.makeText(ActivitySignin.this, getString(R.string.sms_receive_alert), Toast.LENGTH_SHORT).show();
            }
        }.start();
    }

    private void stopCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Runs the whole login and sync in onPreExecute on the main thread, and doInBackground does
     * nothing. The credentials are passed as query parameters of the login URL, and the password
     * is also passed separately.
     */
    public class Download extends
            AsyncTask<Void, Void, Void> {
        boolean chk = false;
        boolean login_chk = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (sync.sycnUserDetail(
                    db.LOGIN_URL + "?username="
                            + signin_username.getText().toString()
                            + "&pass="
                            + password.getText().toString()
                            + "&dev_uid="
                            + db.deviceId()+"&fcm_token_key="+refreshedToken,
                    password.getText().toString())) {
                // login_chk records that the user details were synced, and chk records whether
                // setData then succeeded. onPostExecute uses the pair to tell a failed login from
                // a failed sync.
                login_chk = true;

                if (db.getUserInfo().get(15).equals("1")) {
                    db.setPrinterMode("1");
                } else {
                    db.setPrinterMode("2");
                }
                chk = sync.setData();
                if (db.getVmn().size() > 0) {
                    Log.d("VMN Size", db.getVmn().size() + "");
                } else {
                    sync.sycnUserVmn(db.VMN);
                }

                db.setApp_pin("123456", "false");
            } else {
                chk = false;
            }
        }

        @Override
        protected void onPostExecute(Void result) {

            read_sms_alert.setVisibility(View.GONE);
            msg_message.setVisibility(View.GONE);
            // If the details were stored but setData failed, the partial data is wiped and the
            // user is told to contact the admin; if the login itself failed, only the button text
            // is restored.
            if (!chk) {
                if (login_chk) {
                    clearData();
                    alert(getString(R.string.lbl_info_contact_admin));
                }

                btn_proceed.setText(getString(R.string.lbl_info_submit));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

    }

    /**
     * Clears both input fields and the remember box, wipes the POS_PREF, CHECK_LOGIN_PREF and
     * sign-in preference files, and then resets the database. The next launch therefore shows the
     * form with no auto routing.
     */
    public void clearData() {
        signin_username.setText("");
        password.setText("");
        remember.setChecked(false);
        SharedPreferences preferences = getSharedPreferences("POS_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = preferences.edit();
        editor1.clear();
        editor1.apply();

        SharedPreferences prefs = getSharedPreferences("CHECK_LOGIN_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = sharedpreferences.edit();
        editor2.clear();
        editor2.apply();

        db.ResetApp();

    }

    private void startSMSListener() {
        try {
            if (smsReceiver != null) unregisterReceiver(smsReceiver); // the last try's listener
            // The new receiver is registered on this activity's context, so unregisterReceiver in
            // onOTPReceived and onDestroy must use the same context.
            smsReceiver = new SMSReceiver();
            smsReceiver.setOTPListener(ActivitySignin.this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            registerReceiver(smsReceiver, intentFilter);

            SmsRetrieverClient client = SmsRetriever.getClient(this);

            // The success and failure callbacks are empty, so a retriever that fails to start
            // shows nothing; the user only sees the countdown run out.
            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // API successfully started
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Fail to start API
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOTPReceived(String otp) {
        try {
            String[] split = otp.split(" ");
            // The SMS Retriever delivers the message so that the encrypted payload is its first
            // word; the decrypted text uses the same "Y|text" layout as in smsReceivid.
            String decData = split[0];
            decData = new String(mCrypt.decrypt(decData));
            Log.d("DATA:-", decData);
            String[] arrData = decData.split("\\|");
            stopCountdown();
            if (arrData[0].equals("Y")) {
                SharedPreferences.Editor editor = getSharedPreferences("CHECK_LOGIN_PREF", Context.MODE_PRIVATE).edit();
                editor.putBoolean("is_login", true);
                editor.apply();
                LOGIN_VIA = "sms";

                //New Activity
                Intent i = new Intent(ActivitySignin.this, MainActivity.class);
                i.putExtra("Tag", "home");
                startActivity(i);
                finish();
                Toast.makeText(ActivitySignin.this, arrData[1], Toast.LENGTH_SHORT).show();

            } else {
                msg_message.setText(arrData[1]);
                Toast.makeText(ActivitySignin.this, arrData[1], Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The receiver is released after each reply, whether it succeeded or not, so another
        // offline attempt must call startSMSListener again.
        if (smsReceiver != null) {
            // The receiver was registered on this context, not on LocalBroadcastManager
            try {
                unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            smsReceiver = null;
        }
    }

    @Override
    public void onOTPTimeOut() {
        // Only a toast is shown; the countdown keeps running until onFinish or a later reply stops
        // it.
        showToast("OTP Time out");
    }

    @Override
    public void onOTPReceivedError(String error) {
        showToast(error);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // Log File Start
    public void writeFile(String data) {
        try {
            // Creates the folder under the external storage root when it is absent. The file named
            // after the app is then overwritten, because FileOutputStream is opened without
            // append.
            File root = new File(Environment.getExternalStorageDirectory(), this.filepath);
            if (!root.exists()) {
                root.mkdirs(); // this will create folder.
            }
            File filepath = new File(root, this.filename);  // file path to save
            FileOutputStream outputStream = new FileOutputStream(filepath);
            outputStream.write(data.getBytes());
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String readFile() {
        try {
            // Reads myExternalFile line by line and joins the lines onto myData without line
            // breaks; an IOException is printed and the current myData is returned.
            FileInputStream fis = new FileInputStream(myExternalFile);
            DataInputStream in = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                myData = myData + strLine;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myData;
    }

    // Check if external storage is mounted read-only
    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        // True only for the read-only mounted state; any other state, including unmounted, gives
        // false.
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        // True only for a fully mounted, writable state, so read-only media count as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }
    // Log File End

    class UplodpinsSync extends AsyncTask<String, Void, String> {
        String msg, respo;
        boolean status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("poskey", db.getUserInfo().get(9));
            param.put("string", params[0]);
            param.put("dev_uid", db.deviceId());

            ConnectionBuilder cb = new ConnectionBuilder();
            respo = cb.methodPost(db.UPDATE_PINS_STATUS, param);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // The dialog is dismissed before parsing, so a parse failure cannot leave it on
                // screen.
                db.progressbar.dismiss();
                if (respo != null) {
                    JSONArray JA = new JSONArray(respo);
                    JSONObject jo = JA.getJSONObject(0);
                    if (jo.getBoolean("RESPONSE")) {
                        // The serial list is read again from the database here, not taken from the
                        // string that was sent; each entry is deleted before clearData resets the
                        // app.
                        List<String> list = db.getUsedPinSerialList();
                        if (list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                db.deleteSoldPin(list.get(i));
                            }
                        }

                        clearData();
                    } else { // refused: the used pins stay for the next try
                        Toast.makeText(getApplicationContext(), jo.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Technical Server Error",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
