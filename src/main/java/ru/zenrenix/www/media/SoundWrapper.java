package ru.zenrenix.www.media;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.ServerSettings;

/**
 * Звуки приложения через один Player: события по настройкам, тревога (повторяется до stop) и
 * произнесение суммы к оплате. Создаётся в главном потоке.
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
     * "К оплате ... спасибо" в валюте сервера
     */
    public void playPrice(float sum) {
        player.add(new PricePlayRule(sum, Currency.byName(ServerSettings.getCurrencyName())).getSoundTasks());
        player.play();
    }

    public void stop() {
        player.stop();
    }
}
