package ru.zenrenix.www.view.tmnavigator.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Yandex tiles layer. Yandex cuts the map in elliptical Mercator (EPSG:3395), while the map is
 * spherical (EPSG:3857): each tile is shifted north by the projections' difference at its latitude.
 */
public class YandexTilesOverlay extends TilesOverlay {
    private static final double E = 0.0818191908426; // WGS 84 eccentricity

    private final int tileSize;
    private int zoom;

    public YandexTilesOverlay(MapTileProviderBase tileProvider, Context context, int tileSize) {
        super(tileProvider, context);
        this.tileSize = tileSize;
    }

    @Override
    public void drawTiles(Canvas c, Projection projection, int zoomLevel, int tileSizePx, Rect viewPort) {
        zoom = zoomLevel;
        super.drawTiles(c, projection, zoomLevel, tileSizePx, viewPort);
    }

    @Override
    protected void onTileReadyToDraw(Canvas c, Drawable currentMapTile, Rect tileRect) {
        tileRect.offset(0, -shift(tileRect.centerY()));
        super.onTileReadyToDraw(c, currentMapTile, tileRect);
    }

    /**
     * Shift in pixels for a tile point at height y (Mercator pixels from the world's north edge)
     */
    private int shift(int y) {
        double worldSize = (double) tileSize * (1L << zoom);
        double lat = Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize)));
        return (int) Math.round(worldSize / (2 * Math.PI) * E * atanh(E * Math.sin(lat)));
    }

    private static double atanh(double x) {
        return 0.5 * Math.log((1 + x) / (1 - x));
    }
}
