package ru.zenrenix.www.misc;

/**
 * Card expiry date while typing: "MM/YY", the slash after the two digits of the month
 */
public class CardDateInputWatcher extends CardNumberInputWatcher {
    @Override
    protected String format(String digits) {
        if (digits.length() > 4)
            digits = digits.substring(0, 4);
        return digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
    }
}
