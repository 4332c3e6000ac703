/*
 * Tests PricePlayRule, which turns a sum and a currency into a list of SoundTask clips, and
 * Player, which queues the clips and plays them on the main looper. Clips are compared by their
 * string form against tasks built from raw ids.
 */
package ru.zenrenix.www.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.R;

/**
 * The spoken price: the clips for a sum, Russian (feminine thousands and grivnas) and English; the
 * player that plays them one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class PricePlayRuleTest {

    private static List<String> clips(double price, Currency currency) {
        List<String> res = new ArrayList<>();
        for (SoundTask task : new PricePlayRule(price, currency).getSoundTasks())
            res.add(task.toString());
        return res;
    }

    /**
     * Builds the expected clips from raw ids alone; the lists are compared as strings, not through
     * SoundTask equality.
     */
    private static List<String> expected(int... raws) {
        List<String> res = new ArrayList<>();
        for (int raw : raws)
            res.add(new SoundTask(raw, "").toString());
        return res;
    }

    @Test
    public void sumsAreSpokenInTheirLanguage() {
        // 1251.5 roubles: feminine one and thousand, then 200, 50 and 1, roubles in the form for
        // one, then 50 kopecks in the form for five.
        assertEquals(expected(R.raw.topay, R.raw.n1_fem, R.raw.th1, R.raw.n200, R.raw.n50, R.raw.n1, R.raw.rub1,
                R.raw.n50, R.raw.kop5, R.raw.thank), clips(1251.5, Currency.rub));
        // 3000000 roubles: three, millions in the form for two to four, roubles in the form for
        // five.
        assertEquals(expected(R.raw.topay, R.raw.n3, R.raw.mln2, R.raw.rub5, R.raw.thank), clips(3000000, Currency.rub));
        // 12002 grivnas: 12, thousands in the form for five, feminine two, grivnas in the form for
        // two.
        assertEquals(expected(R.raw.topay, R.raw.n12, R.raw.th5, R.raw.n2_fem, R.raw.grn2, R.raw.thank), clips(12002, Currency.grivna));
        // 21.05 dollars in English: 20 and 1, dollars, then 5 cents.
        assertEquals(expected(R.raw.en_topay, R.raw.en_n20, R.raw.en_n1, R.raw.en_dollars, R.raw.en_n5, R.raw.en_cents,
                R.raw.en_thank), clips(21.05, Currency.usd));
        assertEquals(Currency.grivna, Currency.byName("грн."));
        assertEquals(Currency.rub, Currency.byName("₽"));
    }

    @Test
    public void stopEndsTheQueueAndAnAlarmThatCannotBeOpenedEnds() {
        List<DataSource> played = new ArrayList<>();
        // Records each source the player opens and gives it 500 ms, so played counts the clips
        // that were started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Player player = new Player(RuntimeEnvironment.getApplication());
        player.add(new PricePlayRule(5, Currency.rub).getSoundTasks());
        player.play();
        main.idle(); // "to pay" starts
        main.idleFor(Duration.ofMillis(499));
        // The first clip's completion is the one task due one millisecond after the 499 ms.
        main.runOneTask(); // and ends
        player.stop();
        main.idle();
        // Stopping right after the first clip ended keeps the rest of the queue from being opened,
        // so only one source was played.
        assertEquals(1, played.size());

        player.playAlarm(new SoundTask(0, "alarm.mp3")); // no such file
        main.runOneTask();
        main.runOneTask();
        // Two tasks run the failed alarm to its end and nothing is left queued.
        assertTrue(main.isIdle());
    }
}
