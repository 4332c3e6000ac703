package ru.zenrenix.www.misc;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Card number while typing: digits only, at most 16, in groups of 4 ("1234 5678 9012 3456").
 * Text already formatted is not changed, so several such watchers on one field do not get in each
 * other's way.
 */
public class CardNumberInputWatcher implements TextWatcher {
    private boolean formatting = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting)
            return;
        String text = format(s.toString().replaceAll("\\D", ""));
        if (!text.equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), text);
            formatting = false;
        }
    }

    protected String format(String digits) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(digits.length(), 16); i++) {
            if (i > 0 && i % 4 == 0)
                text.append(' ');
            text.append(digits.charAt(i));
        }
        return text.toString();
    }
}
