/*
 * Turns the string key/value data of a push message into notification pieces: title, body text,
 * sound, launch intent and, for news, a `NewsItem`. Its category comes from the "type" key and is
 * re-parsed on every call. A missing key reads as an empty string. Constructors that take a
 * `Bundle` keep only the String values.
 */
package ru.zenrenix.www.fcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.ui.NewsAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

class FCMMessage {

    @SuppressWarnings("unused")
    private enum Type {
        unknown, driver_news, driver_message, driver_order_message;

        /**
         * Matching ignores case, and a value that matches no constant, including "", gives
         * `unknown`.
         */
        static Type parse(String value) {
            for (Type type : Type.values()) {
                if (type.toString().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return unknown;
        }
    }

    private FCMMessage() {
        data = new HashMap<>();
    }

    FCMMessage(Map<String, String> data) {
        this();
        if (data != null && data.size() > 0)
            this.data.putAll(data);
    }

    FCMMessage(Bundle bundle) {
        this();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Values that are not strings are skipped, so they never reach the text, intent or
                // news-item builders.
                if (bundle.get(key) instanceof String) {
                    this.data.put(key, (String) bundle.get(key));
                }
            }
        }
    }

    FCMMessage(Bundle bundle, boolean isNotOpenApp) {
        this();
        // Stored only to be passed on as the `NEWS_SPECIAL` extra of a news intent.
        this.isNotOpenApp = isNotOpenApp;
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (bundle.get(key) instanceof String) {
                    this.data.put(key, (String) bundle.get(key));
                }
            }
        }
    }

    String getTitle(Context context) {
        switch (getType()) {
            case driver_news:
                return context.getString(R.string.news);
            case driver_order_message:
                // Order messages take the header as it is, so their title can be empty. The
                // default branch falls back to a generic title instead.
                return getValue("header");
            default:
                String title = getValue("header");
                return title.isEmpty() ? context.getString(R.string.s_new_message) : title;
        }
    }

    String getNotificationBody() {
        switch (getType()) {
            case driver_news:
                // News uses the header as the notification text. The full body goes to the news
                // screen and the `NewsItem`.
                return getValue("header");
            case driver_order_message:
                return getValue("body");
            case driver_message:
                return getValue("text");
            default:
                return getValue("body");
        }
    }

    SoundEvents getSoundEvent() {
        switch (getType()) {
            case driver_news:
                return SoundEvents.InternalMessage;
            case driver_message:
                return SoundEvents.InternalMessage;
        }
        // Order messages and unknown types stay silent.
        return SoundEvents.None;
    }

    boolean isStartActivity() {
        return getType() == Type.driver_news;
    }


    /**
     * Only news gets a PendingIntent, and FLAG_ONE_SHOT lets it fire once; other types return
     * null. FLAG_UPDATE_CURRENT gives an earlier, untapped one this news, as this push replaces
     * its notification.
     */
    PendingIntent getPendingIntent(Context context, boolean isOpenApp) {
        if (getType() == Type.driver_news) {
            return PendingIntent.getActivity(context, 0, getIntent(context, isOpenApp),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return null;
    }

    Intent getIntent(Context context) {
        return getIntent(context, true);
    }

    private Intent getIntent(Context context, boolean isOpenApp) {

        Intent intent;

        // Without opening the app directly, the app's launch intent carries every non-null data
        // entry as extras, so the whole message reaches the launched activity.
        if (!isOpenApp) {
            intent = getMainActIntent(context);
            Bundle bundle = new Bundle();
            for (String key : this.data.keySet()) {
                if (this.data.get(key) != null)
                    bundle.putString(key, this.data.get(key));
            }
            intent.putExtras(bundle);

        } else {
            switch (getType()) {
                case driver_news:
                    intent = new Intent(context, NewsAct.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    // `REORDER_TO_FRONT` reuses an existing news screen instead of stacking a new
                    // one. `NEW_TASK` lets the intent start from a non-activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("NEWS_TITLE", getValue("header"));
                    intent.putExtra("NEWS_TEXT", getValue("body"));
                    intent.putExtra("NEWS_SPECIAL", isNotOpenApp);
                    break;
                default:
                    Logger.info("default getMainActIntent");
                    intent = getMainActIntent(context);
                    break;
            }
        }

        return intent;
    }

    private Intent getMainActIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
    }

    Object getObject() {
        if (getType() == Type.driver_news) {
            NewsItem newsItem = new NewsItem();
            // Ids that are missing or not numeric fall back to the default -1 passed here, and so
            // does the version.
            newsItem.id = Utils.str2Int(getValue(NEWS_ID), -1);
            newsItem.version = Utils.str2Int(getValue(VERSION), -1);
            newsItem.header = getValue("header");
            newsItem.body = getValue("body");
            newsItem.changeTimeSec = Utils.strIso2UnixTime(getValue(CHANGE_TIME));
            // Not marked as new, unlike other news items.
            newsItem.isNew = false;

            // Only the exact lowercase string "true" sets the flag.
            newsItem.isImportant = "true".equals(getValue("IS_IMPORTANT"));
            return newsItem;
        }
        return null;
    }

    private Type getType() {
        return Type.parse(getValue("type"));
    }

    private HashMap<String, String> data = null;
    private boolean isNotOpenApp = false;

    private final static String NEWS_ID = "news_id";
    private final static String VERSION = "version";
    private final static String CHANGE_TIME = "change_time";

    private String getValue(String name) {
        if (data.containsKey(name)) {
            return data.get(name);
        }
        return "";
    }


}
