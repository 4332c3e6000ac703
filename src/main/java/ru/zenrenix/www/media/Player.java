package ru.zenrenix.www.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Plays queued SoundTasks one at a time. While player is non-null, soundTasks.get(0) is the task
 * it plays, and each release removes that head, so the two must change together.
 */
public class Player {

    private Context context;
    private MediaPlayer player;
    private SoundTask alarmSoundTask;
    /**
     * Handler() binds to the Looper of the thread that builds the Player. Each message releases
     * the finished sound, drops its task and starts the new head.
     */
    private Handler playHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (player != null) {
                player.release();
                player = null;
                soundTasks.remove(0);
            }

            // In alarm mode every advance replaces the whole queue with the alarm task, so it
            // repeats until stop() clears the flag or its sound fails to load.
            if (alarm) {
                soundTasks.clear();
                soundTasks.add(alarmSoundTask);
            }

            if (soundTasks.isEmpty()) {
                return;
            }

            SoundTask sound = soundTasks.get(0);
            player = sound.createMediaPlayer(context);
            if (player != null) {
                startPlayerAndSetOnPlayerComplete();
            } else {
                // Drop the task that failed to load and post again, so one bad task does not stall
                // the queue; an alarm that fails to load ends alarm mode, else it is re-added.
                alarm = false;
                clearPlayerAndDeleteCurrentSound();
            }
        }
    };
    private MediaPlayer.OnCompletionListener onPlayerComplete = mediaPlayer -> {
        // Wait out whatever is left of the duration since start, e.g. start 10000, duration 3000,
        // now 12500 gives 500 ms; Handler treats a negative delay as zero.
        long delay = this.startPlayingTime + player.getDuration() - SystemClock.uptimeMillis();
        playHandler.sendEmptyMessageDelayed(0, delay);
    };
    private long startPlayingTime = 0;
    private boolean alarm = false;
    private ArrayList<SoundTask> soundTasks = new ArrayList();

    Player(Context context) {
        this.context = context;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void playAlarm(SoundTask alarmSoundTask) {
        // Only file or resFile tasks qualify; a resource-id-only alarm turns alarm mode off
        // instead.
        if (alarmSoundTask.isFileOrResFileNotNull()) {
            this.alarmSoundTask = alarmSoundTask;
            alarm = true;
            play();
        } else {
            alarm = false;
        }
    }

    public void play() {
        if ((player == null) || (!player.isPlaying())) {
            // Keeps a single advance pending; a second one would release the sound the first had
            // just started.
            playHandler.removeMessages(0);
            playHandler.sendEmptyMessage(0);
        }
    }

    public void stop() {
        alarm = false;

        // A pending advance is dropped; tasks still queued are kept, so the next play() starts
        // with the following one.
        playHandler.removeMessages(0);
        if (player != null) {
            player.release();
            player = null;
            soundTasks.remove(0);
        }
    }

    public void add(SoundTask sound) {
        soundTasks.add(sound);
    }

    public void add(ArrayList<SoundTask> sounds) {
        soundTasks.addAll(sounds);
    }

    private void startPlayerAndSetOnPlayerComplete() {
        player.start();
        player.setVolume(100, 100);
        startPlayingTime = SystemClock.uptimeMillis();
        player.setOnCompletionListener(onPlayerComplete);
    }

    private void clearPlayerAndDeleteCurrentSound() {
        player = null;
        soundTasks.remove(0);
        playHandler.sendEmptyMessage(0);
    }

    public boolean isIncomingOrderSound() {
        return soundTasks != null
                && soundTasks.size() > 0
                && soundTasks.get(0).isIncomingOrderSound();
    }


}
