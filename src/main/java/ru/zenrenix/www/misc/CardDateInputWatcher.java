package ru.zenrenix.www.misc;

/**
 * Срок действия карты при вводе: "ММ/ГГ", косая черта — после двух цифр месяца
 */
public class CardDateInputWatcher extends CardNumberInputWatcher {
    @Override
    protected String format(String digits) {
        if (digits.length() > 4)
            digits = digits.substring(0, 4);
        return digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
    }
}
