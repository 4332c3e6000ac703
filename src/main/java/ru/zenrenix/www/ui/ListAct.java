/*
 * Picks one item from a list and returns its position as the "index" extra with RESULT_OK. The
 * items reach the screen through a static field set by show(), not through the intent, so show()
 * is the way to open it. A tap on a row or on its radio button runs the item's listener, if any,
 * then sets the result and closes the screen.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * Choice of one item from a list: the chosen item gets its listener, the screen closes with
 * RESULT_OK and the item's number ("index")
 */
public class ListAct extends CommonListAct {
    /**
     * Replaced by each show() call; the caller's list itself is kept, not a copy.
     */
    private static ArrayList<TMDriverClasses.ListItem> items = new ArrayList<>();

    /**
     * Title and icon travel as extras; the caller gets the chosen index in onActivityResult under
     * requestCode.
     */
    public static void show(String title, int iconRes, Activity activity, ArrayList<TMDriverClasses.ListItem> list, int requestCode) {
        items = list;
        activity.startActivityForResult(new Intent(activity, ListAct.class).putExtra("title", title).putExtra("icon", iconRes), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCaption(getIntent().getStringExtra("title"));
        // There may be no action bar, so the icon is set only when there is one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Without an "icon" extra the resource id is 0.
            getSupportActionBar().setIcon(getIntent().getIntExtra("icon", 0));
        }
    }

    @Override
    protected Object getListItem(int position) {
        return items.get(position);
    }

    @Override
    protected int getListCount() {
        return items.size();
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.row_radio;
    }

    @Override
    protected void configureView(int position, View row) {
        TMDriverClasses.ListItem item = items.get(position);
        RadioButton rb = row.findViewById(R.id.radioButton);
        rb.setText(item.name);
        rb.setChecked(item.checked);
        rb.setEnabled(item.enabled);
        rb.setTag(item);
        // The radio button takes taps on itself, so it forwards them to onClickItem, the same as a
        // tap elsewhere on the row.
        rb.setOnClickListener(v -> onClickItem(position, row));
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(item.icon);
        // This row layout's second text is not used here.
        row.findViewById(R.id.tv_text).setVisibility(View.GONE);
    }

    @Override
    protected void onClickItem(int position, View row) {
        TMDriverClasses.ListItem item = items.get(position);
        // The item's listener gets the row's radio button as the clicked view.
        if (item.listener != null)
            item.listener.onClick(row.findViewById(R.id.radioButton));
        // The position of the tapped row is returned, for example 2 for the third item.
        setResult(RESULT_OK, new Intent().putExtra("index", position));
        finish();
    }
}
