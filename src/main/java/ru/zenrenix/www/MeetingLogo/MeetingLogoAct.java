/*
 * Shows one string from the intent as large black text centred on a white view that fills the
 * screen, with the order number in the title. show packs the order id, type and text as extras,
 * and onCreate reads the order id and the text back.
 */
package ru.zenrenix.www.MeetingLogo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.CommonAct;

/**
 * Sign for meeting the client: text on the whole screen (type: Enums.MeetingLogoTypeEnum)
 */
public class MeetingLogoAct extends CommonAct {

    public static void show(Context context, int orderId, int type, String value) {
        context.startActivity(new Intent(context, MeetingLogoAct.class)
                .putExtra("orderId", orderId).putExtra("type", type).putExtra("value", value));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing orderId extra gives 0, so the title then shows number 0.
        setTitle(getString(R.string.s_order) + " №" + getIntent().getIntExtra("orderId", 0));
        TextView sign = new TextView(this);
        sign.setText(getIntent().getStringExtra("value"));
        sign.setGravity(Gravity.CENTER);
        // The size is 64 in scaled pixels, the default unit of setTextSize(float).
        sign.setTextSize(64);
        sign.setTextColor(Color.BLACK);
        sign.setBackgroundColor(Color.WHITE);
        setContentView(sign);
    }
}
