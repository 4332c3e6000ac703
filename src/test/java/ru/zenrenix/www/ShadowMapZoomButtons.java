package ru.zenrenix.www;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host glue for the map (robolectric.properties): Robolectric's own shadow of
 * ZoomButtonsController skips its constructor, so the zoom buttons it would build stay null and
 * osmdroid's MapView, which enables them on every zoom, fails. These calls do nothing here; the
 * map keeps TMNavigatorView's own zoom buttons.
 */
@Implements(ZoomButtonsController.class)
public class ShadowMapZoomButtons extends ShadowZoomButtonsController {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }

    @Implementation
    protected boolean isVisible() {
        return false;
    }

    @Implementation
    protected boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
