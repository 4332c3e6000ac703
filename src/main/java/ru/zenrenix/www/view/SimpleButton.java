/*
 * A themed button with two extras. onLayout recomputes the top padding so that a top icon and its
 * text sit vertically centred. Touch handling drives an optional AnimLongClickView: the animation
 * starts when an enabled, long-clickable button is pressed. It stops on release, on cancel, when
 * the long click fires, or when the view is cleared.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

import ru.zenrenix.www.R;

/**
 * Button in the theme's style (attribute shape_button). With an icon on top, the content is centred
 * vertically by a top padding (setFlagTopPadding(false): the caller sets the padding). With an
 * AnimLongClickView set, a long press is shown by an animation.
 */
public class SimpleButton extends AppCompatButton {
    private boolean flagTopPadding = true;
    private AnimLongClickView animView = null;

    public SimpleButton(Context context) {
        this(context, null);
    }

    public SimpleButton(Context context, AttributeSet attrs) {
        // Passes shape_button as the default style attribute, so a button without its own style
        // takes the theme's look.
        this(context, attrs, R.attr.shape_button);
    }

    public SimpleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFlagTopPadding(boolean flagTopPadding) {
        this.flagTopPadding = flagTopPadding;
        requestLayout();
    }

    public void setAnimView(AnimLongClickView animView) {
        this.animView = animView;
    }

    public void clearAnimView() {
        if (animView != null) animView.stop();
        animView = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Index 1 of the compound drawables is the top drawable.
        Drawable icon = getCompoundDrawables()[1];
        if (flagTopPadding && icon != null) {
            // The content height is the icon, the gap and the text lines, counting at least one
            // line. Example: a 48-px icon, an 8-px gap and two 20-px lines give 96. In a 136-px
            // button the padding becomes (136 − 96) / 2 = 20.
            int content = icon.getIntrinsicHeight() + getCompoundDrawablePadding() + getLineHeight() * Math.max(1, getLineCount());
            int pad = Math.max(0, (bottom - top - content) / 2);
            // setPadding requests another layout, so the padding is set only when it differs.
            if (pad != getPaddingTop())
                setPadding(getPaddingLeft(), pad, getPaddingRight(), getPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animView != null) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && isEnabled() && isLongClickable())
                animView.start(this);
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                animView.stop();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performLongClick() {
        if (animView != null) animView.stop();
        return super.performLongClick();
    }
}
