/*
 * Keeps the driver's single current order with its state, meter readings and server bill, and
 * stores them through OrderStorage as one OrderBox after each change so that load can restore
 * them. Location updates feed distance and speed. Distance is split into city and out-of-city
 * kilometres by the polygons from CityRanges, and speed completes a requested stop. calc stops the
 * meter and sends the totals, and the server's bill then arrives through setBill.
 */
package ru.zenrenix.www.service;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Bill.Bill;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Order;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.Storage.Zone.ZonesStorage;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.script.ScriptManager;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.Utils;

/**
 * Текущий заказ водителя, его состояние и таксометр: время, расстояние (в городе и за городом по
 * границам городов), скорость и сумма по тарифу заказа; счёт от сервера. Хранится между
 * запусками через OrderStorage.
 */
public class TaximeterData {
    /** Ниже этой скорости (км/ч) машина стоит: запрошенная остановка таксометра наступает */
    static final float STOP_SPEED = 5;

    /**
     * Показания таксометра заказа
     */
    public static class Meter implements Serializable {
        TaximeterState state = TaximeterState.Inited;
        /**
         * Set when a stop was asked for while the car still moves; updateLocation completes the
         * stop once speed drops below STOP_SPEED.
         */
        boolean stoppingMode;
        /** Время счёта до последнего пуска, мс */
        long timeMs;
        /** Когда пущен (SystemClock.elapsedRealtime), пока считает */
        long startedAt;
        double distanceKm, countryDistanceKm;
        /**
         * Services added during the trip; the same service may appear several times, and each copy
         * is charged.
         */
        final ArrayList<Order.Service> services = new ArrayList<>();
    }

    private final ScriptManager scriptManager;
    private final ZonesStorage zonesStorage;
    private final CityRanges cityRanges;

    private OrderListItem order = null;
    private Enums.OrderState orderState = Enums.OrderState.None;
    private Meter meter = new Meter();
    private Bill bill = null;
    /**
     * Current speed in km/h; it is not part of Meter, so it is not stored and is 0 after a
     * restart.
     */
    private float speed = 0;

    public TaximeterData(Context context, ScriptManager scriptManager, ZonesStorage zonesStorage, CityRanges cityRanges) {
        Core.setTaximeterData(this);
        this.scriptManager = scriptManager;
        this.zonesStorage = zonesStorage;
        this.cityRanges = cityRanges;
    }

    /**
     * Восстановить текущий заказ, сохранённый до перезапуска
     */
    public void load() {
        // OrderBox.isBorder is always false, so every stored box passes and the last one read
        // becomes the current order.
        for (OrderBox box : OrderStorage.getInstance().loadOrderBoxes())
            if (!box.isBorder()) {
                order = box.order;
                orderState = box.state;
                meter = box.meter;
                bill = box.bill;
                scriptManager.setTariff(order.tariff);
            }
    }

    private void save() {
        if (order != null)
            OrderStorage.getInstance().saveOrderBox(order.id, new OrderBox(order, orderState, meter, bill));
    }

    public AttributesStorage getAttributesStorage() {
        return AttributesStorage.getInstance();
    }

    public DriverInfo getDrvInfo() {
        return DriverInfo.getInstance();
    }

    public OrderListItem getOrder() {
        return order;
    }

    public int getOrderId() {
        return order == null ? 0 : order.id;
    }

    public Enums.OrderState getOrderState() {
        return orderState;
    }

    public boolean isExistOrder() {
        return order != null;
    }

    /**
     * Новое состояние текущего заказа (null — заказа больше нет); другой заказ начинает таксометр
     * и счёт заново
     */
    public void setOrder(OrderListItem newOrder, Enums.OrderState state) {
        // Only a change to another order or to none discards the old stored box and resets meter
        // and bill; a new state for the same id keeps the running meter.
        if (order != null && (newOrder == null || newOrder.id != order.id)) {
            OrderStorage.getInstance().removeOrder(order.id, order.id, false);
            meter = new Meter();
            bill = null;
        }
        order = newOrder;
        orderState = newOrder == null ? Enums.OrderState.None : state;
        scriptManager.setTariff(newOrder == null ? null : newOrder.tariff);
        save();
    }

