/*
 * Shows the orders of one list code, parkId, in a ListView. Each update re-reads
 * Orders.getList(parkId) and tells the adapter to redraw. update runs at view creation, on resume,
 * and on each Orders.updateSubject event while resumed. setParkId should be called before the view
 * is created. onResume sets the static flag that OrderHomeFragment reads to keep a list on screen.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Utils;

/**
 * Order list: free, pre-orders, the crew's queue, my pre-orders or a parking's orders
 * (list code Orders.FREE... or parking id). A tapped order opens on the order screen.
 */
public class OrderListFragment extends CommonFragment {
    /** An order list is shown (reset when the driver opens the orders tab himself) */
    public static boolean isShowedOrderList = false;

    /**
     * Orders.FREE is used when setParkId is never called.
     */
    private int parkId = Orders.FREE;
    /**
     * update replaces this reference, and the adapter reads the field on every call, so it sees
     * the new list.
     */
    private ArrayList<OrderListItem> orders = new ArrayList<>();
    private BaseAdapter adapter;
    private Disposable updates;

    public void setParkId(int parkId) {
        this.parkId = parkId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return orders.size();
            }

            @Override
            public OrderListItem getItem(int position) {
                return orders.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row id is the order id; the click listener casts it back to int for
                // MainActivity.order.
                return getItem(position).id;
            }

            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Existing rows are reused; a row is inflated only when the ListView has none to
                // recycle.
                if (row == null)
                    row = getLayoutInflater().inflate(R.layout.simple_list_row, parent, false);
                OrderListItem o = getItem(position);
                ((TextView) row.findViewById(R.id.tv_text)).setText(o.getSourceAddress(Enums.OrderState.None));
                ((TextView) row.findViewById(R.id.tv_time)).setText(o.isShowSourceTime ? o.getSourceTimeStr() : "");
                // With an empty destination and an amount of 150 the info line is "150"; with a
                // destination A it is "A · 150".
                String info = o.destAddress;
                // A zero or negative amount is left out of the info line.
                if (o.amount > 0)
                    info += (info.isEmpty() ? "" : " · ") + Utils.amnt2Str(o.amount);
                ((TextView) row.findViewById(R.id.tv_info)).setText(info);
                return row;
            }
        };
        ListView list = view.findViewById(R.id.linearLayout);
        list.setAdapter(adapter);
        TextView noData = view.findViewById(R.id.tv_no_data);
        noData.setText(R.string.order_list_empty);
        // The "empty list" text is shown whenever the adapter count is 0.
        list.setEmptyView(noData);
        // Orders in the crew's queue and my pre-orders open for viewing; any other list opens them
        // for taking. The list code is passed along.
        list.setOnItemClickListener((parent, row, position, id) -> MainActivity.order((int) id,
                parkId == Orders.QUEUE || parkId == Orders.MY_PRIOR ? Enums.OrderViewActEnum.View : Enums.OrderViewActEnum.Take, parkId));
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Static and shared by every instance; nothing in this class resets it.
        isShowedOrderList = true;
        updates = Orders.updateSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(changed -> update());
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop while paused; onResume subscribes again.
        updates.dispose();
    }

    @Override
    public void update() {
        // The parent may call update before this view exists; then there is no adapter yet.
        if (adapter == null)
            return;
        orders = Orders.getList(parkId);
        adapter.notifyDataSetChanged();
    }
}
