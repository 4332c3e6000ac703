/*
 * Lets the user pick whom to message: the dispatcher row, the all-drivers row, or a sender typed
 * into a text field. onCreate fills both rows through setChatRow and sends their clicks, and the
 * add button's, to onClick, which hands off to DrvMessages and then closes this screen. The
 * all-drivers row is shown only when ServerSettings allows messages to all drivers.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.DriverMessage.SenderKind;

public class NewMessageAct extends CommonAct implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_message);

        setChatRow(R.id.message_disp, R.string.opponent_name_disp, R.drawable.ic_disp);
        setChatRow(R.id.message_all, R.string.opponent_name_all, R.drawable.ic_all_driver);

        setViewVisibility(R.id.message_all, ServerSettings.isAllDriversMessages());

        findViewById(R.id.message_disp).setOnClickListener(this);
        findViewById(R.id.message_all).setOnClickListener(this);
        findViewById(R.id.simpleButtonAdd).setOnClickListener(this);
    }

    private String getOpponent() {
        return ((EditText) findViewById(R.id.edit_opponent)).getText().toString();
    }

    /**
     * Reuses a chat-row layout as a plain menu entry: the title and icon are set, and the info,
     * time and badge views that belong to a real conversation are hidden.
     */
    private void setChatRow(int chatRowViewId, int titleStringId, int iconResId) {
        View chatRow = findViewById(chatRowViewId);
        ((TextView) chatRow.findViewById(R.id.tv_text)).setText(titleStringId);
        setViewVisibility(chatRow.findViewById(R.id.tv_info), false);
        setViewVisibility(chatRow.findViewById(ru.taxi.id2788.R.id.tv_time), false);
        setViewVisibility(chatRow.findViewById(R.id.badge_text), false);
        ((ImageView) chatRow.findViewById(R.id.imageView)).setImageResource(iconResId);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.message_disp:
                openDispDialog();
                break;
            case R.id.message_all:
                openAllDialog();
                break;
            case R.id.simpleButtonAdd:
                openDialog(getOpponent());
                break;
        }
    }

    /**
     * An empty field is ignored and the screen stays open so the user can still type a name; only
     * a non-empty sender opens a chat and finishes.
     */
    private void openDialog(String sender) {
        if (!TextUtils.isEmpty(sender)) {
            DrvMessages.showDriverChat(this, sender);
            finish();
        }
    }

    /**
     * The fixed rows open their chat by kind rather than by sender name, and always close this
     * screen afterwards.
     */
    private void openDispDialog(){
        DrvMessages.showChatByKind(this, SenderKind.disp);
        finish();
    }

    private void openAllDialog(){
        DrvMessages.showChatByKind(this, SenderKind.all);
        finish();
    }

    /**
     * Passes the result of the inherited show overload straight back to the caller.
     */
    public static boolean show(Activity parentAct) {
        return show(parentAct, NewMessageAct.class);
    }
}
