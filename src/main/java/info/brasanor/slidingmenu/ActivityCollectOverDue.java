/*
 * Shows one overdue record, chosen by the "over_due_id" intent extra, and records a payment
 * against it. The pending amount is always collectable minus collected, and it is recomputed as
 * the user edits the collected field. Proceed builds a due message and sends it one of two ways,
 * picked by db.getMode(): an HTTP POST through SendDataGprsMode, or an SMS to the primary number.
 * After a send succeeds, the local credit balance drops by the collected amount and alert routes
 * back to MainActivity. alert's tag sets what OK does: "msg" only closes the dialog, and any other
 * tag returns to MainActivity carrying that tag.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.duict.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCollectOverDue extends Activity {
    EditText retailer_id, Due_date, total_amt, collectable_amt, collected_amt, pending_amt;
    Button btn_proceed;
    DatabaseHandler db;
    /**
     * Filled from db.getOverDues; only row 0 is read, using column 1 in the message and columns 4,
     * 5 and 6 for display.
     */
    List<List<String>> over_due_list = new ArrayList<List<String>>();
    RelativeLayout loadingbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_over_due);
        final String over_due_id = getIntent().getStringExtra("over_due_id");
        db = new DatabaseHandler(this);
        retailer_id = (EditText) findViewById(R.id.retailer_id);
        total_amt = (EditText) findViewById(R.id.total_amt);
        collectable_amt = (EditText) findViewById(R.id.collectable_amt);
        collected_amt = (EditText) findViewById(R.id.collected_amt);
        pending_amt = (EditText) findViewById(R.id.pending_amt);
        btn_proceed = (Button) findViewById(R.id.btn_proceed);
        // Retailer, total and collectable are display-only; collected is the one editable amount.
        retailer_id.setEnabled(false);
        total_amt.setEnabled(false);
        collectable_amt.setEnabled(false);
        loadingbar = (RelativeLayout) findViewById(R.id.loadingbar);

        // At least one row must come back, since every later read goes through get(0).
        over_due_list = db.getOverDues(over_due_id, "");
        retailer_id.setText(over_due_list.get(0).get(4));
        total_amt.setText(over_due_list.get(0).get(5));
        collectable_amt.setText(over_due_list.get(0).get(6));
        // Collected starts equal to collectable, so the first pending value is 0.0, for example
        // 250 - 250.
        collected_amt.setText(over_due_list.get(0).get(6));
        // Float.valueOf throws NumberFormatException if either text is not numeric, so column 6
        // must hold a number.
        float pend = Float.valueOf(collectable_amt.getText().toString()) - Float.valueOf(collected_amt.getText().toString());
        pending_amt.setText("" + pend);

        collected_amt.addTextChangedListener(new TextWatcher() {

            /**
             * Recalculates the pending amount whenever the collected amount changes.
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (collected_amt.getText().toString().matches(".*\\d.*")) { // a number, not "." alone
                    // Example: collectable 500 and typed 120 give pending 380.0; an empty field or
                    // "." alone is skipped by the digit check, so the last pending value stays.
                    float pend = Float.valueOf(collectable_amt.getText().toString()) - Float.valueOf(collected_amt.getText().toString());
                    pending_amt.setText("" + pend);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard so the loading bar or dialog that follows is not
                // covered.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(btn_proceed.getApplicationWindowToken(), 0);

                // Same digit check as the watcher; an amount with no digit gets a prompt and
                // nothing is sent.
                if (collected_amt.getText().toString().matches(".*\\d.*")) {
                    String due_code = db.getConfigData().get(0).get(13);
                    // Message shape: "<config column 13> <DUE_KEYWORD> <row column
                    // 1>-<collected>", so a collected amount of 120 ends it with "-120".
                    String due_word = due_code + " " + db.DUE_KEYWORD + " " + over_due_list.get(0).get(1) + "-" + collected_amt.getText().toString();
                    // Mode "2" takes the HTTP path, whose query carries mode=GPRS; any other mode
                    // sends an SMS.
                    if (db.getMode().equals("2")) {
                        loadingbar.setVisibility(View.VISIBLE);
                        String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                        // The timestamp is joined straight into the query string, so its space
                        // becomes %20 and each colon becomes %3A.
                        currentDateTimeString = currentDateTimeString.replace(" ", "%20");
                        currentDateTimeString = currentDateTimeString.replace(":", "%3A");

                        try {
                            // URLEncoder writes spaces as "+"; they are switched to %20 to match
                            // the timestamp. If encoding throws, due_word goes out unencoded.
                            due_word = URLEncoder.encode(due_word, "utf-8").replace("+", "%20");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // Username comes from user info column 2 and poskey from column 9; the
                        // date value is appended directly after SEND_DATA_FROM_GPRS.
                        String query_url_with_data = db.SEND_DATA_FROM_GPRS + currentDateTimeString + "&ace_msg=" + due_word +
                                "&username=" + db.getUserInfo().get(2) +
                                "&poskey=" + db.getUserInfo().get(9) +
                                "&dev_uid=" + db.deviceId() +
                                "&mode=GPRS";
                        String query_url = db.BASE_URL + query_url_with_data;
                        Log.e("Send Data Url", db.BASE_URL);
                        // The POST runs off the UI thread; the loading bar shown above is hidden
                        // in onPostExecute whatever the outcome.
                        new SendDataGprsMode().execute(query_url);
                    } else {
                        // The SMS path checks no response: the dialog is shown, then the balance
                        // is cut, e.g. limit 1000 minus collected 120 is stored as "880.0".
                        alert("Your collected amount send.", "AddPO");
                        // update credit balance
                        db.setCreditBalance("" + (Float.valueOf(db.getcreditlimit()) - Float.valueOf(collected_amt.getText().toString())));

                        // Recipient is column 2 of the first row returned by getVmn("1").
                        String primary_vmn = db.getVmn("1").get(0).get(2);
                        db.sendSMS(primary_vmn, due_word, getApplicationContext());
                    }
                } else {
                    alert("Please Enter Amount.", "msg");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close the screen: OK on this dialog opens MainActivity with Tag
        // "OverDue" and finishes this activity.
        alert("Cancelled", "OverDue");
    }

    /**
     * Shows a one-button dialog; tag "msg" (any case) only closes it, and any other tag opens
     * MainActivity with that tag and finishes this screen.
     */
    public void alert(final String msg, final String tag) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set dialog message
        alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (tag.equalsIgnoreCase("msg")) {
                            dialog.cancel();
                        } else {
                            Intent over_due_intent = new Intent(ActivityCollectOverDue.this, MainActivity.class);
                            over_due_intent.putExtra("Tag", tag);
                            startActivity(over_due_intent);
                            // Finishing after the start removes this screen from the back stack.
                            finish();
                            dialog.cancel();
                        }
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * data is written in doInBackground and read in onPostExecute; it stays null if the request
     * fails.
     */
    public class SendDataGprsMode extends AsyncTask<String, Void, Void> {
        String data;

        @Override
        protected Void doInBackground(String... uri) {

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(uri[0]);
            // The form body is built from db.passwordField("password"); the message itself travels
            // in the URL.
            httpPost.setEntity(DatabaseHandler.formBody(db.passwordField("password")));
            BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
            try {
                // BasicResponseHandler returns the body as a string and throws
                // HttpResponseException, a ClientProtocolException, for status 300 and above,
                // which leaves data null.
                data = httpClient.execute(httpPost, basicResponseHandler);
                Log.d("RESPONCE...", data);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The connection manager is shut down after success or a caught failure, so each task
            // uses one client only.
            httpClient.getConnectionManager().shutdown();

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            loadingbar.setVisibility(View.GONE);
            if (data != null) {
                try {
                    // Expects a JSON array whose first object has RESPONSE and RESPONSE_MSG; a
                    // missing key or bad JSON throws into the catch below.
                    JSONArray jarray = new JSONArray(data);
                    JSONObject jobj = jarray.getJSONObject(0);
                    // The balance is cut only when the server answers "true", using the collected
                    // text as it reads when the response arrives.
                    if (jobj.getString("RESPONSE").equalsIgnoreCase("true")) {
                        // update credit balance
                        db.setCreditBalance("" + (Float.valueOf(db.getcreditlimit()) - Float.valueOf(collected_amt.getText().toString())));
                        alert(jobj.getString("RESPONSE_MSG"), "AddPO");
                    } else {
                        alert(jobj.getString("RESPONSE_MSG"), "msg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    alert("Technical Server Error", "msg");
                }
            } else {
                alert("Technical Server Error", "msg");
            }
        }
    }
}
