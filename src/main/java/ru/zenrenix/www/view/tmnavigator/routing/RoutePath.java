/*
 * Draws a built route on an osmdroid map as a path overlay, whose points setPoints replaces
 * wholesale.
 */
package ru.zenrenix.www.view.tmnavigator.routing;

import android.content.Context;
import android.graphics.Color;

import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Line of the built route; with colour 0, its own semi-transparent blue
 */
public class RoutePath extends PathOverlay {
    public RoutePath(int color, Context context) {
        // A colour of 0 picks the default of alpha 160 out of 255, so the map shows through the
        // line.
        super(color == 0 ? Color.argb(160, 0, 90, 220) : color, context);
        // Eight density-independent pixels: at density 2 the stroke is 16 pixels wide.
        getPaint().setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
    }

    public void setPoints(List<IGeoPoint> points) {
        clearPath();
        addPoints(points);
    }
}
