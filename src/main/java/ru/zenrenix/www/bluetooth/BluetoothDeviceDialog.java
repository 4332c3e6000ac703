/*
 * Opens a dialog that lists bonded devices, starts discovery and adds each device the broadcast
 * reports; a tap passes the chosen device to the listener. The receiver and discovery live as long
 * as the dialog: they begin in the constructor and end in the dismiss listener.
 */
package ru.zenrenix.www.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ru.zenrenix.www.R;

/**
 * Bluetooth device choice: paired ones and ones found by discovery while it is open
 */
public class BluetoothDeviceDialog {

    public interface OnDeviceSelected {
        void onSelected(BluetoothDevice device);
    }

    private final AlertDialog dialog;

    private BluetoothDeviceDialog(Activity activity, OnDeviceSelected listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDeviceAdapter devices = new BluetoothDeviceAdapter(activity, adapter.getBondedDevices());
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only two actions are registered, so any other broadcast here means discovery has
                // finished.
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
                    devices.add(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                else
                    devices.discoveryFinish();
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(receiver, filter);
        adapter.startDiscovery();
        dialog = new AlertDialog.Builder(activity).setTitle(R.string.s_print_search)
                .setAdapter(devices, (d, which) -> {
                    // A null item is not passed to the listener.
                    if (devices.getItem(which) != null)
                        listener.onSelected(devices.getItem(which));
                })
                .setOnDismissListener(d -> {
                    // Every way the dialog closes, cancel included, ends here, so discovery stops
                    // and the receiver is unregistered.
                    adapter.cancelDiscovery();
                    activity.unregisterReceiver(receiver);
                })
                .show();
    }

    /**
     * Constructing the object shows the dialog; keep the result to close it with cancel.
     */
    public static BluetoothDeviceDialog show(Activity activity, OnDeviceSelected listener) {
        return new BluetoothDeviceDialog(activity, listener);
    }

    public void cancel() {
        dialog.dismiss();
    }
}
