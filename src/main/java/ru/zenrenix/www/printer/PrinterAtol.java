package ru.zenrenix.www.printer;

import android.app.Activity;

import java.io.IOException;

import ru.zenrenix.www.R;

/**
 * Фискальный регистратор АТОЛ на Bluetooth; чек без суммы он не пробивает
 */
public class PrinterAtol extends PrinterBluetooth {

    /**
     * Ошибка, которую сообщает драйвер (текст для водителя)
     */
    public static class DriverException extends IOException {
        DriverException(String message) {
            super(message);
        }
    }

    PrinterAtol() {
        super(PrinterEnum.Atol);
    }

    @Override
    public boolean printCheck(Activity activity, Check check) throws IOException {
        if (check.getSum() <= 0)
            throw new DriverException(activity.getString(R.string.error_atol_zero_check));
        return super.printCheck(activity, check);
    }
}
