/*
 * Shows an attribute as a centred text badge. setAttribute copies the short name and both colours
 * onto the view, so the badge stays blank until that call.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import ru.zenrenix.www.Storage.Attributes.Attribute;

/**
 * Attribute badge: short name on the attribute's colour
 */
public class AttributeView extends AppCompatTextView {

    public AttributeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // The padding values are raw pixels, not dp.
        setPadding(8, 2, 8, 2);
    }

    public void setAttribute(Attribute attribute) {
        setText(attribute.shortName);
        setTextColor(attribute.getTextColor());
        setBackgroundColor(attribute.getBackgroundColor());
    }
}
