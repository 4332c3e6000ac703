/*
 * Holds the service list of the current order's tariff and turns it into choice-list items whose
 * click adds that service to the given TaximeterData.
 */
package ru.zenrenix.www.script;

import java.util.ArrayList;

import ru.zenrenix.www.Order;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Utils;

/**
 * Tariff service buttons of the current order: a pressed button adds the service to the taximeter sum
 */
public class ScriptManager {
    private ArrayList<Order.Service> buttons = new ArrayList<>();

    public void setTariff(Order.Tariff tariff) {
        // The tariff's own list object is kept, not copied; with no tariff the list is empty.
        buttons = tariff == null ? new ArrayList<>() : tariff.services;
    }

    public ArrayList<TMDriverClasses.ListItem> getListItems(TaximeterData taximeter) {
        ArrayList<TMDriverClasses.ListItem> items = new ArrayList<>();
        for (Order.Service service : buttons) {
            TMDriverClasses.ListItem item = new TMDriverClasses.ListItem();
            item.name = service.name + " +" + Utils.amnt2Str(service.sum);
            // Each click adds the service once more, so two taps add it twice.
            item.listener = v -> taximeter.addService(service);
            items.add(item);
        }
        return items;
    }
}
