/*
 * Shows one order and the single action button that fits how the order was opened. setOrderData
 * records the order id, the opening mode and a list flag. getOrder then resolves the order from an
 * item passed in, the offer, the current order or a lookup by id. update rebuilds the card and
 * buttons from that order. While resumed, the fragment follows Orders.updateSubject, so changes in
 * Orders redraw it. The back key returns to the list or tab the order came from.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.view.OrderHistInfoView;
import ru.zenrenix.www.view.OrderInfoView;

/**
 * Order screen: the order card and the actions allowed by where it was opened from
 * (offer: accept or refuse; list: take; current: "на месте", "клиент в машине"), and the way
 * to the order's combined set
 */
public class OrderFragment extends CommonFragment {
    private int orderId;
    private Enums.OrderViewActEnum act = Enums.OrderViewActEnum.View;
    private int flag;
    private OrderListItem item = null;
    private Disposable updates;

    public void setOrderData(int orderId, Enums.OrderViewActEnum act, int flag) {
        this.orderId = orderId;
        this.act = act;
        this.flag = flag;
        // Clears an item left over from an earlier call with an item, so getOrder looks the order
        // up again.
        this.item = null;
        update();
    }

    /**
     * An order that is in no list (completed): it is shown itself
     */
    public void setOrderData(int orderId, Enums.OrderViewActEnum act, OrderListItem item) {
        setOrderData(orderId, act, 0);
        // Set after the first overload, which clears item, and then drawn again with it.
        this.item = item;
        update();
    }

    /**
     * State with which an order opened this way is shown
     */
    static Enums.OrderState getState(Enums.OrderViewActEnum act) {
        switch (act) {
            case Offer: return Enums.OrderState.NewOrder;
            case Take: return Enums.OrderState.None;
            case Current: return Core.getTaximeterData().getOrderState();
            case History: return Enums.OrderState.Inside;
            // Modes not listed, such as View, show the order as accepted.
            default: return Enums.OrderState.Accepted;
        }
    }

    private OrderListItem getOrder() {
        if (item != null)
            return item;
        if (act == Enums.OrderViewActEnum.Offer)
            return Orders.getOffer();
        // Example: act Take with orderId 17 looks up order 17 in Orders; act Offer ignores orderId
        // and shows the pending offer.
        return act == Enums.OrderViewActEnum.Current ? Orders.getCurrentOrder() : Orders.getOrder(orderId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed in onResume and disposed in onPause, so changes in Orders redraw only a
        // resumed fragment, on the main thread.
        updates = Orders.updateSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(changed -> update());
    }

    @Override
    public void onPause() {
        super.onPause();
        updates.dispose();
    }

    @Override
    public void update() {
        if (getView() == null)
            return;
        OrderListItem order = getOrder();
        FrameLayout container = getView().findViewById(R.id.order_container);
        // The card is rebuilt from scratch on each update; the accept button is hidden first and
        // shown again only when a case below applies.
        container.removeAllViews();
        Button accept = getView().findViewById(R.id.btnAccept);
        // The combined-orders button needs a positive bundle id and is hidden in history.
        setViewVisibility(R.id.btnBundle, order != null && order.orderBundleId > 0 && act != Enums.OrderViewActEnum.History);
        setViewVisibility(R.id.btnRefuse, order != null && act == Enums.OrderViewActEnum.Offer);
        setViewVisibility(accept, false);
        // With no order, the buttons stay hidden and the container stays empty.
        if (order == null)
            return;
        Enums.OrderState state = getState(act);
        OrderInfoView info = act == Enums.OrderViewActEnum.History ? new OrderHistInfoView(getActivity()) : new OrderInfoView(getActivity());
        info.setOrientation(LinearLayout.VERTICAL);
        container.addView(info);
        if (info instanceof OrderHistInfoView) {
            ((OrderHistInfoView) info).setOrder(getActivity(), order);
        } else {
            info.setActivity(getActivity());
            info.setOrder(order, state, false);
        }

        getView().findViewById(R.id.btnBundle).setOnClickListener(v -> MainActivity.combinedOrderList(order.id, act, flag));
        getView().findViewById(R.id.btnRefuse).setOnClickListener(v -> {
            Orders.answerOffer(false);
            ((MainActivity) getActivity()).setNavigationToHome();
            ((MainActivity) getActivity()).home();
        });
        int text = 0;
        View.OnClickListener action = null;
        if (act == Enums.OrderViewActEnum.Offer) {
            text = R.string.order_accept;
            action = v -> Orders.answerOffer(true);
        } else if (act == Enums.OrderViewActEnum.Take && order.crewCanGetOrder && Orders.getList(flag).contains(order)) {
            text = R.string.order_take;
            action = v -> Orders.take(order.id);
        } else if (act == Enums.OrderViewActEnum.Current && state.isAccepted()) {
            text = R.string.order_at_place;
            action = v -> Orders.atPlace(getContext());
        } else if (act == Enums.OrderViewActEnum.Current && state == Enums.OrderState.AtPlace) {
            text = R.string.order_inside;
            action = v -> Orders.inside();
        }
        if (action != null) {
            accept.setText(text);
            accept.setOnClickListener(action);
            setViewVisibility(accept, true);
        }
    }

    /**
     * Back from an order taken from a list: to that list (flag: its code or parking id); from
     * a crew's order: to the orders tab
     */
    @Override
    public boolean backKeyDown() {
        if (super.backKeyDown())
            return true;
        // Reports whatever MainActivity.orderList returns as the handled result.
        if (act == Enums.OrderViewActEnum.Take)
            return ((MainActivity) getActivity()).orderList(flag);
        if (act == Enums.OrderViewActEnum.View)
            return MainActivity.order();
        return false;
    }
}