    /**
     * Есть ли чат с клиентом этого заказа (только у текущего заказа)
     */
    public boolean isExistClientChat(int orderId) {
        return order != null && order.id == orderId && order.clientChat;
    }

    /**
     * Можно позвонить в службу, создавшую текущий заказ
     */
    public boolean isCanCallCreatorTaxiPhone() {
        return order != null && order.isOECOrder() && !Utils.isEmpty(order.creatorTaxiPhone);
    }

    /**
     * Число спутников важно только самому GPS (GPSLocationManager)
     */
    public void setSatellitesCount(int count) {
    }

    // Таксометр

    public TaximeterState getTaximeterState() {
        return meter.state;
    }

    public boolean isStoppingMode() {
        return meter.stoppingMode;
    }

    /**
     * Пауза вместо остановки (по тарифу)
     */
    public boolean isUsePause() {
        return order != null && order.tariff.usePause;
    }

    /**
     * Пуск; при тарифе с паузой пущенный таксометр встаёт на паузу
     */
    public void startOrPause() {
        // A press on a running meter pauses it only when the tariff uses pause, and otherwise
        // changes nothing. A restart sets a new startedAt, while timeMs and the distances keep
        // their totals.
        if (meter.state.isStarted()) {
            if (isUsePause())
                stop();
        } else {
            meter.state = TaximeterState.Started;
            meter.stoppingMode = false;
            meter.startedAt = SystemClock.elapsedRealtime();
        }
        save();
    }

    /**
     * Остановка: наступает, как только машина стоит
     */
    public void setStopMode() {
        if (!meter.state.isStarted())
            return;
        meter.stoppingMode = true;
        // If the car is already slow, the stop happens now; otherwise it waits for updateLocation.
        if (speed < STOP_SPEED)
            stop();
        save();
    }

    private void stop() {
        // Time is added only while running, so a second stop call adds nothing: started at 10000
        // ms and stopped at 70000 ms adds 60000 ms.
        if (meter.state.isStarted())
            meter.timeMs += SystemClock.elapsedRealtime() - meter.startedAt;
        meter.state = TaximeterState.Stoped;
    }

    /**
     * Новое место от GPS: пройденный путь считается, пока таксометр пущен; null — место потеряно
     */
    public void updateLocation(Location last, Location location) {
        if (location == null) {
            speed = 0;
            // Returning here skips the stopping check, so losing the position never completes a
            // stop.
            return;
        }
        // Location speed is in m/s, and multiplying by 3.6 gives km/h, so 10 m/s becomes 36 km/h.
        speed = location.hasSpeed() ? location.getSpeed() * 3.6f : 0;
        if (meter.state.isStarted() && last != null) {
            double km = last.distanceTo(location) / 1000.0;
            if (isInCity(location))
                meter.distanceKm += km;
            else
                meter.countryDistanceKm += km;
            // Without a reported speed, it is derived from distance and fix times in ms: 0.1 km
            // over 10000 ms gives 36 km/h. Equal or older times are skipped, which avoids dividing
            // by zero.
            if (!location.hasSpeed() && location.getTime() > last.getTime())
                speed = (float) (km * 3600000.0 / (location.getTime() - last.getTime()));
        }
        if (meter.stoppingMode && meter.state.isStarted() && speed < STOP_SPEED)
            stop();
        save();
    }

    private boolean isInCity(Location location) {
        ArrayList<City> cities = cityRanges.getCityRanges();
        for (City city : cities)
            if (contains(city.points, location.getLongitude(), location.getLatitude()))
                return true;
        // With no city polygons, all distance counts as city distance.
        return cities.isEmpty();
    }

