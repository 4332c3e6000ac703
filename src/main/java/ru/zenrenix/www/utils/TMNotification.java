/*
 * Builds and posts the app's notifications: a persistent foreground notification for a Service,
 * and push notifications with sound. Each instance wraps a NotificationCompat.Builder preset with
 * the app name, icon, auto-cancel and a launcher PendingIntent; the private setters adjust it, and
 * getNotification turns the canDelete and sound flags into the built Notification. showMain keeps
 * one static instance for the foreground notification, while showPush builds a new one per
 * message. Only the foreground path creates the notification channel, on Android 8 and later.
 */
package ru.zenrenix.www.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.zenrenix.www.R;

public class TMNotification {
    /**
     * With fixed ids, each push replaces the previous one, and the foreground notification is
     * always updated in place.
     */
    private static final int NOTIFY_ID_MAIN = 199;
    private static final int NOTIF_ID_PUSH = 384;
    private static final String CHANNEL_ID = "tmdriver_notify_channel";
    private boolean useSound;
    private Context context;
    private int id;
    private boolean canDelete;
    private NotificationCompat.Builder builder;

    /**
     * Defaults that showMain and showPush then override; the text starts empty.
     */
    private TMNotification(Context contextInternal, int id) {
        context = contextInternal;
        this.id = id;
        canDelete = true;
        builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        setData(context.getString(R.string.app_name), "");
        setIcon(R.drawable.icon);
        setAutoCancel(true);
        setPIntent(createPendingIntent(context));
    }

    private TMNotification setData(String title, String text) {
        builder.setContentTitle(title)
                .setContentText(text);
        return this;
    }

    private TMNotification setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
        return this;
    }

    private TMNotification setIcon(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    private TMNotification setPIntent(PendingIntent pIntent) {
        if (pIntent != null) {
            builder.setContentIntent(pIntent);
        }
        return this;
    }

    private void setAutoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
    }

    private TMNotification setSound() {
        useSound = true;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(soundUri);
        return this;
    }

    /**
     * canDelete drives both auto-cancel and FLAG_NO_CLEAR, so a notification that can't be deleted
     * survives both a tap and clear-all. Assigning DEFAULT_SOUND replaces every other default flag
     * with sound alone.
     */
    private Notification getNotification() {
        setAutoCancel(canDelete);

        Notification notification = builder.build();

        if (!canDelete) {
            notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        }

        if (useSound) {
            notification.defaults = Notification.DEFAULT_SOUND;
        }

        return notification;
    }

    private static NotificationManager getNotificationManager(Context context) { //find notify manager
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static TMNotification mainNotification = null;

    /**
     * A service's first call starts it in the foreground. Its later calls only change the icon and
     * re-post under the same id; a service started anew gets a notification of its own.
     */
    public static void showMain(Service context, int iconResId) {
        // The comparison is by reference, so a different Service instance takes the else branch.
        if (mainNotification != null && mainNotification.context == context) {
            NotificationManager notifyManager = getNotificationManager(mainNotification.context);
            mainNotification.setIcon(iconResId);
            notifyManager.notify(NOTIFY_ID_MAIN, mainNotification.getNotification());
        } else {
            mainNotification = new TMNotification(context, NOTIFY_ID_MAIN);
            mainNotification.setIcon(iconResId)
                    .setCanDelete(false)
                    .show(context);
        }
    }

    /**
     * Shares CHANNEL_ID with the foreground notification; only show(Service), reached through
     * showMain, creates that channel.
     */
    public static void showPush(Context context, String title, String text, PendingIntent pIntent) {
        TMNotification pushNotification = new TMNotification(context, NOTIF_ID_PUSH);
        pushNotification.setData(title, text)
                .setPIntent(pIntent)
                .setSound()
                .setCanDelete(true).show();
    }

    /**
     * Cancelling first makes the notify post a new notification under the id, instead of updating
     * the old one.
     */
    private void show() {
        NotificationManager mNotifyManager = getNotificationManager(context);
        if (mNotifyManager != null) {
            mNotifyManager.cancel(id);
            mNotifyManager.notify(id, getNotification());
        }
    }

    /**
     * On Android 8 and later startForeground needs the channel to exist, so it is created first;
     * the high priority affects only older versions, where no channel sets importance.
     */
    private void show(Service context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
        }
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        context.startForeground(id, getNotification());
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call, with
     * its extras replaced by those of the launcher intent.
     */
    private PendingIntent createPendingIntent(Context context) { //creating PendingIntent instance
        String pName = context.getApplicationContext().getPackageName(); //getting name of this program
        Intent mainActivityIntent = context.getPackageManager().getLaunchIntentForPackage(pName); //taking the "laucher" intent

        return PendingIntent.getActivity(
                context,
                0,
                mainActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Cancels every notification this app has posted through the manager.
     */
    public static void closeAll(Context context) {
        NotificationManager mNotifyManager = getNotificationManager(context);
        if (mNotifyManager != null) {
            mNotifyManager.cancelAll();
        }
    }

    /**
     * The channel has low importance. When no NotificationManager is available, a warning is
     * logged and the service is asked to stop.
     */
    private synchronized void createChannel(Service context) {
        NotificationManager mNotificationManager = getNotificationManager(context);
        CharSequence name = "Driver app notification";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            String message = "TMNotification TMService.stopSelf()";
            Logger.warning(message);
            context.stopSelf();
        }
    }
}
