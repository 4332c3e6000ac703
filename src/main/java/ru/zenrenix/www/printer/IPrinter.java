package ru.zenrenix.www.printer;

import android.app.Activity;

import java.io.IOException;

import ru.zenrenix.www.interfaces.UpdateListener;

/**
 * Принтер чеков
 */
public interface IPrinter {
    PrinterEnum getEnum();

    /**
     * Устройство выбрано и Bluetooth включён
     */
    boolean isConnected(Activity activity);

    /**
     * Текст кнопки "ещё" (строка)
     */
    int getMoreText();

    /**
     * Выбор устройства; listener (может быть null) — после выбора
     */
    void clickMore(Activity activity, UpdateListener listener) throws IOException;

    void cancelPrinterDialog() throws IOException;

    boolean printCheck(Activity activity, Check check) throws IOException;

    void close() throws IOException;
}
