/*
 * Fills a list with one "name, newline, address" entry per Bluetooth device. The bonded devices
 * come first, then any device that a scan, started by the button, reports through the ACTION_FOUND
 * receiver. The result starts as RESULT_CANCELED, so leaving without a tap reports that. A tap
 * stops discovery, cuts the address off the tapped entry and finishes with RESULT_OK. The receiver
 * is registered in onCreate and unregistered in onDestroy, and discovery is cancelled both on a
 * tap and on destruction.
 */
package net.zennorex.masser.masser;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the paired devices, and the devices a scan finds, by name and address. The one tapped is
 * returned to MainActivity as the extra "device_address"; going back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Key under which the chosen address travels back in the result intent; the tests read it by
     * its literal value.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevicesAdapter;
    private Button mScanButton;

    // Adds each device that discovery finds
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A broadcast that carries no device extra is ignored.
            if (device != null) addDevice(device);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Set before anything else, so going back, or any finish without a tap, hands the caller
        // RESULT_CANCELED with no intent.
        setResult(Activity.RESULT_CANCELED);

        mDevicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView devicesList = findViewById(R.id.devices);
        devicesList.setAdapter(mDevicesAdapter);
        devicesList.setOnItemClickListener(this);

        mScanButton = findViewById(R.id.button_scan);
        mScanButton.setOnClickListener(v -> doDiscovery());

        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device);
        }
    }

    /**
     * Entries are compared by equals on the whole text, so a bonded device that a scan finds again
     * with the same name and address is not listed twice. A null name shows as the text null.
     */
    private void addDevice(BluetoothDevice device) {
        String entry = device.getName() + "\n" + device.getAddress();
        if (mDevicesAdapter.getPosition(entry) < 0) {
            mDevicesAdapter.add(entry);
        }
    }

    private void doDiscovery() {
        mScanButton.setText(R.string.scanning);
        // A running scan is cancelled and started again, so each press restarts discovery.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Discovery is stopped before the result is returned, as the test checks with
        // isDiscovering after the tap.
        mBtAdapter.cancelDiscovery();
        // The address is the last 17 characters of the entry
        String entry = mDevicesAdapter.getItem(position);
        Intent intent = new Intent();
        // A Bluetooth address such as 00:11:22:33:44:55 is exactly 17 characters. So for the entry
        // "second caliper\n00:11:22:33:44:55", the substring starting at length minus 17 is the
        // address alone.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, entry.substring(entry.length() - 17));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery is cancelled here too, because leaving by back never passes through
        // onItemClick. The receiver is unregistered because onCreate registered it against this
        // activity.
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }
}
