/*
 * Verifies a one-time password typed by the user, then prepares local data for the signed-in
 * session. verifyOtp rejects empty input and checks connectivity before starting VerifyOTPUser.
 * That task posts the stored username and password together with the typed OTP. When RESPONSE is
 * "true", it sets the printer mode from the user info, runs sync.setData, fetches VMN data only if
 * none is stored, and finally stores the app pin. Otherwise it dismisses the progress dialog and
 * shows the server's message or an error toast.
 */
package info.brasanor.slidingmenu;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.duict.R;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.MCrypt;

public class OTPVerifyActivity extends AppCompatActivity
{

    DatabaseHandler db;
    EditText password;
    MCrypt mCrypt;
    SyncronizeData sync;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpverify);
        // The sync helper is built with "signin" when the screen is created, so it is ready once
        // verification succeeds.
        sync = new SyncronizeData(this, "signin");
        db = new DatabaseHandler(this);
        mCrypt = new MCrypt();
        password = (EditText) findViewById(R.id.password);

    }


    /**
     * Takes a View so it matches the click-handler signature; it only closes this screen.
     */
    public void BackPress(View view)
    {

        finish();
    }


    public void verifyOtp(View view)
    {
        // An empty OTP is rejected locally and no request is sent. The text is not trimmed, so
        // input made only of spaces passes this check.
        if (password.getText().toString().equals(""))
        {
            Toast.makeText(OTPVerifyActivity.this, "Please Enter OTP", Toast.LENGTH_SHORT).show();
        } else
        {

            if (db.isConnectingToInternet(getApplicationContext()))
            {

                new VerifyOTPUser().execute();

            } else
            {
                Toast.makeText(OTPVerifyActivity.this, "Please Check Internet Connections", Toast.LENGTH_SHORT).show();

            }


        }


    }

    class VerifyOTPUser extends AsyncTask<String, Void, String>
    {

        /**
         * status is assigned from RESPONSE, but the success test reads RESPONSE from the JSON
         * again.
         */
        String respo, status, msg;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            db.progressbar.setTitle("Submitting...");
            db.progressbar.show();
        }

        @Override
        protected String doInBackground(String... strings)
        {

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("username", db.getUserInfo().get(2));
            hashMap.put("pass", db.getUserInfo().get(11));
            hashMap.put("otp", password.getText().toString());
            ConnectionBuilder loginConBuilder = new ConnectionBuilder();
            respo = loginConBuilder.methodPost(db.LOGIN_OTP_VERIFY_URL, hashMap);

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);


            try
            {


                if (respo != null)
                {
                    JSONArray jsonArray = new JSONArray(respo);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    // getString turns a boolean RESPONSE into "true" or "false", so the string
                    // comparison below works whether the server sends a JSON boolean or a string.
                    status = jsonObject.getString("RESPONSE");


                    if (jsonObject.getString("RESPONSE").equals("true"))
                    {

                       // Position 15 of the user info chooses the printer mode: "1" stores "1",
                       // and any other value stores "2". These are the codes
                       // PrinterSettingFragment treats as USB and Bluetooth.
                       if(db.getUserInfo().get(15).equals("1"))
                       {
                           db.setPrinterMode("1");
                       }
                        else
                       {
                           db.setPrinterMode("2");
                       }

                        // VMN data is synced only when setData reports success and the local VMN
                        // list is empty.
                        if (sync.setData())
                        {
                            if (db.getVmn().size() > 0)
                            {
                                Log.d("VMN Size", db.getVmn().size() + "");
                            } else
                            {
                                sync.sycnUserVmn(db.VMN);
                            }

                            // The app pin is stored only after a successful sync.
                            db.setApp_pin("123456", "false");
                        } else
                        {

                            Toast.makeText(getApplicationContext(), "Syncing Failed Retry", Toast.LENGTH_SHORT).show();

                        }



                    } else
                    {
                        // On a refusal, the dialog is dismissed before the server's RESPONSE_MSG
                        // is shown.
                        db.progressbar.dismiss();
                        Toast.makeText(getApplicationContext(), jsonObject.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();

                    }


                } else
                {
                    db.progressbar.dismiss();
                    Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e)
            {
                // Any exception, including unparsable JSON or a missing key, ends here with the
                // same toast and the dialog dismissed.
                Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                db.progressbar.dismiss();
                e.printStackTrace();
            }
        }
    }
}
