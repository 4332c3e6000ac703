/*
 * Backs a list of Bluetooth devices, seeded from a given set and extended by `add` as discovery
 * finds more. While discovery runs, one extra row past the last device shows a "scanning" message.
 * `discoveryFinish` drops that row and refreshes the list. Each row shows the device name with its
 * MAC address beneath, or only the address when the name is empty.
 */
package ru.zenrenix.www.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import ru.zenrenix.www.R;

class BluetoothDeviceAdapter extends BaseAdapter {

    private ArrayList<BluetoothDevice> devices;
    private Activity activity;
    private boolean isDiscovery;

    BluetoothDeviceAdapter(Activity activity, Set<BluetoothDevice> devices) {
        this.devices = new ArrayList<>(devices);
        this.activity = activity;
        this.isDiscovery = true;
    }

    @Override
    public int getCount() {
        int count = devices != null ? devices.size() : 0;
        // The scanning row sits at index `count`. For example, with 2 devices `getCount` returns
        // 3, and position 2 is out of range for `getItem`, so it yields null.
        return isDiscovery ? count + 1 : count;
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return position >= 0 && position < devices.size() ? devices.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.simple_list_row, null);

        TextView tvName = convertView.findViewById(R.id.tv_text);
        TextView tvAddress = convertView.findViewById(R.id.tv_info);

        // A null item means the trailing scanning row, and `getView` branches on that.
        BluetoothDevice item = getItem(position);
        if (item != null) {
            String macAddress = activity.getString(R.string.mac_address) + item.getAddress();

            //имя устройства
            tvName.setText(TextUtils.isEmpty(item.getName()) ? macAddress : item.getName());

            //мак адрес, если есть имя устройства
            tvAddress.setText(macAddress);
            // When the name is empty, the name line already shows the MAC address, so the second
            // line is hidden.
            tvAddress.setVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
        } else if (isDiscovery) {
            //сообщение "сканирование"
            tvName.setText(activity.getString(R.string.scanning));
            // The scanning row hides the address line, because a recycled view may still show it
            // from a device row.
            tvAddress.setVisibility(View.GONE);
        }

        //время не нужно выводить
        convertView.findViewById(R.id.tv_time).setVisibility(View.GONE);

        return convertView;
    }

    void add(BluetoothDevice item) {
        // A device already in the list is not added again when discovery reports it more than
        // once.
        if (!devices.contains(item))
            devices.add(item);

        notifyDataSetChanged();
    }

    void discoveryFinish() {
        isDiscovery = false;
        notifyDataSetChanged();
    }
}
