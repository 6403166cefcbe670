/*
 * Takes a username, posts it as the form field "username" to BASE_URL + "forgot_password" on a
 * background task, and shows the server's message in a dialog. The DatabaseHandler's progress
 * dialog is shown before the task starts and dismissed when its result comes back.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.duict.R;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Sends a username to the server's forgot-password service and shows its reply.
 */
public class ForgotPasswordActivity extends AppCompatActivity {
    EditText username;
    DatabaseHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        db = new DatabaseHandler(this);
        username = (EditText) findViewById(R.id.forgot_username);
        findViewById(R.id.btn_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or all-space username only shows a prompt; no request is made.
                if (username.getText().toString().trim().length() < 1) {
                    alert(getString(R.string.lbl_info_enter_username));
                } else {
                    db.progressbar.setTitle(getString(R.string.lbl_hint_please_wait));
                    db.progressbar.show();
                    // The trimmed username reaches doInBackground as args[0].
                    new ForgotPassword().execute(username.getText().toString().trim());
                }
            }
        });
    }

    public void alert(String m) {
        new AlertDialog.Builder(this).setMessage(m).setPositiveButton(R.string.lbl_info_ok, null).create().show();
    }

    class ForgotPassword extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("username", args[0]);
            // Runs off the main thread; the returned string is passed to onPostExecute on the main
            // thread.
            return new ConnectionBuilder().methodPost(DatabaseHandler.BASE_URL + "forgot_password", params);
        }

        @Override
        protected void onPostExecute(String respo) {
            // Dismissed first, whatever the reply turns out to be.
            db.progressbar.dismiss();
            try {
                // Expects a reply such as [{"RESPONSE_MSG":"..."}] and shows the first element's
                // message.
                alert(new JSONArray(respo).getJSONObject(0).getString("RESPONSE_MSG"));
            } catch (Exception e) {
                // Any reply that cannot be read this way, including null or non-JSON text, shows a
                // fixed no-reply message instead.
                alert(getString(R.string.lbl_no_server_reply));
            }
        }
    }
}
