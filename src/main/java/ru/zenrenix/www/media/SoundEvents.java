/*
 * Maps each sound event to its sound setting and a built-in sound, and turns them into a SoundTask
 * for the player, or null when the event is silent.
 */
package ru.zenrenix.www.media;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

/**
 * Events with a sound. The sound settings choose the sound: "-" off, "" the default sound (alarm
 * and GPS have none), otherwise the file's address.
 */
public enum SoundEvents {
    None(0, 0),
    IncomingOrder(1, R.raw.snd_order),
    FreeOrder(2, R.raw.snd_free_order),
    Refuse(3, R.raw.snd_refuse),
    Message(4, R.raw.snd_message),
    InternalMessage(5, R.raw.snd_message),
    LoseLocation(6, 0),
    NewLocation(7, 0),
    Disconnect(8, R.raw.snd_disconnect),
    Alarm(9, 0);

    /**
     * The number is passed into every SoundTask the event makes.
     */
    public final int number;
    private final int defaultRaw;

    SoundEvents(int number, int defaultRaw) {
        this.number = number;
        this.defaultRaw = defaultRaw;
    }

    private String getSound() {
        switch (this) {
            case IncomingOrder: return Preferences.getOrderSound();
            case FreeOrder: return Preferences.getFreeOrderSound();
            case Refuse: return Preferences.getRefuseSound();
            case Message: return Preferences.getMessageSound();
            case InternalMessage: return Preferences.getIntMessageSound();
            case LoseLocation: return Preferences.getLoseLocationSound();
            case NewLocation: return Preferences.getNewLocationSound();
            case Disconnect: return Preferences.getDisconnectSound();
            case Alarm: return Preferences.getAlertSound();
            // None has no setting, so it is always silent.
            default: return "-";
        }
    }

    /**
     * The event's sound per the settings; null: silent
     */
    SoundTask getSoundTask() {
        String sound = getSound();
        // Silent cases: a setting of "-", or an empty setting for an event whose built-in sound is
        // 0, such as LoseLocation.
        if (sound.equals("-") || (sound.isEmpty() && defaultRaw == 0))
            return null;
        // An empty setting plays the built-in resource; any other string is passed as the sound's
        // source, with resource 0.
        return sound.isEmpty() ? new SoundTask(defaultRaw, "", "", number) : new SoundTask(0, sound, "", number);
    }
}
