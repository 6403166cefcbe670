/*
 * Holds two actions bound to buttons. changePassword checks the three fields in turn and hands the
 * change to SyncronizeData.sycnUserPass, with the CHANGE_PASS URL plus the username and a
 * form-encoded body. backToLogin, when db.CheckNet passes, runs resetPosKey: it POSTs a reset
 * request and, on a true RESPONSE, wipes the local database and the "POS_PREF" preferences, then
 * opens ActivitySignin.
 */
package info.brasanor.slidingmenu;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.duict.R;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    DatabaseHandler db;
    SyncronizeData sync;
    EditText old_password, new_password, confirm_Password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        db = new DatabaseHandler(this);
        sync = new SyncronizeData(this, "main");

        old_password = (EditText) findViewById(R.id.old_password);
        new_password = (EditText) findViewById(R.id.new_password);
        confirm_Password = (EditText) findViewById(R.id.confirm_password);

    }

    /**
     * @param view started by clickButton event
     */
    public void changePassword(View view) {
        // Checks run in order and the first failure shows a toast; the old password is not
        // compared locally, so the server decides if it is right.
        if (old_password.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please Enter Old Password", Toast.LENGTH_SHORT).show();
            return;
        } else if (new_password.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please Enter New Password", Toast.LENGTH_SHORT).show();
            return;
        } else if (!new_password.getText().toString().equals(confirm_Password.getText().toString())) {
            Toast.makeText(this, "Password Does Not matched", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Both values are URL-encoded so characters such as & or = cannot split the form
            // fields; "a&b" becomes "a%26b".
            sync.sycnUserPass(db.CHANGE_PASS + db.getUserInfo().get(2), "pass=" + URLEncoder.encode(old_password.getText().toString()) + "&newpass=" + URLEncoder.encode(new_password.getText().toString()));
            return;
        }

    }

    /**
     * @param view started by clickButton event
     */
    public void backToLogin(View view) {
        // With no connection nothing is sent, and this method shows no message.
        if (db.CheckNet(this))
            new resetPosKey().execute();
    }

    /**
     * Call to web-service using POST method
     *
     */
    class resetPosKey extends AsyncTask<String, Void, String> {
        boolean status;
        String respo, msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog belongs to DatabaseHandler; onPostExecute dismisses it before
            // anything else.
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();
        }

        @Override
        protected String doInBackground(String... url) {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            // User info column 11 goes as "pass"; the username (column 2) and device id go in the
            // URL with reset=1.
            postDataParams.put("pass", db.getUserInfo().get(11));
            ConnectionBuilder connectionBuilder = new ConnectionBuilder();
            respo = connectionBuilder.methodPost(db.SET_POS_KEY + db.getUserInfo().get(2) + "&dev_uid=" + db.deviceId() + "&reset=1", postDataParams);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                db.progressbar.dismiss();
                if (respo != null) {
                    JSONArray json = null;

                    try {
                        json = new JSONArray(respo);
                        JSONObject jobj = json.getJSONObject(0);
                        status = jobj.getBoolean("RESPONSE");
                        // status comes from getBoolean, which accepts a boolean or the string
                        // "true" or "false" and throws JSONException for anything else.
                        if (!status) { // refused: nothing is reset
                            Toast.makeText(getApplicationContext(), jobj.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Clearing "POS_PREF" also drops the Bluetooth printer saved by
                        // BluetoothPairedPref, so it must be chosen again after signing in.
                        db.ResetApp();
                        getApplicationContext().getSharedPreferences("POS_PREF", Context.MODE_PRIVATE).edit().clear().apply();
                        Intent login = new Intent(ChangePasswordActivity.this, ActivitySignin.class);
                        startActivity(login);
                        // Finishing keeps Back from returning to this screen after the reset.
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
