/*
 * A stand-in for a Bluetooth receipt printer (a device, not rebuilt): under Robolectric's
 * Bluetooth, a paired device "BT Printer" at ADDRESS whose serial port records what the app
 * prints on it.
 */
package printer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinterStandIn {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Pairs the printer with the phone and switches Bluetooth on. */
    public BluetoothPrinterStandIn() throws IOException {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("BT Printer");
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        shadowOf(device.createRfcommSocketToServiceRecord(SERIAL_PORT)).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (printed) {
                    printed.write(b, off, len);
                }
            }

            @Override
            public void flush() {
            }
        });
    }

    /** What was printed so far, decoded as the printer does (CP866). */
    public String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), Charset.forName("CP866"));
        }
    }
}
