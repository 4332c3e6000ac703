/*
 * Lists the fixed shifts kept by ShiftManager, one line each; the shift flagged isWork is wrapped
 * in the current-shift text. From onCreate to onDestroy the screen is ShiftManager's fixed-shifts
 * listener, and it asks the server for the schedule once on create. Each change reported by
 * ShiftManager rereads the list through update().
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;

/**
 * Fixed shifts: the server's shift schedule, the current shift marked
 */
public class FixedShiftAct extends CommonListAct {

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, FixedShiftAct.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set before the request is sent, so the answer reaches update().
        ShiftManager.setFixedShiftsListener(this::update);
        Network.getInstance().sendFixedShiftsReq();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only on destroy, so the list also follows changes while the screen is in the
        // background.
        ShiftManager.setFixedShiftsListener(null);
    }

    @Override
    protected Object getListItem(int position) {
        return ShiftManager.getFixedShifts().get(position);
    }

    @Override
    protected void configureView(int position, View view) {
        // For example, the shift with isWork set shows its toString() inside s_current_shift;
        // every other shift shows only its toString().
        ShiftList.Shift shift = (ShiftList.Shift) getListItem(position);
        ((TextView) view.findViewById(R.id.text)).setText(shift.isWork ? getString(R.string.s_current_shift, shift.toString()) : shift.toString());
    }

    @Override
    protected int getListCount() {
        return ShiftManager.getFixedShifts().size();
    }

    /**
     * Rows are for reading only: a tap does nothing.
     */
    @Override
    protected void onClickItem(int position, View view) {
    }

    @Override
    protected int getCaptionResource() {
        return R.string.menu_shift;
    }

    @Override
    protected int getRowLayoutResource() {
        // One line of text per shift.
        return R.layout.simple_list_1row;
    }

    @Override
    protected int getTextNotDataResource() {
        return R.string.s_no_shift;
    }
}
