/*
 * Prints receipts over a Bluetooth serial (RFCOMM) link to the device whose address is saved in
 * Preferences. clickMore shows a device picker and stores the chosen address. printCheck opens a
 * socket on first use, keeps it for later receipts and writes the text encoded as CP866. close
 * drops the socket, so the next print reconnects.
 */
package ru.zenrenix.www.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.bluetooth.BluetoothDeviceDialog;
import ru.zenrenix.www.interfaces.UpdateListener;

/**
 * Принтер чеков на Bluetooth (последовательный порт): чек печатается текстом в кодировке CP866
 */
public class PrinterBluetooth implements IPrinter {
    /** Последовательный порт (SPP) */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final PrinterEnum printerEnum;
    /**
     * printCheck and close share this socket, and both lock on this instance.
     */
    private BluetoothSocket socket = null;
    private BluetoothDeviceDialog dialog = null;

    PrinterBluetooth(PrinterEnum printerEnum) {
        this.printerEnum = printerEnum;
    }

    @Override
    public PrinterEnum getEnum() {
        return printerEnum;
    }

    @Override
    public boolean isConnected(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() && !Preferences.getPrinterAddress().isEmpty();
    }

    @Override
    public int getMoreText() {
        return R.string.s_print_search;
    }

    @Override
    public void clickMore(Activity activity, UpdateListener listener) {
        dialog = BluetoothDeviceDialog.show(activity, device -> {
            // The old socket is closed before the new address is stored, so the next receipt
            // connects to the newly chosen device instead of the old link.
            close();
            Preferences.setPrinterAddress(device.getAddress());
            if (listener != null)
                listener.update();
        });
    }

    @Override
    public void cancelPrinterDialog() {
        if (dialog != null)
            dialog.cancel();
    }

    @Override
    public boolean printCheck(Activity activity, Check check) throws IOException {
        // The text is built before taking the lock, so only the socket work is serialized.
        String text = check.getText(activity);
        synchronized (this) {
            // A socket that exists but is no longer connected is replaced by a fresh one.
            if (socket == null || !socket.isConnected()) {
                socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Preferences.getPrinterAddress())
                        .createRfcommSocketToServiceRecord(SERIAL_PORT);
                socket.connect();
            }
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes("CP866"));
            out.flush();
        }
        return true;
    }

    @Override
    public synchronized void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // уже закрыт
        }
        socket = null;
    }
}
