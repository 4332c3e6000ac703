/*
 * Lays out, in a scroll view built in code, one order card per order sharing the given order's
 * orderBundleId. setData stores the order id and the way the order was opened, and update rebuilds
 * the list. Each card's state comes from OrderFragment.getState for that way.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.view.OrderInfoView;

/**
 * Orders of the combined set the order belongs to: time, set type, pickup address, distance and
 * comments of each
 */
public class CombinedOrdersFragment extends CommonFragment {
    private int orderId;
    private Enums.OrderViewActEnum act = Enums.OrderViewActEnum.View;
    private LinearLayout list;

    public void setData(int orderId, Enums.OrderViewActEnum act, int flag) {
        this.orderId = orderId;
        this.act = act;
        // Called before the view exists, this only stores the data; onViewCreated runs update
        // again to draw it.
        update();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getContext());
        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        update();
    }

    @Override
    public void update() {
        OrderListItem order = Orders.getOrder(orderId);
        // Also stops when Orders no longer knows the order, leaving the last drawn list in place.
        if (getView() == null || order == null)
            return;
        // Cleared first so repeated updates do not stack duplicate cards.
        list.removeAllViews();
        for (OrderListItem o : Orders.getBundle(order.orderBundleId)) {
            OrderInfoView info = new OrderInfoView(getActivity());
            info.setOrientation(LinearLayout.VERTICAL);
            list.addView(info);
            info.setActivity(getActivity());
            info.setTypeInfo(OrderInfoView.SPECIAL_INFO, false);
            info.setOrder(o, OrderFragment.getState(act), false);
        }
    }
}
