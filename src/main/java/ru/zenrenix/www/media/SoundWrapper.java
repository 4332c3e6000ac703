package ru.zenrenix.www.media;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.ServerSettings;

/**
 * App sounds through one Player: events per the settings, alarm (repeats until stop) and
 * speaking the sum to pay. Created on the main thread.
 */
public class SoundWrapper {
    private static SoundWrapper instance;
    private final Player player = new Player(Core.getApplication());

    public static synchronized SoundWrapper getInstance() {
        if (instance == null)
            instance = new SoundWrapper();
        return instance;
    }

    public void playEvent(SoundEvents event) {
        SoundTask task = event.getSoundTask();
        if (task == null)
            return;
        if (event == SoundEvents.Alarm) {
            player.playAlarm(task);
        } else {
            player.add(task);
            player.play();
        }
    }

    /**
     * "To pay ... thank you" in the server's currency
     */
    public void playPrice(float sum) {
        player.add(new PricePlayRule(sum, Currency.byName(ServerSettings.getCurrencyName())).getSoundTasks());
        player.play();
    }

    public void stop() {
        player.stop();
    }
}
