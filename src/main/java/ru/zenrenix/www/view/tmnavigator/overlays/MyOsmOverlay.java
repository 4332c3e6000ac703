package ru.zenrenix.www.view.tmnavigator.overlays;

import android.content.Context;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

import ru.zenrenix.www.Storage.RoadEvent.RoadEventInfo;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;

/**
 * Marker layer: route points and road events. Taps on markers and a long press on an empty
 * spot of the map go to the listener
 */
public class MyOsmOverlay extends ItemizedIconOverlay<MyOverlayItem> {
    private final IOsmMapListener listener;

    public MyOsmOverlay(IOsmMapListener listener, Context context) {
        super(context, new ArrayList<MyOverlayItem>(), listener);
        this.listener = listener;
    }

    public void setRoadEvents(Context context, ArrayList<RoadEventInfo> roadEvents) {
        removeItems(true);
        for (RoadEventInfo event : roadEvents)
            addItem(new MyOverlayItem(context, event));
    }

    /**
     * Points without coordinates are not shown; the label is the point's number and address
     */
    public void setRoutePointsOnMap(Context context, RoutePoints routePoints) {
        removeItems(false);
        for (int i = 0; i < routePoints.size(); i++) {
            RoutePoint point = routePoints.get(i);
            if (!point.isEmptyCoords())
                addItem(new MyOverlayItem(point, (i + 1) + ". " + point.address));
        }
    }

    private void removeItems(boolean roadEvents) {
        for (Iterator<MyOverlayItem> it = mItemList.iterator(); it.hasNext(); )
            if (it.next().isRoadEvent() == roadEvents)
                it.remove();
        populate();
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        return super.onLongPress(event, mapView)
                || listener.onLongTap((GeoPoint) mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY()));
    }
}
