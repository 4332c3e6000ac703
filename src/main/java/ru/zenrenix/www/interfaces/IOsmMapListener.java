package ru.zenrenix.www.interfaces;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

import ru.zenrenix.www.view.tmnavigator.overlays.MyOverlayItem;

/**
 * Taps on the map: a long press on an empty place and taps on markers
 */
public interface IOsmMapListener extends ItemizedIconOverlay.OnItemGestureListener<MyOverlayItem> {
    boolean onLongTap(GeoPoint point);
}
