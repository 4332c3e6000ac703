/*
 * Lists the receipt printer kinds, each with a stored numeric value, a display name and a fiscal
 * flag. It maps a stored value back to a kind and builds the matching IPrinter. getEntries and
 * getEntryValues give parallel arrays for a settings choice.
 */
package ru.zenrenix.www.printer;

import android.content.Context;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

/**
 * Принтеры чеков для настройки "printerNameForType" (значение — value)
 */
public enum PrinterEnum {
    None(0, R.string.printer_none, false),
    Bluetooth(1, R.string.printer_bluetooth, false),
    FMP_350(2, R.string.printer_fmp_350, true),
    Atol(3, R.string.printer_atol, true);

    private final int value;
    private final int nameId;
    private final boolean fiscal;

    PrinterEnum(int value, int nameId, boolean fiscal) {
        this.value = value;
        this.nameId = nameId;
        this.fiscal = fiscal;
    }

    public static PrinterEnum parseOf(int value) {
        for (PrinterEnum p : values())
            if (p.value == value)
                return p;
        // Any unknown value, such as 7, falls back to None.
        return None;
    }

    /**
     * Драйвер принтера; null — принтера нет
     */
    public IPrinter getIPrinter() {
        switch (this) {
            case None: return null;
            case Atol: return new PrinterAtol();
            // Bluetooth and FMP_350 both get the plain Bluetooth driver, told only which kind they
            // are.
            default: return new PrinterBluetooth(this);
        }
    }

    public boolean isFiscal() {
        return fiscal;
    }

    public String getName(Context context) {
        return context.getString(nameId);
    }

    /**
     * Название и адрес выбранного устройства
     */
    public String getPrinterSummary(Context context) {
        String address = Preferences.getPrinterAddress();
        // The address is appended only when a printer is chosen and an address is saved, giving
        // "name (address)".
        return this == None || address.isEmpty() ? getName(context) : getName(context) + " (" + address + ")";
    }

    public static CharSequence[] getEntries(Context context) {
        CharSequence[] res = new CharSequence[values().length];
        for (PrinterEnum p : values())
            res[p.ordinal()] = p.getName(context);
        return res;
    }

    public static CharSequence[] getEntryValues() {
        CharSequence[] res = new CharSequence[values().length];
        for (PrinterEnum p : values())
            res[p.ordinal()] = String.valueOf(p.value);
        return res;
    }
}
