package ru.zenrenix.www.view.tmnavigator.overlays;

import android.content.Context;

import org.osmdroid.DefaultResourceProxyImpl;

/**
 * Ресурсы слоёв osmdroid (значки, строки) из библиотеки
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {
    public ResourceProxyImpl(Context context) {
        super(context);
    }
}
