package ru.zenrenix.www.media;

import ru.zenrenix.www.R;

/**
 * Currency of the sum to pay and the rules for speaking it: language and words (currency, fractional
 * part, thousands, millions) in the right form for the number. Russian forms: 1, 2-4, 5-20; English: 1, more than one.
 */
public enum Currency {
    rub(false, new int[]{R.raw.rub1, R.raw.rub2, R.raw.rub5}, new int[]{R.raw.kop1, R.raw.kop2, R.raw.kop5}, "руб", "₽", "rub"),
    grivna(false, new int[]{R.raw.grn1, R.raw.grn2, R.raw.grn5}, new int[]{R.raw.kop1, R.raw.kop2, R.raw.kop5}, "грн", "₴", "uah"),
    usd(true, new int[]{R.raw.en_dollar, R.raw.en_dollars}, new int[]{R.raw.en_cent, R.raw.en_cents}, "$", "usd");

    private final boolean en;
    private final int[] whole;
    private final int[] fraction;
    private final String[] names;

    Currency(boolean en, int[] whole, int[] fraction, String... names) {
        this.en = en;
        this.whole = whole;
        this.fraction = fraction;
        this.names = names;
    }

    /**
     * Currency by its name from the server; an unknown name: roubles
     */
    public static Currency byName(String name) {
        for (Currency c : values())
            for (String n : c.names)
                if (name.toLowerCase().contains(n))
                    return c;
        return rub;
    }

    public boolean isEn() {
        return en;
    }

    public int getWholeRaw(int n) {
        return form(n, whole);
    }

    public int getFractionRaw(int n) {
        return form(n, fraction);
    }

    public int getN1000Raw(int n) {
        return en ? R.raw.en_thousand : form(n, new int[]{R.raw.th1, R.raw.th2, R.raw.th5});
    }

    public int getN1000000Raw(int n) {
        return en ? 0 : form(n, new int[]{R.raw.mln1, R.raw.mln2, R.raw.mln5});
    }

    private int form(int n, int[] forms) {
        if (en)
            return forms[n == 1 ? 0 : 1];
        if (n % 100 >= 11 && n % 100 <= 14)
            return forms[2];
        if (n % 10 == 1)
            return forms[0];
        return n % 10 >= 2 && n % 10 <= 4 ? forms[1] : forms[2];
    }
}
