package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.R;

/**
 * On-board computer (OBD adapter, turned on in the settings). The adapter is an external device
 * not connected here: the screen shows that there is no data from it.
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
