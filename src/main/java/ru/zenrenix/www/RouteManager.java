package ru.zenrenix.www;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.utils.HTTPSender;
import ru.zenrenix.www.utils.Logger;

/**
 * Road route through the route's points from MapQuest. The service's server issues the MapQuest
 * key; it is requested before the first route and again if MapQuest rejected it. The answer comes
 * off the main thread
 */
public class RouteManager {
    private static final RouteManager instance = new RouteManager();

    public interface IRouteReceiver {
        void success(RoutePoints route);

        void failed();
    }

    private volatile String apiKey = null;

    public static RouteManager getInstance() {
        return instance;
    }

    public void calcFullRoute(Context context, RoutePoints routePoints, IRouteReceiver receiver) {
        if (apiKey != null) {
            requestRoute(context, routePoints, receiver, true);
            return;
        }
        HTTPSender.getMapQuestApiKey(context, (code, result) -> {
            try {
                if (code == 200) {
                    apiKey = new JSONObject((String) result).getString("key");
                    requestRoute(context, routePoints, receiver, false);
                    return;
                }
            } catch (JSONException e) {
                Logger.error(e);
            }
            receiver.failed();
        });
    }

    /**
     * keptKey: the key was taken from earlier requests; if MapQuest rejected it, a new one is taken
     */
    private void requestRoute(Context context, RoutePoints routePoints, IRouteReceiver receiver, boolean keptKey) {
        HTTPSender.getMapQuestRoute(context, apiKey, routePoints, (code, result) -> {
            RoutePoints route = code == 200 ? parseRoute((String) result) : null;
            if (route != null)
                receiver.success(route);
            else if (code == 401 || code == 403) {
                apiKey = null;
                if (keptKey)
                    calcFullRoute(context, routePoints, receiver);
                else
                    receiver.failed();
            } else
                receiver.failed();
        });
    }

    /**
     * route.shape.shapePoints: latitude, longitude, latitude, ...; null: no route
     */
    private static RoutePoints parseRoute(String json) {
        try {
            JSONObject answer = new JSONObject(json);
            if (answer.getJSONObject("info").getInt("statuscode") != 0)
                return null;
            JSONArray shape = answer.getJSONObject("route").getJSONObject("shape").getJSONArray("shapePoints");
            RoutePoints route = new RoutePoints();
            for (int i = 0; i + 1 < shape.length(); i += 2)
                route.add(new RoutePoint(shape.getDouble(i), shape.getDouble(i + 1), ""));
            return route.isEmpty() ? null : route;
        } catch (JSONException | RuntimeException e) {
            Logger.error(e);
            return null;
        }
    }
}
