/*
 * Picks a Bluetooth printer and remembers its name and MAC address under "deviceName" and
 * "btmacAddress" in the "POS_PREF" shared preferences. On open, if neither value is saved, it asks
 * for Bluetooth to be enabled or starts DeviceListActivity; otherwise it just shows the saved
 * pair. The action-bar Reset button runs the same choice whatever is saved. The enable request and
 * the device picker share REQUEST_CONNECT_DEVICE, so both results reach onActivityResult, which
 * either confirms and saves through printAlert or reopens the picker.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duict.R;

public class BluetoothPairedPref extends AppCompatActivity {
    TextView tvContent, tvDescription;
    SharedPreferences sharedPreferences;
    BluetoothAdapter mBluetoothAdapter;
    String deviceName = "", btmacAddress = "";
    /**
     * One request code serves the enable prompt and the picker, so onActivityResult tells them
     * apart only by whether an Intent came back.
     */
    private int REQUEST_CONNECT_DEVICE = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_paired_pref);

        /*ACTION BAR STARTED*/
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));

        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated with a null parent; it becomes the action bar's custom view below.
        View mCustomView = mInflater.inflate(R.layout.row_action_bar_notification, null);
        TextView resetBtn = (TextView) mCustomView.findViewById(R.id.clear);
        resetBtn.setText("Reset");
        TextView title = (TextView) mCustomView
                .findViewById(R.id.txt_heading);
        title.setText("Bluetooth Setting");
        getSupportActionBar().setCustomView(mCustomView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The click handler reads mBluetoothAdapter when clicked, by which time onCreate has
        // assigned it further down.
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDefaultAdapter returns null on devices without Bluetooth, so this branch
                // covers hardware that is missing.
                if (mBluetoothAdapter == null) {
                    Toast.makeText(getApplicationContext(), "Please Enable Bluetooth", Toast.LENGTH_SHORT).show();
                } else if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // When the user accepts, the result comes back as RESULT_OK; if no Intent
                    // comes with it, onActivityResult opens the picker.
                    startActivityForResult(enableIntent, REQUEST_CONNECT_DEVICE);
                } else {
                    Intent serverIntent = new Intent(BluetoothPairedPref.this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                }
            }
        });
        /*ACTION BAR ENDED*/


        tvContent = (TextView) findViewById(R.id.tvContent);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        sharedPreferences = getSharedPreferences("POS_PREF", MODE_PRIVATE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        deviceName = sharedPreferences.getString("deviceName", "");
        btmacAddress = sharedPreferences.getString("btmacAddress", "");
        // The picker flow starts only when both values are empty; if either one is saved, the
        // screen just shows what is stored.
        if (deviceName.equals("") && btmacAddress.equals("")) {
            if (mBluetoothAdapter == null) {
                Toast.makeText(getApplicationContext(), "Please Enable Bluetooth", Toast.LENGTH_SHORT).show();
            } else if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_CONNECT_DEVICE);
            } else {
                Intent serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }

        } else {
            tvContent.setText(deviceName);
            tvDescription.setText(btmacAddress);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or another request code changes nothing.
        if (requestCode == REQUEST_CONNECT_DEVICE && resultCode == RESULT_OK) {
            if (data != null) {
                // The picker result must carry "deviceInfo" and EXTRA_DEVICE_ADDRESS; both go to
                // the save dialog.
                printAlert(data.getStringExtra("deviceInfo"), data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
            } else {
                Intent serverIntent = new Intent(BluetoothPairedPref.this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }
        }


    }

    public void printAlert(final String deviceName, final String btmacAddress) {
        AlertDialog.Builder altBx = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through Save or No.
        altBx.setCancelable(false);
        altBx.setTitle("Bluetooth Print Setting");
        altBx.setMessage("Are you sure save device in future for print ?");
        altBx.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sharedPreferences = getSharedPreferences("POS_PREF", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("deviceName", deviceName);
                editor.putString("btmacAddress", btmacAddress);
                // apply() writes in the background, and the labels are updated at once so the
                // screen matches the new choice.
                editor.apply();
                tvContent.setText(deviceName);
                tvDescription.setText(btmacAddress);
            }
        });
        altBx.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Declining keeps the earlier saved device, if any, and the labels as they were.
                dialog.cancel();
            }
        });

        AlertDialog alBx = altBx.create();
        alBx.show();
    }

    /**
     * Handles the home button in the action bar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
