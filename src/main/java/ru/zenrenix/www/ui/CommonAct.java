package ru.zenrenix.www.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.www.LocaleManager;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

/**
 * Base of the screens: language and theme from the settings; a screen whose layout holds its
 * own bar (centered_toolbar, set up by ToolbarDelegate) opens without the window's action bar;
 * an open dialog is closed together with the screen.
 */
public class CommonAct extends AppCompatActivity {
    private Dialog alertDialog = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getTheme());
        getDelegate().setLocalNightMode(Preferences.getThemeMode());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        View view = getLayoutInflater().inflate(layoutResID, null);
        if (view.findViewById(R.id.centered_toolbar) != null)
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(view);
    }

    @Override
    protected void onDestroy() {
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Dialog to close together with the screen
     */
    public void setAlertDialog(Dialog dialog) {
        alertDialog = dialog;
    }

    public void setViewVisibility(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setViewVisibility(int viewId, boolean visible) {
        setViewVisibility(findViewById(viewId), visible);
    }

    public void setTextInTextView(int viewId, CharSequence text) {
        View view = findViewById(viewId);
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    /**
     * Open the screen; false: there is none
     */
    protected static boolean show(Activity parent, Class<?> activityClass) {
        try {
            parent.startActivity(new Intent(parent, activityClass));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
