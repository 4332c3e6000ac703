/*
 * The order-filter store. It fills in the shared choice logic with the filters title and icon,
 * sends a chosen filter id over the network and opens the filters screen through MainActivity.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.MainActivity;

/**
 * Order filters: the chosen filter decides which orders the server sends
 */
public class OrderFilterStorage extends CollectionStorage {
    /**
     * getInstance always returns this one instance.
     */
    private static final OrderFilterStorage instance = new OrderFilterStorage();

    public static OrderFilterStorage getInstance() {
        return instance;
    }

    @Override
    protected int getTitle() {
        return R.string.my_filters;
    }

    @Override
    protected int getIcon() {
        return R.drawable.ic_my_filter;
    }

    @Override
    protected void send(int id) {
        Network.getInstance().sendOrderFilter(id);
    }

    @Override
    public void showCollections() {
        MainActivity.filters();
    }
}
