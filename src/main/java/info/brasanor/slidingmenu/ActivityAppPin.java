/*
 * Gates entry to the app behind a PIN screen. The typed text is compared with the app PIN kept in
 * the local settings table; a match opens MainActivity with the "home" tag and closes this screen.
 */
package info.brasanor.slidingmenu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.duict.R;

/**
 * Asks for the app PIN at start; the right PIN opens Home.
 */
public class ActivityAppPin extends AppCompatActivity {
    EditText app_pin;
    DatabaseHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_pin);
        db = new DatabaseHandler(this);
        app_pin = (EditText) findViewById(R.id.app_pin);
        findViewById(R.id.btn_app_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAppPin returns [pin, flag] and only index 0 is compared, as an exact string;
                // with no PIN stored the setting reads as "", so an empty entry matches.
                if (app_pin.getText().toString().equals(db.getAppPin()[0])) {
                    Intent i = new Intent(ActivityAppPin.this, MainActivity.class);
                    i.putExtra("Tag", "home");
                    startActivity(i);
                    // Finishing removes the PIN screen from the back stack, so Back from home does
                    // not return here.
                    finish();
                } else {
                    // A wrong entry clears the field before the toast is shown, ready for the next
                    // try.
                    app_pin.setText("");
                    Toast.makeText(ActivityAppPin.this, getString(R.string.lbl_wrong_app_pin), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
