package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.R;

/**
 * Stands in for the on-board computer's OBD adapter (turned on in the settings), a device that is
 * not here: the screen shows only its title, with no data from the adapter.
 */
public class OnBoardAct extends CommonAct {

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, OnBoardAct.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.on_board);
        setTextInTextView(R.id.textTop, getString(R.string.on_board_computer));
        findViewById(R.id.imageViewBack).setOnClickListener(v -> finish());
    }
}
