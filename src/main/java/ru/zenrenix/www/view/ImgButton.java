package ru.zenrenix.www.view;

import android.content.Context;

/**
 * Кнопка с надписью среди кнопок-картинок карты, в стиле темы
 */
public class ImgButton extends SimpleButton {
    public ImgButton(Context context) {
        super(context);
    }
}
