/*
 * Shows the Bluetooth devices already bonded to this phone in a list and hands the one the user
 * picks back to the calling activity. onCreate fills the list with one "name\naddress" entry per
 * bonded device, or with a single "none paired" message, and presets a cancelled result. The click
 * listener cuts the last 17 characters off the tapped row. It finishes with RESULT_OK and the
 * DEVICE_ADDRESS extra only when that text looks like a MAC address; otherwise it finishes with
 * RESULT_CANCELED.
 */
package com.meltetor.hott.viewer2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import me.drakeet.support.toast.ToastCompat;

public class BluetoothDeviceList extends Activity {
    final static private String CLASS = "BluetoothDeviceList";
    // Return Intent extra
    public static final String DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter btAdapter;
    private ArrayAdapter<String> pairedDevicesArrayAdapter;

    // The on-click listener for all devices in the ListViews
    private final OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> av, final View v, final int position, final long rowId) {
            if (HottDataViewer.DEBUG) Log.d(CLASS, "onItemClick");
            // Stops any discovery still running before the chosen device is handed back.
            btAdapter.cancelDiscovery();

            // the last 17 characters of the entry hold the MAC address
            String info = ((TextView) v).getText().toString();
            // A MAC address such as 00:11:22:33:44:55 is exactly 17 characters, and each entry
            // ends with it because onCreate puts the address after the name.
            String address = info.substring(info.length() - 17);

            Intent intent = new Intent();
            // A real address splits into six parts. The tail of the "none paired" message normally
            // has fewer colons, so tapping it takes the cancelled branch.
            if (address.split(":").length > 3) {
                if (HottDataViewer.DEBUG && HottDataViewer.context != null &&  !HottDataViewer.context.isFinishing())
                    ToastCompat.makeText(HottDataViewer.context, address, Toast.LENGTH_SHORT).show();
                intent.putExtra(DEVICE_ADDRESS, address);
                setResult(Activity.RESULT_OK, intent);
            } else
                setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (HottDataViewer.DEBUG) Log.d(CLASS, "+ ON CREATE +");
        super.onCreate(savedInstanceState);

        // The orientation comes from the app's preferences, so this screen turns the same way as
        // the rest of the viewer.
        setRequestedOrientation(Preferences.getScreenOrientation(this));
        // A window feature must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.bluetooth_device_list);
        // This is the default result, so leaving with the back key reports cancelled with no
        // address.
        setResult(Activity.RESULT_CANCELED);

        pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name_entry);
        ListView pairedListView = (ListView) findViewById(R.id.bt_paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        // Get the local Bluetooth adapter
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
            findViewById(R.id.bt_title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                // The address must stay last in the row text, because the click listener reads it
                // from the final 17 characters.
                pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            String NONE_PAIRED = getResources().getText(R.string.bt_msg_none_paired_devices).toString();
            pairedDevicesArrayAdapter.add(NONE_PAIRED);
        }
    }

    @Override
    protected void onDestroy() {
        if (HottDataViewer.DEBUG) Log.d(CLASS, "- ON DESTROY -");
        super.onDestroy();
    }
}
