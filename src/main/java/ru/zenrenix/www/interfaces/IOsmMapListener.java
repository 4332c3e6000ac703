package ru.zenrenix.www.interfaces;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

import ru.zenrenix.www.view.tmnavigator.overlays.MyOverlayItem;

/**
 * Нажатия на карте: долгое нажатие на пустом месте и нажатия на маркеры
 */
public interface IOsmMapListener extends ItemizedIconOverlay.OnItemGestureListener<MyOverlayItem> {
    boolean onLongTap(GeoPoint point);
}
