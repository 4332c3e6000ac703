package ru.zenrenix.www;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import ru.zenrenix.www.Storage.Attributes.Attribute;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.utils.Logger;

/**
 * Settings that the dispatch server sends. The key is the getter's name in lower_snake_case
 * ("use_long_press_alarm" for isUseLongPressAlarm()); until the server sends a value, the default
 * value applies.
 */
public class ServerSettings {
    private static final JSONObject values = new JSONObject();
    private static Attribute returnHomeAttribute = null;

    /**
     * Sent values replace the previous ones, the others do not change
     */
    public static void set(JSONObject settings) {
        try {
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, settings.get(key));
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    private static boolean flag(String key) {
        return values.optBoolean(key, false);
    }

    /**
     * An order field is visible from the state whose name the server sends in key (default from).
     * Another crew's order (isCars) shows only the fields that are always visible (None).
     */
    private static boolean visible(String key, Enums.OrderState from, Enums.OrderState state, boolean isCars) {
        Enums.OrderState first = from;
        try {
            first = Enums.OrderState.valueOf(values.optString(key, from.name()));
        } catch (IllegalArgumentException e) {
            Logger.error(e);
        }
        return isCars ? first == Enums.OrderState.None : state.compareTo(first) >= 0;
    }

    // Shift, parkings, alarm

    public static boolean isUseFixedShifts() {
        return flag("use_fixed_shifts");
    }

    public static boolean isVisibleShift() {
        return flag("visible_shift");
    }

    public static boolean isCanStartShift() {
        return flag("can_start_shift");
    }

    public static boolean isDontShowParks() {
        return flag("dont_show_parks");
    }

    public static boolean isAccessAlarmButton() {
        return flag("access_alarm_button");
    }

    public static boolean isUseLongPressAlarm() {
        return flag("use_long_press_alarm");
    }

    /**
     * Before the shift the driver chooses a car from the free ones
     */
    public static boolean isUseAvailableCars() {
        return flag("use_available_cars");
    }

    public static boolean isUseCarReservation() {
        return flag("use_car_reservation");
    }

    /**
     * Return home: allowed by the server or there is a "home" attribute (corporate mode)
     */
    public static boolean getCanReturnHome() {
        return flag("can_return_home") || returnHomeAttribute != null;
    }

    /**
     * Crew's home ("home_point": {"lat", "lon", "address"}); without it, a point with no coordinates
     */
    public static RoutePoint getHomePoint() {
        JSONObject p = values.optJSONObject("home_point");
        return p == null ? new RoutePoint() : new RoutePoint(p.optDouble("lat", 0), p.optDouble("lon", 0), p.optString("address"));
    }

    public static void setReturnHomeAttribute(Attribute attribute) {
        returnHomeAttribute = attribute;
    }

    // Messages

    public static boolean isDriverMessages() {
        return flag("driver_messages");
    }

    public static boolean isAllDriversMessages() {
        return flag("all_drivers_messages");
    }

    // Money and profile

    /**
     * Dispatch office phone ("": none)
     */
    public static String getDispPhone() {
        return values.optString("disp_phone", "");
    }

    public static String getCurrencyName() {
        return values.optString("currency_name", "");
    }

    public static boolean isCanRecvOrderBankCardOnlinePayment() {
        return flag("can_recv_order_bank_card_online_payment");
    }

    public static boolean isCanReplenishBalanceOnline() {
        return flag("can_replenish_balance_online");
    }

    public static boolean isCanReplenishBalanceMPos() {
        return flag("can_replenish_balance_mpos");
    }

    public static boolean isShowRating() {
        return flag("show_rating");
    }

    public static boolean isUseOrdersHistory() {
        return flag("use_orders_history");
    }

    // Order

    public static boolean isShowOrderId() {
        return flag("show_order_id");
    }

    public static boolean isSortedByDistance() {
        return flag("sorted_by_distance");
    }

    public static boolean isUseShortSourceAddressBeforeAccept() {
        return flag("use_short_source_address_before_accept");
    }

    public static boolean isUseCallServicePhone() {
        return flag("use_call_service_phone");
    }

    public static String getServicePhone() {
        return values.optString("service_phone", "");
    }

    public static boolean isUseCallForConnectClientAndDriver() {
        return flag("use_call_for_connect_client_and_driver");
    }

    public static boolean isCanConnectClientAndDriver() {
        return flag("can_connect_client_and_driver");
    }

    /**
     * The call button is visible also when the client is already in the car
     */
    public static boolean isVisibleCallInInsideOrder() {
        return flag("visible_call_in_inside_order");
    }

    /**
     * Id of the order attribute with the meeting sign text; -1: none
     */
    public static int getMeetingAttribute() {
        return values.optInt("meeting_attribute", -1);
    }

    public static boolean isVisibleDestAdr(Enums.OrderState state, boolean isCars) {
        return visible("visible_dest_adr", Enums.OrderState.None, state, isCars);
    }

    public static boolean isVisibleTariff(Enums.OrderState state, boolean isCars) {
        return visible("visible_tariff", Enums.OrderState.None, state, isCars);
    }

    public static boolean isVisibleUdsName(Enums.OrderState state, boolean isCars) {
        return visible("visible_uds_name", Enums.OrderState.None, state, isCars);
    }

    public static boolean isVisibleComment(Enums.OrderState state, boolean isCars) {
        return visible("visible_comment", Enums.OrderState.None, state, isCars);
    }

    public static boolean isVisibleAmount(Enums.OrderState state, boolean isCars) {
        return visible("visible_amount", Enums.OrderState.None, state, isCars);
    }

    public static boolean isVisiblePaymentType(Enums.OrderState state, boolean isCars) {
        return visible("visible_payment_type", Enums.OrderState.None, state, isCars);
    }

    public static boolean isVisibleOrderType(Enums.OrderState state, boolean isCars) {
        return visible("visible_order_type", Enums.OrderState.None, state, isCars);
    }

    public static boolean isVisibleCustomer(Enums.OrderState state, boolean isCars) {
        return visible("visible_customer", Enums.OrderState.Accepted, state, isCars);
    }

    /**
     * Client's name visible by the setting, except clients of groups in "hidden_name_client_groups"
     */
    public static boolean isVisibleClientName(Enums.OrderState state, boolean isCars, int clientGroupId) {
        JSONArray hidden = values.optJSONArray("hidden_name_client_groups");
        for (int i = 0; hidden != null && i < hidden.length(); i++)
            if (hidden.optInt(i) == clientGroupId)
                return false;
        return visible("visible_client_name", Enums.OrderState.Accepted, state, isCars);
    }

    /**
     * Client data is visible also when the client has not come out (clientAbsent): the driver needs
     * to contact them
     */
    public static boolean isVisiblePhone(Enums.OrderState state, boolean isCars, boolean clientAbsent) {
        return clientAbsent || visible("visible_phone", Enums.OrderState.Accepted, state, isCars);
    }

    public static boolean isVisibleClientRating(Enums.OrderState state, boolean isCars, boolean clientAbsent) {
        return clientAbsent || visible("visible_client_rating", Enums.OrderState.None, state, isCars);
    }

    public static boolean isVisibleClientInfo(Enums.OrderState state, boolean isCars, boolean clientAbsent) {
        return clientAbsent || visible("visible_client_info", Enums.OrderState.None, state, isCars);
    }

    public static boolean isVisibleCreatorTaxiName(Enums.OrderState state, boolean isCars, boolean clientAbsent) {
        return clientAbsent || visible("visible_creator_taxi_name", Enums.OrderState.None, state, isCars);
    }

    // Receipt printing

    public static boolean autoPrintCheck() {
        return flag("auto_print_check");
    }

    public static boolean usePrintCheckManually() {
        return flag("use_print_check_manually");
    }

    // Map and GPS

    public static boolean isUseMilesAndFeet() {
        return flag("use_miles_and_feet");
    }

    public static boolean isUseEnableButtonAtPlaceInRadius() {
        return flag("use_enable_button_at_place_in_radius");
    }

    /**
     * Radius (m, with miles: feet) within which the "At place" button is available
     */
    public static int getEnableButtonAtPlaceInRadius() {
        return values.optInt("enable_button_at_place_in_radius", 0);
    }

    public static boolean isNewCoords() {
        return flag("new_coords");
    }

    public static boolean isUseAGPS() {
        return flag("use_agps");
    }

    public static boolean isUseAGPSInTaximeter() {
        return flag("use_agps_in_taximeter");
    }

    public static String getGoogleGeocodingKey() {
        return values.optString("google_geocoding_key", "");
    }

    // Photo inspection

    /**
     * Largest photo size, MiB
     */
    public static float getMaxPhotoSize() {
        return (float) values.optDouble("max_photo_size", 1);
    }

    public static void setMaxPhotoSize(float size) {
        try {
            values.put("max_photo_size", size);
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    public static boolean isUsePartsPhoto() {
        return flag("use_parts_photo");
    }
}
