/*
 * A stand-in for a Bluetooth receipt printer (a device, not rebuilt): under Robolectric's
 * Bluetooth, a paired device "BT Printer" at ADDRESS whose serial port records what the app
 * prints on it. The phone enforces Android 12's Bluetooth permissions.
 */
package printer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinterStandIn {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Pairs the printer with the phone and switches Bluetooth on. */
    public BluetoothPrinterStandIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android 12 and later give an app that targets below 31 and declares BLUETOOTH the
        // nearby devices permissions that split from it; Robolectric splits none
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.applicationInfo.targetSdkVersion < Build.VERSION_CODES.S
                && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.BLUETOOTH))
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("BT Printer");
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
        shadowOf(device).setShouldThrowSecurityExceptions(true);
    }

    /** What was printed so far, decoded as the printer does (CP866). */
    public String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), Charset.forName("CP866"));
        }
    }
}
