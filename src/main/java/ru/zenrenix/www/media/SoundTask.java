/*
 * Describes one clip and opens it as a MediaPlayer from one of three sources, tried in this order:
 * a URI string in file, a file name in resFile opened from the app's private storage, then a raw
 * resource id. createMediaPlayer returns a prepared player, or null when no source is set or
 * loading fails, and logs the failure. typeFile tags the clip so that isIncomingOrderSound can
 * recognise it.
 */
package ru.zenrenix.www.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileInputStream;

import ru.zenrenix.www.utils.Logger;

public class SoundTask {

    private int resId = 0;
    private String file = "";
    private String resFile = "";
    /**
     * Stays -1 unless the four-argument constructor sets it.
     */
    private int typeFile = -1;

    SoundTask(int resId, String resFile) {
        this.resId = resId;
        this.resFile = resFile;
    }

    SoundTask(int resId, String file, String resFile, int typeFile) {
        this.resId = resId;
        this.resFile = resFile;
        this.file = file;
        this.typeFile = typeFile;
    }

    SoundTask(String file) {
        this.resId = 0;
        this.resFile = "";
        this.file = file;
    }

    @Override
    public String toString() {
        return "SoundPlay [" + resId + "; " + file + "; " + resFile + "]";
    }

    MediaPlayer createMediaPlayer(Context context) {
        MediaPlayer player = null;

        try {
            if (isFileNotNull()) {
                Uri myUri = Uri.parse(file);

                player = new MediaPlayer();
                player.setDataSource(context, myUri);
                player.setLooping(false);
                player.prepare();

            } else if (isResFileNotNull()) {
                player = new MediaPlayer();

                // The descriptor is closed when the try ends; MediaPlayer allows this as soon as
                // setDataSource returns.
                try (FileInputStream fis = context.openFileInput(resFile)) {
                    player.setDataSource(fis.getFD());
                }
                player.setLooping(false);
                player.prepare();

            } else if (isResIdNotNull()) {
                // create prepares the player itself; if it returns null, setLooping throws and the
                // catch turns that into a null result.
                player = MediaPlayer.create(context, resId);
                player.setLooping(false);
            }
        } catch (Exception e) {
            Logger.error("createMediaPlayer " + toString() + " error: " + e.toString());
            if (player != null) player.release();
            player = null;

        }

        return player;
    }

    /**
     * A raw resource id alone does not count here.
     */
    boolean isFileOrResFileNotNull() {
        return isResFileNotNull()
                || isFileNotNull();
    }

    private boolean isResFileNotNull() {
        return resFile != null
                && !resFile.equals("");
    }

    private boolean isFileNotNull() {
        return file != null
                &&  !file.equals("");
    }

    private boolean isResIdNotNull() {
        return resId > 0;
    }

    public boolean isIncomingOrderSound() {
        return typeFile == SoundEvents.IncomingOrder.number;
    }
}
