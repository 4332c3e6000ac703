/*
 * Keeps an ordered list of RoutePoint and offers it in the forms other code needs: a copy without
 * points that lack coordinates, osmdroid points for drawing on the map, and two list adapters, one
 * offering the two route choices and one listing the points.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osmdroid.api.IGeoPoint;

import ru.zenrenix.www.R;

/**
 * Route: points in order. get(i) outside the list answers null
 */
public class RoutePoints extends ArrayList<RoutePoint> {

    public RoutePoints() {
    }

    public RoutePoints(Collection<RoutePoint> points) {
        super(points);
    }

    @Override
    public RoutePoint get(int index) {
        // Returning null instead of throwing lets callers probe get(0) or get(size()) on an empty
        // or short route.
        return index >= 0 && index < size() ? super.get(index) : null;
    }

    public RoutePoints getRouteWithOutNullCoords() {
        // Returns a new list holding the same point objects; this list is not changed.
        RoutePoints result = new RoutePoints();
        for (RoutePoint point : this)
            if (!point.isEmptyCoords())
                result.add(point);
        return result;
    }

    public List<IGeoPoint> getIGeoPoints() {
        List<IGeoPoint> result = new ArrayList<>();
        for (RoutePoint point : this)
            result.add(point.getGeoPoint());
        return result;
    }

    /**
     * Route choice: 0 through all points, 1 to the first point
     */
    public RouteAdapter getRouteAdapter(Activity activity) {
        return new RouteAdapter(activity);
    }

    /**
     * Route points by their addresses, a line per point
     */
    public PointsAdapter getPointsAdapter(Activity activity) {
        // The row text is each point's toString, which is its address.
        return new PointsAdapter(activity, this);
    }

    public static class RouteAdapter extends ArrayAdapter<String> {
        RouteAdapter(Activity activity) {
            // The two labels sit at positions 0 and 1 in this order, which is what a selected
            // position means.
            super(activity, android.R.layout.simple_list_item_1, new String[]{
                    activity.getString(R.string.route_full), activity.getString(R.string.route_to_first_point)});
        }
    }

    public static class PointsAdapter extends ArrayAdapter<RoutePoint> {
        PointsAdapter(Activity activity, List<RoutePoint> points) {
            super(activity, android.R.layout.simple_list_item_1, points);
        }
    }
}
