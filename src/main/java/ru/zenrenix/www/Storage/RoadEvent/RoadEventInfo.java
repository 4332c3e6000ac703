/*
 * Builds one road event from the server's JSON and takes its title from the list of event types
 * passed in. It formats the end time for display in the device's date and time style.
 */
package ru.zenrenix.www.Storage.RoadEvent;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

import org.json.JSONObject;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.RoutePoint;

/**
 * Road event from the server: type, place, description, end time (0: not set)
 */
public class RoadEventInfo {
    private final int typeId;
    private final String title;
    private final String description;
    private final long finishTime; // unix, seconds
    private final RoutePoint point;

    RoadEventInfo(JSONObject json, RoadEventTypes types) {
        typeId = json.optInt("type_id");
        RoadEventType type = types.getById(typeId);
        // A type id that is not in the list gives an empty title, and that empty title also
        // becomes the point's label.
        title = type == null ? "" : type.getText().toString();
        description = json.optString("comment");
        finishTime = json.optLong("finish_time");
        point = new RoutePoint(json.optDouble("lat"), json.optDouble("lon"), title);
    }

    public int getIconResId() {
        return RoadEventType.getResIconId(typeId);
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisibleFinishTime() {
        return finishTime > 0;
    }

    public String getFinishTime(Context context) {
        // Seconds are multiplied by 1000 for Date. Because finishTime is a long, the product does
        // not overflow: for example, 1700000000 s becomes 1700000000000 ms.
        Date date = new Date(finishTime * 1000);
        return context.getString(R.string.road_event_finish_time,
                DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date));
    }

    public String getDescription() {
        return description;
    }

    public RoutePoint getPoint() {
        return point;
    }
}
