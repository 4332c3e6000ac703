package ru.zenrenix.www.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import printer.BluetoothPrinterStandIn;
import ru.zenrenix.www.Bill.Bill;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.ui.CommonAct;

/** A receipt printed on the Bluetooth printer chosen in the functional settings. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Test
    public void checkIsPrintedOnTheChosenPrinter() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothPrinterStandIn stand = new BluetoothPrinterStandIn();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("printerNameForType", "1").putString("printerAddress", BluetoothPrinterStandIn.ADDRESS).commit();
        // the app is new in each test, its printer manager too (it takes the printer chosen then)
        Field instance = PrinterManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CommonAct activity = Robolectric.buildActivity(CommonAct.class).setup().get();
        OrderListItem order = new OrderListItem(new JSONObject("{\"id\": 1001, \"route\": [{\"address\": \"Ленинградский вокзал\"}]}"));
        Bill bill = new Bill(new JSONObject("{\"order_id\": 1001, \"sum\": 450, \"cash_sum\": 400, \"bonus_sum\": 50}"));
        AtomicInteger result = new AtomicInteger(-1);
        PrinterManager.setAfterPrintListener(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result.set(msg.what);
            }
        });

        assertTrue(PrinterManager.isUsePrinter());
        PrinterManager.printBill(activity, new Check(order, bill, PrinterManager.isFiscal()));
        waitUntil(() -> result.get() >= 0);
        assertEquals(1, result.get());
        String printed = stand.printed();
        assertTrue(printed, printed.startsWith("ЧЕК\nЗаказ №1001\n"));
        assertTrue(printed, printed.contains("Ленинградский вокзал\nНаличные: 400\nБонусы: 50\nИТОГ: 450\n"));
    }
}
