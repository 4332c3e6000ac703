/*
 * Every constructor forces vertical orientation, so the content stacks top to bottom however the
 * view is created. Subclasses add children with createLayoutParams and open the dialog through
 * show().
 */
package ru.zenrenix.www.view;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Dialog content; show() shows it in an AlertDialog and keeps the dialog in alertDialog
 */
public class DialogView extends LinearLayout {
    protected AlertDialog alertDialog;

    public DialogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public DialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public DialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    /**
     * Children get full width and their own height, which suits rows in a vertical layout.
     */
    protected ViewGroup.LayoutParams createLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public AlertDialog show(AlertDialog.Builder builder) {
        alertDialog = builder.setView(this).show();
        return alertDialog;
    }
}
