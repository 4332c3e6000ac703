package ru.zenrenix.www.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.R;

/** The spoken price: the clips for a sum, Russian (feminine thousands and grivnas) and English. */
@RunWith(RobolectricTestRunner.class)
public class PricePlayRuleTest {

    private static List<String> clips(double price, Currency currency) {
        List<String> res = new ArrayList<>();
        for (SoundTask task : new PricePlayRule(price, currency).getSoundTasks())
            res.add(task.toString());
        return res;
    }

    private static List<String> expected(int... raws) {
        List<String> res = new ArrayList<>();
        for (int raw : raws)
            res.add(new SoundTask(raw, "").toString());
        return res;
    }

    @Test
    public void sumsAreSpokenInTheirLanguage() {
        assertEquals(expected(R.raw.topay, R.raw.n1_fem, R.raw.th1, R.raw.n200, R.raw.n50, R.raw.n1, R.raw.rub1,
                R.raw.n50, R.raw.kop5, R.raw.thank), clips(1251.5, Currency.rub));
        assertEquals(expected(R.raw.topay, R.raw.n3, R.raw.mln2, R.raw.rub5, R.raw.thank), clips(3000000, Currency.rub));
        assertEquals(expected(R.raw.topay, R.raw.n12, R.raw.th5, R.raw.n2_fem, R.raw.grn2, R.raw.thank), clips(12002, Currency.grivna));
        assertEquals(expected(R.raw.en_topay, R.raw.en_n20, R.raw.en_n1, R.raw.en_dollars, R.raw.en_n5, R.raw.en_cents,
                R.raw.en_thank), clips(21.05, Currency.usd));
        assertEquals(Currency.grivna, Currency.byName("грн."));
        assertEquals(Currency.rub, Currency.byName("₽"));
    }
}
