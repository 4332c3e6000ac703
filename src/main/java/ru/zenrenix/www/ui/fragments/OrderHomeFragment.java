/*
 * Hosts one child fragment under TAG_CHILD and picks it again on every update. For the current
 * order, the child is the bill, the taximeter or the order screen; otherwise it is an order list.
 * update runs on view creation, on resume, and on each Orders.updateSubject event while resumed.
 * showList and showChild record shownList and childKey, so a repeated choice only refreshes the
 * existing child instead of replacing it. Panel taps go to backKeyDown and showList, and
 * Orders.setShowingOrder records whether the current order is on screen.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.OrderListContract;
import ru.zenrenix.www.view.OrderHomeNavigationPanel;

/**
 * Orders tab: the current order (until the client boards, the order screen; then the taximeter;
 * after calculation, the bill), the crew's queue and my pre-orders; the bar: back to the order,
 * queue, pre-orders, alarm
 */
public class OrderHomeFragment extends CommonFragment {
    /**
     * Tag that showChild uses to find the single child fragment again.
     */
    private static final String TAG_CHILD = "ORDER_HOME_CHILD";
    private OrderHomeNavigationPanel navPanel;
    /** Shown list (Orders.QUEUE, Orders.MY_PRIOR); 0: the current order */
    private int shownList = 0;
    /** What is shown: "list-3", "bill", "taximeter", "order" */
    private String childKey = null;
    /**
     * Subscription that exists only between onResume and onPause.
     */
    private Disposable updates;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navPanel = view.findViewById(R.id.nav_panel);
        navPanel.subject();
        navPanel.setOnClickListener(new OrderHomeNavigationPanel.OnPanelClickListener() {
            @Override
            public void onClickBack() {
                backKeyDown();
            }

            @Override
            public void onClickQueue() {
                showList(Orders.QUEUE);
            }

            @Override
            public void onClickPrior() {
                showList(Orders.MY_PRIOR);
            }

            @Override
            public void onClickAlarm(boolean isLong) {
                Core.alarm();
            }
        });
        navPanel.updateAlarmButton(view.findViewById(R.id.topmostView));
        // This call and the one in onResume both run; showChild's key check makes the second call
        // refresh the child rather than replace it.
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new subscription is made on each resume; events are moved to the main thread because
        // update touches views and fragments.
        updates = Orders.updateSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(changed -> update());
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the resume subscription so a paused fragment stops reacting; onResume creates a
        // fresh one.
        updates.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The order is no longer reported as shown once the view is gone.
        Orders.setShowingOrder(false);
    }

    /**
     * The current order; without one, the crew's queue (or my pre-orders if the queue is empty)
     */
    @Override
    public void update() {
        // Without a view there is no container for the child, so nothing is done.
        if (getView() == null)
            return;
        // A chosen list stays while there is no order, or while
        // OrderListFragment.isShowedOrderList is true. That flag is set in the list's onResume and
        // cleared only in backKeyDown here. So a queue opened during an order keeps showing until
        // back is pressed.
        if (shownList != 0 && (OrderListFragment.isShowedOrderList || !Core.isExistOrder())) {
            showList(shownList);
            return;
        }
        TaximeterData taximeter = Core.getTaximeterData();
        if (taximeter == null || !taximeter.isExistOrder()) {
            // An empty queue with needShowPriorOrders true gives MY_PRIOR; in every other case the
            // queue is shown, even when empty.
            showList(Orders.getList(Orders.QUEUE).isEmpty() && Core.needShowPriorOrders() ? Orders.MY_PRIOR : Orders.QUEUE);
            return;
        }
        // Clearing the list code lets later updates return to the order instead of holding a list.
        shownList = 0;
        Orders.setShowingOrder(true);
        navPanel.updateSelectedItem(OrderHomeNavigationPanel.BACK);
        // The checks run in order: a bill wins over the taximeter state, and the order screen is
        // the fallback when the client is not inside.
        if (taximeter.getBill() != null)
            showChild(new BillFragment(), "bill");
        else if (taximeter.getOrderState().isInside())
            showChild(new TaximeterFragment(), "taximeter");
        else {
            OrderFragment order = new OrderFragment();
            order.setOrderData(taximeter.getOrderId(), Enums.OrderViewActEnum.Current, 0);
            showChild(order, "order");
        }
    }

    private void showList(int code) {
        shownList = code;
        Orders.setShowingOrder(false);
        // Any code other than QUEUE highlights the pre-orders item.
        navPanel.updateSelectedItem(code == Orders.QUEUE ? OrderHomeNavigationPanel.QUEUE : OrderHomeNavigationPanel.PRIOR);
        // Only a host implementing OrderListContract is told which list is showing.
        if (getActivity() instanceof OrderListContract)
            ((OrderListContract) getActivity()).showingMyOrderList(code);
        OrderListFragment list = new OrderListFragment();
        list.setParkId(code);
        // The key carries the list code, so switching between the queue and pre-orders replaces
        // the child instead of just updating it.
        showChild(list, "list" + code);
    }

    /**
     * The same screen is only updated
     */
    private void showChild(CommonFragment child, String key) {
        // Null before any child has been added.
        CommonFragment shown = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_CHILD);
        // Same key with a child present: the existing child is updated and the freshly built child
        // argument is discarded.
        if (shown != null && key.equals(childKey)) {
            shown.update();
            return;
        }
        childKey = key;
        replaceFragment(R.id.fragment_order_home_container, child, TAG_CHILD);
    }

    /**
     * From a list: to the current order if there is one, else to the main tab
     */
    @Override
    public boolean backKeyDown() {
        // The child gets the back key first.
        if (backKeyDownCurrentFragment())
            return true;
        // From a list while an order exists, back returns to the order. The static flag is cleared
        // so the first check in update does not keep the list.
        if (shownList != 0 && Core.isExistOrder()) {
            shownList = 0;
            OrderListFragment.isShowedOrderList = false;
            update();
            return true;
        }
        // Requires the host to be MainActivity; the cast throws otherwise.
        MainActivity activity = (MainActivity) getActivity();
        activity.setNavigationToHome();
        return activity.home();
    }
}
