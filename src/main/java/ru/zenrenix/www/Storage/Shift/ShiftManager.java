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
 * Смена водителя: текущая смена от сервера, начало и конец смены, последний список смен
 */
public class ShiftManager {
    /**
     * На смене ли водитель; новый подписчик сразу получает текущее значение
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
     * Текущая смена от сервера (null — смены нет)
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
     * Водитель сам начинает и заканчивает смену
     */
    public static boolean isVisibleStartFinish() {
        return ServerSettings.isCanStartShift();
    }

    /**
     * Список смен от сервера: его получает выбор смены (Core.shiftListSubject)
     */
    public static void setShiftList(ShiftList list) {
        shiftList = list;
        Core.shiftListSubject.onNext(list);
    }

    public static ShiftList getShiftList() {
        return shiftList;
    }

    /**
     * "Смена: <название>" и её часы; null — смены нет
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
     * Расписание фиксированных смен (FixedShiftAct)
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