    /**
     * Точка внутри многоугольника (чёт-нечет по лучу)
     */
    private static boolean contains(List<TMDriverClasses.MapPoint> p, double lon, double lat) {
        boolean in = false;
        // Ray casting: j trails i, so each pair is one edge, and in flips whenever an edge crosses
        // the horizontal line through the point east of it; an odd count means inside. The first
        // test makes the two latitudes differ before dividing, and an empty list gives false.
        for (int i = 0, j = p.size() - 1; i < p.size(); j = i++)
            if ((p.get(i).lat > lat) != (p.get(j).lat > lat)
                    && lon < (p.get(j).lon - p.get(i).lon) * (lat - p.get(i).lat) / (p.get(j).lat - p.get(i).lat) + p.get(i).lon)
                in = !in;
        return in;
    }

    public long getTripTimeSec() {
        // Stored time plus the running segment; integer division drops the remainder, so 59999 ms
        // reads as 59 s.
        long ms = meter.timeMs + (meter.state.isStarted() ? SystemClock.elapsedRealtime() - meter.startedAt : 0);
        return ms / 1000;
    }

    public double getTripDistance() {
        return meter.distanceKm + meter.countryDistanceKm;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Фиксированная сумма: от службы-партнёра или по зонам подачи и назначения; 0 — нет
     */
    public float getFixedSum() {
        if (order == null)
            return 0;
        // A partner fixed sum wins over the zone price, and the zone price is asked for only when
        // both zone ids are positive.
        if (order.marketFixedSum > 0)
            return order.marketFixedSum;
        if (order.sourceZoneId > 0 && order.destZoneId > 0)
            return zonesStorage.getZonePathCost(order.sourceZoneId, order.destZoneId, order.clientGroupId);
        return 0;
    }

    /**
     * Сумма: фиксированная или по тарифу (посадка, км в городе и за городом, минуты, не меньше
     * минимальной), плюс услуги
     */
    public float getSum() {
        if (order == null)
            return 0;
        float sum = getFixedSum();
        // With no fixed sum the tariff applies: boarding 100, 5 km at 20, 2 km out of town at 30
        // and 600 s at 5 per minute give 310, raised to minSum if that is larger. Services are
        // added after the minimum, and to fixed sums too.
        if (sum <= 0) {
            Order.Tariff t = order.tariff;
            sum = Math.max(t.minSum, t.boarding + t.kmPrice * (float) meter.distanceKm
                    + t.countryKmPrice * (float) meter.countryDistanceKm + t.minutePrice * getTripTimeSec() / 60f);
        }
        for (Order.Service service : meter.services)
            sum += service.sum;
        return (float) Utils.RoundSumm(sum, 2);
    }

    public void addService(Order.Service service) {
        meter.services.add(service);
        save();
    }

    public ArrayList<Order.Service> getServices() {
        return meter.services;
    }

    public ArrayList<TMDriverClasses.ListItem> getScriptList() {
        return scriptManager.getListItems(this);
    }

    /**
     * Расчёт заказа: таксометр останавливается, итог уходит на сервер, счёт присылает он
     */
    public void calc() {
        if (order == null)
            return;
        // The meter is stopped and saved before the request is built, so the stop is kept even if
        // building fails, and the sent sum and time no longer grow.
        stop();
        meter.stoppingMode = false;
        save();
        try {
            JSONArray services = new JSONArray();
            for (Order.Service service : meter.services)
                services.put(service.name);
            // Only service names go to the server; the sum, distance and time come from the meter
            // at this moment.
            Network.getInstance().send("calc_order", new JSONObject().put("order_id", order.id).put("sum", getSum())
                    .put("distance", getTripDistance()).put("time", getTripTimeSec()).put("services", services));
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    // Счёт

    public Bill getBill() {
        return bill;
    }

    public void setBill(Bill bill) {
        // A bill for another order, or one that arrives with no current order, is ignored.
        if (order != null && bill.orderId == order.id) {
            this.bill = bill;
            save();
        }
    }

    public void setSuccessPrintFiscal() {
        if (bill != null) {
            // Saved at once, so the printed flag survives a restart.
            bill.fiscalPrinted = true;
            save();
        }
    }
}
