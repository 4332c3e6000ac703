/*
 * Keeps a set of choices sent by the server, plus the current choice, and turns them into rows for
 * a choice list. Subclasses supply the title, the icon, how a choice is sent and how the screen
 * opens. set replaces the items and notifies the listener. getListItems builds rows whose click
 * handlers record the choice locally and send it. items and ids are parallel lists, so the same
 * index holds an item and its id.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * A set from the server from which the driver chooses one item (order filters, distributions)
 */
public abstract class CollectionStorage {
    private final ArrayList<TMDriverClasses.ListItem> items = new ArrayList<>();
    private final ArrayList<Integer> ids = new ArrayList<>();
    private int currentId = 0;
    private UpdateListener updateListener = null;

    protected abstract int getTitle();

    protected abstract int getIcon();

    /**
     * The choice goes to the server
     */
    protected abstract void send(int id);

    /**
     * Open the choice screen
     */
    public abstract void showCollections();

    /**
     * {"items": [{"id", "name"}], "current": id}
     */
    public void set(JSONObject m) {
        // Both lists are cleared together so that their indexes keep matching.
        items.clear();
        ids.clear();
        JSONArray list = m.optJSONArray("items");
        for (int i = 0; list != null && i < list.length(); i++) {
            TMDriverClasses.ListItem item = new TMDriverClasses.ListItem();
            item.name = list.optJSONObject(i).optString("name");
            item.icon = getIcon();
            items.add(item);
            ids.add(list.optJSONObject(i).optInt("id"));
        }
        // A missing "current" gives 0, which checks no row unless some item has id 0.
        currentId = m.optInt("current");
        if (updateListener != null)
            updateListener.update();
    }

    public boolean isVisibleCollection() {
        return !items.isEmpty();
    }

    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    /**
     * Header (disabled item) and items; the chosen one is checked
     */
    public ArrayList<TMDriverClasses.ListItem> getListItems(Activity activity) {
        ArrayList<TMDriverClasses.ListItem> res = new ArrayList<>();
        TMDriverClasses.ListItem title = new TMDriverClasses.ListItem();
        title.name = activity.getString(getTitle());
        title.enabled = false;
        res.add(title);
        for (int i = 0; i < items.size(); i++) {
            final int id = ids.get(i);
            TMDriverClasses.ListItem item = items.get(i);
            // The same item objects are reused on every call, so checked and listener are
            // overwritten on them each time.
            item.checked = id == currentId;
            item.listener = v -> {
                // The choice is recorded locally before the server answers; a later set replaces
                // it with the server's current value.
                currentId = id;
                send(id);
            };
            res.add(item);
        }
        return res;
    }
}
