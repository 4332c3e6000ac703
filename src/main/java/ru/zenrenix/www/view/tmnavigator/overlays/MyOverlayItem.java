/*
 * Wraps either a route point or a road event as an osmdroid marker. isRoadEvent tells the two
 * apart by whether roadEvent is set. MyOsmOverlay uses this to clear one kind of marker at a time.
 */
package ru.zenrenix.www.view.tmnavigator.overlays;

import android.content.Context;

import androidx.appcompat.content.res.AppCompatResources;

import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.www.Storage.RoadEvent.RoadEventInfo;
import ru.zenrenix.www.misc.RoutePoint;

/**
 * Map marker: a route point (default icon) or a road event (its type's icon)
 */
public class MyOverlayItem extends OverlayItem {
    private final RoutePoint routePoint;
    private final RoadEventInfo roadEvent;

    public MyOverlayItem(RoutePoint routePoint, String textInfo) {
        super(textInfo, "", routePoint.getGeoPoint());
        this.routePoint = routePoint;
        this.roadEvent = null;
    }

    public MyOverlayItem(Context context, RoadEventInfo roadEvent) {
        super(roadEvent.getTitle(), roadEvent.getDescription(), roadEvent.getPoint().getGeoPoint());
        // A road-event marker also keeps the event's point, so getRoutePoint works for both kinds.
        this.routePoint = roadEvent.getPoint();
        this.roadEvent = roadEvent;
        setMarker(AppCompatResources.getDrawable(context, roadEvent.getIconResId()));
    }

    public boolean isRoadEvent() {
        return roadEvent != null;
    }

    public RoadEventInfo getRoadEvent() {
        return roadEvent;
    }

    /**
     * Returns the constructor's title: the given label for route points, or the event title for
     * road events.
     */
    public String getTextInfo() {
        return getTitle();
    }

    public RoutePoint getRoutePoint() {
        return routePoint;
    }
}
