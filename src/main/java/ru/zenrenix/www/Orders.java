package ru.zenrenix.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.RatingBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.MenuProfilePanel;

/**
 * The driver's orders: lists from the server (free, prior, crew queue, my prior), the offered
 * order, the current order (it is in TaximeterData), history and rating.
 */
public class Orders {
    /** List codes (OrderListFragment.setParkId); a positive code is a parking id */
    public static final int FREE = -1, PRIOR = -2, QUEUE = -3, MY_PRIOR = -4;
    private static final String[] LIST_NAMES = {"free", "prior", "queue", "my_prior"};

    public static final Subject<Integer> freeSizeSubject = BehaviorSubject.createDefault(0).toSerialized();
    public static final Subject<Integer> priorsSizeSubject = BehaviorSubject.createDefault(0).toSerialized();
    public static final Subject<Integer> queuesSizeSubject = BehaviorSubject.createDefault(0).toSerialized();
    public static final Subject<Integer> myPriorsSizeSubject = BehaviorSubject.createDefault(0).toSerialized();
    /** Something in the orders changed (lists, current order, bill): screens should refresh */
    public static final Subject<Boolean> updateSubject = PublishSubject.<Boolean>create().toSerialized();

    private static final HashMap<Integer, ArrayList<OrderListItem>> lists = new HashMap<>();
    private static OrderListItem offer = null;
    private static ArrayList<OrderListItem> history = new ArrayList<>();
    private static int lastOrderId = 0;
    private static boolean showingOrder = false;

    /**
     * "orders": order lists; the lists sent replace the previous ones
     */
    public static void setLists(JSONObject m) {
        Subject<?>[] subjects = {freeSizeSubject, priorsSizeSubject, queuesSizeSubject, myPriorsSizeSubject};
        for (int i = 0; i < LIST_NAMES.length; i++) {
            JSONArray a = m.optJSONArray(LIST_NAMES[i]);
            if (a == null)
                continue;
            ArrayList<OrderListItem> list = parse(a);
            if (i == 0 && list.size() > getList(FREE).size() && lists.containsKey(FREE))
                SoundWrapper.getInstance().playEvent(SoundEvents.FreeOrder);
            lists.put(-1 - i, list);
            ((Subject<Integer>) subjects[i]).onNext(list.size());
        }
        updateSubject.onNext(true);
    }

    private static ArrayList<OrderListItem> parse(JSONArray a) {
        ArrayList<OrderListItem> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            list.add(new OrderListItem(a.optJSONObject(i)));
        return list;
    }

    /**
     * List by code; for a parking id, the free and prior orders of that parking
     */
    public static ArrayList<OrderListItem> getList(int code) {
        if (code < 0)
            return lists.containsKey(code) ? lists.get(code) : new ArrayList<>();
        ArrayList<OrderListItem> res = new ArrayList<>();
        for (int list : new int[]{FREE, PRIOR})
            for (OrderListItem o : getList(list))
                if (o.parkId == code)
                    res.add(o);
        return res;
    }

    /**
     * Order by id: offered, current, from the lists or from history; null: unknown
     */
    public static OrderListItem getOrder(int id) {
        ArrayList<OrderListItem> all = new ArrayList<>();
        if (offer != null) all.add(offer);
        if (getCurrentOrder() != null) all.add(getCurrentOrder());
        for (ArrayList<OrderListItem> list : lists.values()) all.addAll(list);
        all.addAll(history);
        for (OrderListItem o : all)
            if (o.id == id)
                return o;
        return null;
    }

    /**
     * Bundle orders: all known orders with this bundle id
     */
    public static ArrayList<OrderListItem> getBundle(int bundleId) {
        ArrayList<OrderListItem> res = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        for (int list : new int[]{0, FREE, PRIOR, QUEUE, MY_PRIOR})
            for (OrderListItem o : list == 0 ? singleCurrent() : getList(list))
                if (o.orderBundleId == bundleId && !ids.contains(o.id)) {
                    ids.add(o.id);
                    res.add(o);
                }
        return res;
    }

    private static ArrayList<OrderListItem> singleCurrent() {
        ArrayList<OrderListItem> res = new ArrayList<>();
        if (getCurrentOrder() != null) res.add(getCurrentOrder());
        return res;
    }

    public static OrderListItem getCurrentOrder() {
        return Core.getTaximeterData() == null ? null : Core.getTaximeterData().getOrder();
    }

    /**
     * "order_offer": the server offers an order: sound and the order screen
     */
    public static void onOffer(JSONObject m) {
        offer = new OrderListItem(m.optJSONObject("order"));
        SoundWrapper.getInstance().playEvent(SoundEvents.IncomingOrder);
        if (!Core.mainActivityIsNull())
            MainActivity.order(offer.id, Enums.OrderViewActEnum.Offer, 0);
    }

    public static OrderListItem getOffer() {
        return offer;
    }

    /**
     * Answer to the offered order
     */
    public static void answerOffer(boolean accept) {
        if (offer == null)
            return;
        send("order_answer", offer.id, "accept", accept);
        offer = null;
    }

    /**
     * Take an order from a list
     */
    public static void take(int orderId) {
        send("take_order", orderId, null, null);
    }

