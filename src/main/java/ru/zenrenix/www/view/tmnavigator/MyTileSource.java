/*
 * Builds osmdroid tile sources for custom, Google and Yandex maps and formats each tile's address.
 * The factory methods fix the name, zoom range and template list. getTileURLString then fills one
 * template, choosing the argument order by source name: zoom, x, y for custom templates, and x, y,
 * zoom plus the app's language for the built-in lists.
 */
package ru.zenrenix.www.view.tmnavigator;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.LocaleManager;

public class MyTileSource extends XYTileSource {
    private static final String GOOGLE_NAME = "Google-Map";
    private static final String YANDEX_NAME = "YandexMap";
    private static final String CUSTOM_NAME = "Custom";
    private static final String IMAGE_FILE_NAME_ENDING = ".png";
    /**
     * Upper zoom for custom and Google sources; the Yandex factory takes its own, and the minimum
     * is 0 for every source.
     */
    private static final int MAX_ZOOM_LVL = 23;

    /**
     * Each template takes x, y, zoom and a language code in that order; the entries differ only in
     * host number.
     */
    private static final String[] YANDEX_URLS = new String[]{
            "http://vec04.maps.yandex.net/tiles?l=map&v=2.32.0&x=%s&y=%s&z=%s&lang=%s",
            "http://vec03.maps.yandex.net/tiles?l=map&v=2.32.0&x=%s&y=%s&z=%s&lang=%s",
            "http://vec02.maps.yandex.net/tiles?l=map&v=2.32.0&x=%s&y=%s&z=%s&lang=%s",
            "http://vec01.maps.yandex.net/tiles?l=map&v=2.32.0&x=%s&y=%s&z=%s&lang=%s"
    };
    private static final String[] GOOGLE_URLS = new String[]{
            "http://mt0.google.com/vt/lyrs=m&x=%s&y=%s&z=%s&s=Galileo&hl=%s",
            "http://mt1.google.com/vt/lyrs=m&x=%s&y=%s&z=%s&s=Galileo&hl=%s",
            "http://mt2.google.com/vt/lyrs=m&x=%s&y=%s&z=%s&s=Galileo&hl=%s",
            "http://mt3.google.com/vt/lyrs=m&x=%s&y=%s&z=%s&s=Galileo&hl=%s",
    };

    /**
     * Used only by the Yandex factory, which passes its own maximum zoom.
     */
    private MyTileSource(String aName, int aZoomMaxLevel, int aTileSize, String[] aBaseUrl) {
        super(aName, 0, aZoomMaxLevel, aTileSize, IMAGE_FILE_NAME_ENDING, aBaseUrl);
    }

    private MyTileSource(String aName, int aTileSize, String[] aBaseUrl) {
        super(aName, 0, MAX_ZOOM_LVL, aTileSize, IMAGE_FILE_NAME_ENDING, aBaseUrl);
    }

    /**
     * The template must take three format arguments in the order zoom, x, y; e.g. three %s
     * placeholders receive 12, 2345, 1234 for zoom 12, x 2345, y 1234.
     */
    public static MyTileSource createCustomTileSource(String aBaseUrl, int aTileSize) {
        return new MyTileSource(CUSTOM_NAME, aTileSize, new String[]{aBaseUrl});
    }

    public static MyTileSource createGoogleTileSource(int aTileSize) {
        return new MyTileSource(GOOGLE_NAME, aTileSize, GOOGLE_URLS);
    }

    public static MyTileSource createYandexTileSource(int aZoomMaxLevel, int aTileSize) {
        return new MyTileSource(YANDEX_NAME, aZoomMaxLevel, aTileSize, YANDEX_URLS);
    }

    @Override
    public String getTileURLString(final MapTile aTile) {

        // The source name decides the argument order, so only templates built by the custom
        // factory get zoom first.
        if (mName.equals(CUSTOM_NAME))
            return String.format(getBaseUrl(),
                    aTile.getZoomLevel(),
                    aTile.getX(),
                    aTile.getY());
        // The language code comes from LocaleManager for the application and fills the fourth
        // placeholder of the built-in templates.
        return String.format(getBaseUrl(),
                aTile.getX(),
                aTile.getY(),
                aTile.getZoomLevel(),
                LocaleManager.getLanguage(Core.getApplication()));

    }
}
