/*
 * Shows one news item full screen from intent extras: a title, a body with rendered links, an
 * optional date and, for a special item, a button that starts the app. show builds the intent with
 * REORDER_TO_FRONT, so an existing instance is reused, and onNewIntent rebuilds it from the new
 * extras through recreate. isSpecialAct, read from the extras, also changes the back key: leaving
 * a special item closes the whole application.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.delegates.ToolbarDelegate;
import ru.zenrenix.www.ui.extensions.TextViewExtensionsKt;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.utils.UtilsKt;

public final class NewsAct extends CommonAct {

    /**
     * Extra keys shared by show and onCreate; NEWS_DATE holds a Unix time as an int and
     * NEWS_SPECIAL a boolean.
     */
    public static final String NEWS_SPECIAL = "NEWS_SPECIAL";
    public static final String NEWS_TEXT = "NEWS_TEXT";
    public static final String NEWS_DATE = "NEWS_DATE";
    public static final String NEWS_TITLE = "NEWS_TITLE";
    private boolean isSpecialAct;
    private static final String ACTIVITY_ARGUMENT_EXCEPTION = "ACTIVITY_ARGUMENT_EXCEPTION";

    public NewsAct() {
        isSpecialAct = false;
    }

    public static void show(Context context, String title, String text, int uxDate) {
        Intent intent = new Intent(context, NewsAct.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra(NEWS_TITLE, title);
        intent.putExtra(NEWS_TEXT, text);
        intent.putExtra(NEWS_DATE, uxDate);
        // Items opened through this method are never special, so they get no start button and back
        // only closes this screen.
        intent.putExtra(NEWS_SPECIAL, false);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news);

        new ToolbarDelegate(this, R.id.centered_toolbar)
                .setTitle(R.string.news);

        Bundle extras = getIntent().getExtras();
        // Starting without extras fails at once instead of showing an empty screen.
        if (extras == null) {
            throw new IllegalArgumentException(ACTIVITY_ARGUMENT_EXCEPTION);
        }

        ((TextView) findViewById(R.id.news_title)).setText(extras.getString(NEWS_TITLE));
        TextViewExtensionsKt.renderLinks(findViewById(R.id.news_text),
                UtilsKt.requireNotNull(extras.getString(NEWS_TEXT)));

        TextView date = findViewById(R.id.news_date);
        // The date is hidden only when the key is absent; show always adds it, so items opened
        // through show always display a date.
        if (extras.containsKey(NEWS_DATE)) {
            date.setVisibility(View.VISIBLE);
            date.setText(Utils.unixDate2Text(this, extras.getInt(NEWS_DATE)));
        } else
            date.setVisibility(View.GONE);

        // If the key is missing, the false set in the constructor stands.
        if (extras.containsKey(NEWS_SPECIAL)) {
            isSpecialAct = extras.getBoolean(NEWS_SPECIAL);
        }

        setViewVisibility(R.id.btn_start_app, isSpecialAct);

        // The button closes this screen first, then asks Core to start the app and connect.
        if (isSpecialAct) {
            ((Button) findViewById(R.id.btn_start_app)).setOnClickListener(
                    view -> {
                        finish();
                        Core.startAppAndConnect();
                    });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Brought to the front for another item: built again from its extras.
        setIntent(intent);
        recreate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here instead of going to super so that a special item can also close
        // the application after finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            if (isSpecialAct) {
                Core.closeApplication(100);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
