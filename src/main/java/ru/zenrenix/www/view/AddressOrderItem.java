/*
 * Shows one order's route as a row: the pickup address with its description, distance and time,
 * any intermediate stops, the destination, and call, chat and route buttons. The owner creates the
 * row with an activity, sets each button's listener and visibility through the package-level
 * setters, then calls update with an order. The setters only store values, so they take effect on
 * the next update. The row view is inflated once and reused, while the stop rows are rebuilt on
 * every update.
 */
package ru.zenrenix.www.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.www.Order;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

/**
 * Строка адреса заказа
 */
public class AddressOrderItem {
    /** Активность */
    protected Activity activity = null;
    /** Обработчик события нажатия на кнопку перехода в навигатор */
    private View.OnClickListener navButtonOnClickListener = null;
    /** Показывать кнопку звонка */
    private boolean isVisibleCall = true;

    /** Строка заказа */
    protected View view;

    private boolean isVisibleNav = true;
    private boolean isVisibleChat = true;
    private View.OnClickListener callButtonOnClickListener = null;
    private View.OnClickListener chatButtonOnClickListener = null;

    /**
     * @return Строка заказа
     */
    public View getView() {
        return view;
    }

    /**
     * Конструктор
     */
    @SuppressLint("InflateParams")
    AddressOrderItem(Activity activity) {
        this.activity = activity;
        // Inflates the layout once with no parent; getView returns this same view for the life of
        // the object.
        LayoutInflater inflater = LayoutInflater.from(activity);
        view = inflater.inflate(R.layout.row_order_address, null);
    }

    /**
     * Задать обработчик нажатия на кнопку перехода в навигатор
     *
     * @param hide Скрыть кнопку (видимость инвертируется)
     * @param listener Обработчик
     */
    void setNavButtonOnClickListener(Boolean hide, View.OnClickListener listener) {
        navButtonOnClickListener = listener;
        // Takes a hide flag, the opposite of the other two setters: passing true stores
        // isVisibleNav as false. Even when visible, the route button appears only if
        // Preferences.isUseNavigator() is also true at update time.
        isVisibleNav = !hide;
    }

    void setCallButtonOnClickListener(boolean visible, View.OnClickListener listener) {
        isVisibleCall = visible;
        callButtonOnClickListener = listener;
    }

    void setChatButtonOnClickListener(boolean visible, View.OnClickListener listener) {
        isVisibleChat = visible;
        this.chatButtonOnClickListener = listener;
    }

    /**
     * Обновить данные
     *
     * @param order Заказ
     * @param state Состояние заказа
     * @param showDest Разрешить отображение адреса назначения для больших систем при закрепленных заказах
     */
    public void update(Order order, Enums.OrderState state, boolean showDest) {

        String fullAddres = order.getSourceAddress(state);

        setTextAndVisible(R.id.tv_source, fullAddres, true, Preferences.getOrderAddressTextSize());
        setTextAndVisible(R.id.tv_source_desc,
                order.sourcePointDescription,
                !TextUtils.isEmpty(order.sourcePointDescription), Preferences.getOrderDescriptionTextSize());
        // Distance is shown only when the server sorts by distance, the distance passed through
        // Utils.RoundSumm with 2 is above zero, and the state is still before acceptance;
        // otherwise the view is hidden.
        setTextAndVisible(R.id.tv_dist,
                order.getDistFromCrewText(),
                ServerSettings.isSortedByDistance() && Utils.RoundSumm(order.distFromCrew, 2) > 0 && state.isBeforeAccepted(), Preferences.getOrderDescriptionTextSize());
        setTextAndVisible(R.id.tv_date, order.getSourceTimeStr(), order.isShowSourceTime, Preferences.getOrderAddressTextSize());
        LinearLayout layoutStop = view.findViewById(R.id.stop);
        // Old stop rows are cleared first because update can run many times on the same view and
        // would otherwise append the stops again. With no stops the container stays empty.
        layoutStop.removeAllViews();
        boolean isVisibleStop = order.stops.length > 0;

        for (String stopAddr : order.stops) {
            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            // This local view shadows the row field, so findViewById here searches only the new
            // stop row.
            View view = layoutInflater.inflate(R.layout.row_order_stop, null);
            TextView textStop = view.findViewById(R.id.tv_stop);
            textStop.setText(stopAddr);
            layoutStop.addView(view);
        }

        // The destination needs both order.isVisibleDest for this state and showDest and a
        // non-empty address; its description and marker icon follow this flag.
        boolean isVisibleDest = order.isVisibleDest(state, showDest) && !order.destAddress.isEmpty();

        setTextAndVisible(R.id.tv_dest, order.destAddress, isVisibleDest, Preferences.getOrderAddressTextSize());
        setTextAndVisible(R.id.tv_dest_desc, order.destPointDescription, !TextUtils.isEmpty(order.destPointDescription) && isVisibleDest, Preferences.getOrderDescriptionTextSize());
        if (isVisibleDest) {
            view.findViewById(R.id.iv_dest).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.iv_dest).setVisibility(View.GONE);
        }
        // The vertical connector is hidden only when there is neither a stop nor a destination,
        // leaving just the pickup address.
        if (!isVisibleDest && !isVisibleStop)
            view.findViewById(R.id.verticalView).setVisibility(View.GONE);
        else
            view.findViewById(R.id.verticalView).setVisibility(View.VISIBLE);

        // Listeners are set even on hidden buttons, and a null listener clears an earlier one.
        setButton(view, R.id.makeCallButton, isVisibleCall, callButtonOnClickListener);
        setButton(view, R.id.chatButton, isVisibleChat, chatButtonOnClickListener);
        setButton(view, R.id.routeButton, (isVisibleNav && Preferences.isUseNavigator()), navButtonOnClickListener);
    }

    private void setButton(View view, int id, boolean visible, View.OnClickListener clickListener) {
        ImageView imageView = view.findViewById(id);

        if (imageView != null) {
            imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
            imageView.setOnClickListener(clickListener);
        }
    }

    /**
     * Установить текст и видимость вьюхи
     * @param resId          идентификатор ресурса вьюхи
     * @param text           вставляемый текст
     * @param visible        видимость вьюхи
     * @param textSizeResId ресурс размера текста
     */
    private void setTextAndVisible(int resId, String text, boolean visible, int textSizeResId) {
        // Returns silently when the id is absent. Text and size are set only when visible, so a
        // hidden view keeps the text from an earlier update. getDimension yields pixels, hence
        // COMPLEX_UNIT_PX, and a size id of zero or less leaves the current size.
        TextView view = this.view.findViewById(resId);
        if (view == null) {
            return;
        }
        if (visible) {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
            if (textSizeResId > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(textSizeResId));
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
