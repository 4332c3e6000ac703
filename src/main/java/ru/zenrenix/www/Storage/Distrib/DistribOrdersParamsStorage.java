/*
 * Single shared storage for order distributions, built on CollectionStorage. set reads whether the
 * driver may choose and passes the message on to the base class. The overrides supply the menu
 * title and icon, send the chosen id to the server and open the distributions screen.
 */
package ru.zenrenix.www.Storage.Distrib;

import org.json.JSONObject;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.OrderFilter.CollectionStorage;
import ru.zenrenix.www.ui.MainActivity;

/**
 * Order distributions: how the server hands out orders to the driver
 */
public class DistribOrdersParamsStorage extends CollectionStorage {
    private static final DistribOrdersParamsStorage instance = new DistribOrdersParamsStorage();
    private boolean canSetDistrib = false;

    public static DistribOrdersParamsStorage getInstance() {
        return instance;
    }

    /**
     * The server lets the driver choose the distribution
     */
    public boolean isCanSetDistrib() {
        return canSetDistrib;
    }

    @Override
    public void set(JSONObject m) {
        // A missing can_set reads as false, and this is stored before the base class handles the
        // rest of the message.
        canSetDistrib = m.optBoolean("can_set");
        super.set(m);
    }

    @Override
    protected int getTitle() {
        return R.string.my_distribs;
    }

    @Override
    protected int getIcon() {
        return R.drawable.ic_my_distrib;
    }

    @Override
    protected void send(int id) {
        // The chosen distribution id goes to the server through Network.sendDistrib.
        Network.getInstance().sendDistrib(id);
    }

    @Override
    public void showCollections() {
        MainActivity.distribs();
    }
}
