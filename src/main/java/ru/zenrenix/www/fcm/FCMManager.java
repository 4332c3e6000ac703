package ru.zenrenix.www.fcm;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.utils.HTTPSender;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.TMNotification;

/**
 * Push messages: registers the device's token on the push server, shows each data push as a
 * notification and opens news pushed to the driver.
 */
public class FCMManager {
    private static final FCMManager instance = new FCMManager();

    public static FCMManager getInstance() {
        return instance;
    }

    private FCMManager() {
    }

    /**
     * Registration of the device token on the push message server
     */
    public void registeredDeviceId(Context context, String token) {
        try {
            JSONObject param = new JSONObject().put("device_id", token).put("login", Preferences.getLogin());
            HTTPSender.getRegisteredDeviceIdRequest(context, context.getPackageName(), param,
                    (code, result) -> Logger.info("FCM registration " + code + " " + result));
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    /**
     * A news item is stored and, with the app open, shown at once; every push gets a notification,
     * whose tap opens the news (with the app closed, through the launcher activity).
     */
    public void messageReceived(Context app, Map<String, String> data) {
        FCMMessage message = new FCMMessage(data);
        boolean isOpenApp = Core.getMainActivity() != null;
        if (message.getObject() instanceof NewsItem) {
            News.setNewsItem((NewsItem) message.getObject());
        }
        SoundWrapper.getInstance().playEvent(message.getSoundEvent());
        TMNotification.showPush(app, message.getTitle(app), message.getNotificationBody(),
                message.getPendingIntent(app, isOpenApp));
        if (isOpenApp && message.isStartActivity()) {
            app.startActivity(message.getIntent(app));
        }
    }

    /**
     * The launcher activity hands over the extras it was started with: a tapped news push while the
     * app was closed opens the news before the app starts.
     *
     * @return true if the news was opened
     */
    public boolean startFromPush(Context context, Bundle extras) {
        FCMMessage message = new FCMMessage(extras, true);
        if (!message.isStartActivity()) return false;
        context.startActivity(message.getIntent(context));
        return true;
    }
}
