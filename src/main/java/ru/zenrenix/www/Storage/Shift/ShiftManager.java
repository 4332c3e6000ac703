package ru.zenrenix.www.Storage.Shift;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import io.reactivex.subjects.BehaviorSubject;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.UpdateListener;

/**
 * The driver's shift: current shift from the server, start and end of the shift, the last shift list
 */
public class ShiftManager {
    /**
     * Whether the driver is on shift; a new subscriber gets the current value at once
     */
    public static final BehaviorSubject<Boolean> updateCurrentShiftSubject = BehaviorSubject.createDefault(false);

    private static ShiftList.Shift currentShift = null;
    private static ShiftList shiftList = new ShiftList(null);
    private static ShiftList fixedShifts = new ShiftList(null);
    private static UpdateListener fixedShiftsListener = null;

    public static boolean getOnShift() {
        return currentShift != null;
    }

    /**
     * Current shift from the server (null: no shift)
     */
    public static void setCurrentShift(ShiftList.Shift shift) {
        currentShift = shift;
        updateCurrentShiftSubject.onNext(shift != null);
        Core.updateHome();
    }

    public static void startShift(int shiftId) {
        Network.getInstance().sendStartShift(shiftId);
    }

    public static void offShift() {
        Network.getInstance().sendStopShift();
    }

    /**
     * The driver starts and ends the shift himself
     */
    public static boolean isVisibleStartFinish() {
        return ServerSettings.isCanStartShift();
    }

    /**
     * Shift list from the server: the shift choice gets it (Core.shiftListSubject)
     */
    public static void setShiftList(ShiftList list) {
        shiftList = list;
        Core.shiftListSubject.onNext(list);
    }

    public static ShiftList getShiftList() {
        return shiftList;
    }

    /**
     * "Смена: <name>" and its hours; null: no shift
     */
    public static Spannable getCurShiftInfo(Context context) {
        if (currentShift == null)
            return null;
        SpannableStringBuilder sb = new SpannableStringBuilder(context.getString(R.string.s_shift)).append(' ');
        int start = sb.length();
        sb.append(currentShift.name);
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb.append('\n').append(currentShift.start).append(" - ").append(currentShift.end);
    }

    /**
     * Schedule of fixed shifts (FixedShiftAct)
     */
    public static void setFixedShifts(ShiftList list) {
        fixedShifts = list;
        if (fixedShiftsListener != null)
            fixedShiftsListener.update();
    }

    public static ShiftList getFixedShifts() {
        return fixedShifts;
    }

    public static void setFixedShiftsListener(UpdateListener listener) {
        fixedShiftsListener = listener;
    }
}
