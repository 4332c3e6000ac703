package ru.zenrenix.www.view;

import android.content.Context;

/**
 * Labelled button among the map's image buttons, in the theme's style
 */
public class ImgButton extends SimpleButton {
    public ImgButton(Context context) {
        super(context);
    }
}
