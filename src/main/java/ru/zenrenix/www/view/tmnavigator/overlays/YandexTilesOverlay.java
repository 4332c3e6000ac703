package ru.zenrenix.www.view.tmnavigator.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Слой тайлов Яндекса. Яндекс режет карту в эллиптической проекции Меркатора (EPSG:3395), а карта
 * сферическая (EPSG:3857): каждый тайл сдвигается на север на разницу двух проекций на его широте.
 */
public class YandexTilesOverlay extends TilesOverlay {
    private static final double E = 0.0818191908426; // эксцентриситет WGS 84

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
     * Сдвиг в пикселях для точки тайла на высоте y (пиксели Меркатора от северного края мира)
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
