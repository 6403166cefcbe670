/*
 * Lists paired Bluetooth devices so the user can pick a printer, and returns the pick to the
 * caller as the activity result. The device objects and the shown labels are added together in one
 * loop, so a list position indexes both.
 */
package info.brasanor.slidingmenu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duict.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices; a tap returns the device's address under
 * EXTRA_DEVICE_ADDRESS and its name under "deviceInfo" with RESULT_OK.
 */
public class DeviceListActivity extends AppCompatActivity {
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle("Select Printer");
        // The result stays cancelled until a device is tapped, so leaving with Back or with no
        // devices listed reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        ListView pairedList = (ListView) findViewById(R.id.paired_devices);
        TextView noDevices = (TextView) findViewById(R.id.no_paired_devices);
        ArrayAdapter<String> names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter, or Bluetooth switched off, nothing is listed and the empty
        // notice is shown.
        if (adapter != null && adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                // Each label shows the device name over its address on two lines.
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }
        pairedList.setAdapter(names);
        noDevices.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        pairedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into devices because both lists were filled in the
                // same order.
                BluetoothDevice device = devices.get(position);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
                intent.putExtra("deviceInfo", device.getName());
                // The address is returned under EXTRA_DEVICE_ADDRESS and the name under
                // "deviceInfo".
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
