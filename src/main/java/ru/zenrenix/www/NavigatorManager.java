package ru.zenrenix.www;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.ui.MapActivity;

/**
 * Opens the navigator chosen in the route settings ("routeApp"): the built-in map with the route
 * or an external app with the destination point. If the external app is missing, the built-in map
 */
public class NavigatorManager {

    /**
     * Navigator closed (or never opened)
     */
    public interface OnMapListener {
        void onCancel();
    }

    /**
     * External navigators in Enums.RouteAppEnum order from CityGuide on: app and URI of the route to
     * the point (latitude, longitude)
     */
    private static final String[][] APPS = {
            {"cityguide.probki.net", "geo:%1$f,%2$f"},
            {"ru.yandex.yandexnavi", "yandexnavi://build_route_on_map?lat_to=%1$f&lon_to=%2$f"},
            {"com.google.android.apps.maps", "google.navigation:q=%1$f,%2$f"},
            {"com.waze", "waze://?ll=%1$f,%2$f&navigate=yes"},
            {"ru.dublgis.dgismobile", "dgis://2gis.ru/routeSearch/rsType/car/to/%2$f,%1$f"}};

    private static OnMapListener onMapListener = null;

    /**
     * Listener for the one next opening of the navigator
     */
    public static void setOnMapListener(OnMapListener listener) {
        onMapListener = listener;
    }

    /**
     * Navigator along the order's route. tryDestAddress false: the first point (pickup) only. An external
     * navigator leads to the pickup, and once the client is in the car, to the last point with coordinates
     */
    public static void startNavigator(Activity activity, RoutePoints route, boolean tryDestAddress, Enums.OrderState state) {
        RoutePoints points = route;
        if (route != null && !tryDestAddress)
            points = new RoutePoints(route.subList(0, Math.min(1, route.size())));
        RoutePoint target = null;
        if (points != null) {
            RoutePoints withCoords = points.getRouteWithOutNullCoords();
            target = withCoords.get(state.isInside() ? withCoords.size() - 1 : 0);
        }
        start(activity, points, target, points != null && !points.isEmpty());
    }

    /**
     * Navigator along the current order's route
     */
    public static void startNavigatorWithOrderRoute(Activity activity) {
        OrderListItem order = Orders.getCurrentOrder();
        if (order != null)
            startNavigator(activity, new RoutePoints(order.route), true, Core.getTaximeterData().getOrderState());
    }

    /**
     * Navigator to a point; calcRoute: build the route to it from own location at once
     */
    public static void startNavigator(Activity activity, RoutePoint point, boolean calcRoute) {
        RoutePoints points = null;
        if (point != null) {
            points = new RoutePoints();
            points.add(point);
        }
        start(activity, points, point, calcRoute);
    }

    /**
     * Built-in map for choosing a point: result RESULT_OK with "point" (RoutePoint)
     */
    public static void startTMNavigator(Activity activity, int requestCode) {
        MapActivity.show(activity, requestCode);
    }

    private static void start(Activity activity, RoutePoints points, RoutePoint target, boolean calcRoute) {
        OnMapListener listener = onMapListener;
        onMapListener = null;
        Enums.RouteAppEnum app = Preferences.getNavigatorApp();
        if (app == Enums.RouteAppEnum.NotUse) {
            if (listener != null) listener.onCancel();
            return;
        }
        if (app != Enums.RouteAppEnum.TMNavigator) {
            try {
                Intent intent = getIntent(activity, APPS[app.ordinal() - Enums.RouteAppEnum.CityGuide.ordinal()], target);
                if (intent != null) {
                    activity.startActivity(intent);
                    if (listener != null) listener.onCancel();
                    return;
                }
            } catch (ActivityNotFoundException e) {
                // no app: the built-in map
            }
        }
        if (listener != null)
            onMapClosed(activity.getApplication(), listener);
        MapActivity.show(activity, points, calcRoute);
    }

    /**
     * External app with the route to the point (or just the app); null: it is not on the device
     */
    private static Intent getIntent(Context context, String[] app, RoutePoint target) {
        if (target == null || target.isEmptyCoords())
            return context.getPackageManager().getLaunchIntentForPackage(app[0]);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, app[1], target.lat, target.lon)))
                .setPackage(app[0]);
    }

    /**
     * onCancel when the built-in map closes
     */
    private static void onMapClosed(Application application, OnMapListener listener) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof MapActivity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    listener.onCancel();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
