package ru.zenrenix.www.view.tmnavigator.overlays;

import android.content.Context;

import org.osmdroid.DefaultResourceProxyImpl;

/**
 * Resources of the osmdroid layers (icons, strings) from the library
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {
    public ResourceProxyImpl(Context context) {
        super(context);
    }
}