    /**
     * "order_state": state of the current order, confirmed by the server
     */
    public static void onOrderState(JSONObject m) {
        Enums.OrderState state = Enums.OrderState.valueOf(m.optString("state", "None"));
        JSONObject order = m.optJSONObject("order");
        OrderListItem current = getCurrentOrder();
        if (offer != null && offer.id == m.optInt("order_id"))
            offer = null;
        if (state.isNone()) {
            // order_id 0: the driver has no order (after login), the saved order is no longer his
            if (current != null && (current.id == m.optInt("order_id") || m.optInt("order_id") == 0)) {
                // a calculated order is closed: it can be rated; otherwise the order was withdrawn
                if (Core.getTaximeterData().getBill() != null)
                    lastOrderId = current.id;
                else
                    SoundWrapper.getInstance().playEvent(SoundEvents.Refuse);
                Core.getTaximeterData().setOrder(null, state);
            }
        } else {
            boolean isNew = current == null || current.id != m.optInt("order_id");
            Core.getTaximeterData().setOrder(order != null ? new OrderListItem(order) : current, state);
            if (isNew && !Core.mainActivityIsNull())
                Core.showCurrentOrder();
        }
        updateSubject.onNext(true);
        Core.updateMainActivity();
    }

    /**
     * "Я на месте" (from the order screen and from the map)
     */
    public static void atPlace(Context context) {
        setState(Enums.OrderState.AtPlace);
    }

    /**
     * "Клиент в машине"
     */
    public static void inside() {
        setState(Enums.OrderState.Inside);
    }

    private static void setState(Enums.OrderState state) {
        OrderListItem order = getCurrentOrder();
        if (order != null)
            send("set_order_state", order.id, "state", state.name());
    }

    /**
     * Ask the server to connect the client and the driver by phone
     */
    public static void connectClient() {
        OrderListItem order = getCurrentOrder();
        if (order != null) {
            send("connect_client", order.id, null, null);
            Core.showToast(R.string.order_connect_client_sent);
        }
    }

    /**
     * Close the calculated order (printed: receipt printed)
     */
    public static void closeOrder(boolean printed) {
        OrderListItem order = getCurrentOrder();
        if (order != null)
            send("close_order", order.id, "print_check", printed);
    }

    public static boolean isShowingOrder() {
        return showingOrder;
    }

    public static void setShowingOrder(boolean showing) {
        showingOrder = showing;
    }

    public static boolean isClientNameVisible(Enums.OrderState state, int clientGroupId, boolean isCars) {
        return ServerSettings.isVisibleClientName(state, isCars, clientGroupId);
    }

    /**
     * Line about the SMS to the client; null: no line
     */
    public static String getClientSmsStatus(Activity activity, Order order, Enums.OrderState state, boolean isCars) {
        if (isCars || order.smsStatus <= 0 || order.smsStatus > 2 || state.isBeforeAccepted())
            return null;
        return activity.getString(order.smsStatus == 1 ? R.string.order_sms_sent : R.string.order_sms_delivered);
    }

    /**
     * Line about the callback to the client; null: no line
     */
    public static String getCallBackToClientState(Activity activity, Order order, Enums.OrderState state, boolean isCars) {
        if (isCars || order.callBackState <= 0 || order.callBackState > 3 || state.isBeforeAccepted())
            return null;
        int[] texts = {R.string.order_call_back_calling, R.string.order_call_back_done, R.string.order_call_back_failed};
        return activity.getString(texts[order.callBackState - 1]);
    }

    /**
     * Order history for today (by server time); the answer shows the list
     */
    public static void sendOrdersHistoryReqToday(Activity activity) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(Core.getServerCurrentTimeMillis());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        try {
            Network.getInstance().send("orders_history", new JSONObject().put("from", day.getTimeInMillis()).put("to", Core.getServerCurrentTimeMillis()));
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    /**
     * "orders_history": completed orders; the chosen one opens in the order screen
     */
    public static void onHistory(JSONObject m) {
        JSONArray a = m.optJSONArray("orders");
        history = parse(a == null ? new JSONArray() : a);
        Activity activity = Core.getMainActivity();
        if (activity == null)
            return;
        if (history.isEmpty()) {
            Core.showToast(R.string.order_history_empty);
            return;
        }
        ArrayList<TMDriverClasses.ListItem> items = new ArrayList<>();
        for (OrderListItem o : history) {
            TMDriverClasses.ListItem item = new TMDriverClasses.ListItem();
            item.name = o.getFinishTimeStr() + "  " + o.getSourceAddress(Enums.OrderState.Inside);
            item.icon = R.drawable.ic_order_history;
            item.listener = v -> MainActivity.order(o.id, Enums.OrderViewActEnum.History, o, null);
            items.add(item);
        }
        ListAct.show(activity.getString(R.string.order_history), R.drawable.ic_order_history, activity, items, 0);
    }

    /**
     * The last completed order can be rated while it is not rated
     */
    public static boolean isCanSetRatingForLastOrder() {
        return ServerSettings.isShowRating() && lastOrderId > 0;
    }

    /**
     * Rating window for the last order; the rating goes to the server
     */
    public static void showSetRatingActivity(Activity activity) {
        final int orderId = lastOrderId;
        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        new AlertDialog.Builder(activity).setTitle(R.string.set_rating).setView(ratingBar)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    send("set_rating", orderId, "rating", (int) ratingBar.getRating());
                    lastOrderId = 0;
                    MenuProfilePanel menu = activity.findViewById(R.id.menu_profile_panel);
                    if (menu != null)
                        menu.update(activity);
                    Core.updateMainActivity();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * {"cmd": cmd, "order_id": orderId[, key: value]}
     */
    static void send(String cmd, int orderId, String key, Object value) {
        try {
            JSONObject fields = new JSONObject().put("order_id", orderId);
            if (key != null)
                fields.put(key, value);
            Network.getInstance().send(cmd, fields);
        } catch (JSONException e) {
            Logger.error(e);
        }
    }
}
