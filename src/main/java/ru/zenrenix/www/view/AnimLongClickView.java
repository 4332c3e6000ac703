package ru.zenrenix.www.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Transparent layer over the screen: while a button is held down, a bar fills it from left to
 * right, showing how long is left until the long press fires. Does not intercept touches.
 */
public class AnimLongClickView extends View {
    private final Paint paint = new Paint();
    private final Rect target = new Rect();
    private ValueAnimator animator = null;
    private float progress = 0;

    public AnimLongClickView(Context context) {
        this(context, null);
    }

    public AnimLongClickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x6600C853);
    }

    /**
     * Start filling over view; the duration is the long press time
     */
    public void start(View view) {
        stop();
        int[] me = new int[2], it = new int[2];
        getLocationInWindow(me);
        view.getLocationInWindow(it);
        target.set(it[0] - me[0], it[1] - me[1], it[0] - me[0] + view.getWidth(), it[1] - me[1] + view.getHeight());
        animator = ValueAnimator.ofFloat(0, 1).setDuration(ViewConfiguration.getLongPressTimeout());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) animator.cancel();
        animator = null;
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress > 0)
            canvas.drawRect(target.left, target.top, target.left + target.width() * progress, target.bottom, paint);
    }
}
