/*
 * Parses one order object from the dispatch server's JSON into public fields and answers display
 * questions about it. The constructor reads each field with opt* defaults, so a missing key yields
 * 0, false, "" or the stated default instead of an exception. It also derives the destination
 * address and the intermediate stops from the route array. The nested "tariff" object becomes a
 * Tariff with its Service buttons for the taximeter. The display helpers combine the order's data
 * with ServerSettings rules, the order state and the exchange flag, and getAttributes joins the
 * stored attribute values with the AttributesStorage directory.
 */
package ru.zenrenix.www;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.www.Storage.Attributes.Attribute;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoint;

/**
 * An order as the server sends it (fields in lower_snake_case, see README, "Dispatch protocol").
 * Route: the first point is the pickup, the last the destination, stops in between.
 */
public class Order implements Serializable {

    /**
     * Standard order feature with an icon (child seat etc.)
     */
    public static class StandardAttribute implements Serializable {
        /**
         * Drawable resource id shown as the feature's icon; stringId is the string resource with
         * its caption.
         */
        public int iconId;
        public int stringId;

        StandardAttribute(int iconId, int stringId) {
            this.iconId = iconId;
            this.stringId = stringId;
        }
    }

    /**
     * Order tariff for the taximeter: boarding, price per km in town and out of town, price per
     * minute, minimum sum, pause instead of stop and the service buttons
     */
    public static class Tariff implements Serializable {
        /**
         * All five prices default to 0 when the server omits them, so a missing tariff object
         * gives a zero tariff rather than a null one.
         */
        public float boarding, kmPrice, countryKmPrice, minutePrice, minSum;
        public boolean usePause;
        public final ArrayList<Service> services = new ArrayList<>();

        Tariff(JSONObject t) {
            boarding = (float) t.optDouble("boarding", 0);
            kmPrice = (float) t.optDouble("km_price", 0);
            // Falls back to the in-town kmPrice, so an omitted country price bills out-of-town
            // kilometres at the town rate, e.g. km_price 20 with no country_km_price gives 20 for
            // both.
            countryKmPrice = (float) t.optDouble("country_km_price", kmPrice);
            minutePrice = (float) t.optDouble("minute_price", 0);
            minSum = (float) t.optDouble("min_sum", 0);
            usePause = t.optBoolean("use_pause");
            JSONArray a = t.optJSONArray("services");
            // A missing "services" array leaves the list empty; each element contributes its name
            // and a sum that defaults to 0.
            for (int i = 0; a != null && i < a.length(); i++)
                services.add(new Service(a.optJSONObject(i).optString("name"), (float) a.optJSONObject(i).optDouble("sum", 0)));
        }
    }

    /**
     * Tariff service (taximeter button): name and sum
     */
    public static class Service implements Serializable {
        public final String name;
        public final float sum;

        public Service(String name, float sum) {
            this.name = name;
            this.sum = sum;
        }
    }

    /** Standard features by the names the server sends */
    private static final Map<String, StandardAttribute> STANDARD_ATTRIBUTES = new LinkedHashMap<>();
    static {
        // Only these three server names map to an icon and caption; getStandardAttribute drops any
        // other name, and its output follows the order's own list, not this map's insertion order.
        STANDARD_ATTRIBUTES.put("child_seat", new StandardAttribute(R.drawable.ic_child_seat, R.string.order_attr_child_seat));
        STANDARD_ATTRIBUTES.put("animals", new StandardAttribute(R.drawable.ic_animals, R.string.order_attr_animals));
        STANDARD_ATTRIBUTES.put("no_smoking", new StandardAttribute(R.drawable.ic_no_smoking, R.string.order_attr_no_smoking));
    }

    public int id;
    public int parkId;
    public ArrayList<RoutePoint> route = new ArrayList<>();
    public String sourceShortAddress;
    public String sourcePointDescription;
    public String destAddress = "";
    public String destPointDescription;
    public String[] stops = new String[0];
    public long sourceTime;
    public boolean isShowSourceTime;

    public String clientName, udsName, comments, orderBundleComment, clientInfo, passenger, customer,
            clientPhone, creatorTaxiName, creatorTaxiPhone, flightNumber, tariffName;
    public Tariff tariff;
    public int sourceZoneId, destZoneId;
    public int clientGroupId, creatorTaxiMarketId, marketTariffId, orderBundleTypeId, orderBundleId;
    public boolean hasChatMessages, clientChat, clientAbsent, cashless, isHourly, isPersonalOrder, jurPerson;
    public boolean crewCanGetOrder = true;
    public double distFromCrew;
    public float marketFixedSum, amount, costForDriver, clientRating;
    /** State of the SMS to the client and of the callback to the client: 0 is none */
    public int smsStatus, callBackState;
    /**
     * Feature names exactly as the server listed them, including unknown names and duplicates;
     * filtering happens only when they are read.
     */
    private final ArrayList<String> standardAttributes = new ArrayList<>();
    /** Order attribute values by attribute id from the directory */
    private final LinkedHashMap<Integer, String> attributeValues = new LinkedHashMap<>();

    public Order(JSONObject o) {
        id = o.optInt("id");
        parkId = o.optInt("park_id");
        JSONArray r = o.optJSONArray("route");
        for (int i = 0; r != null && i < r.length(); i++)
            route.add(new RoutePoint(r.optJSONObject(i).optDouble("lat", 0), r.optJSONObject(i).optDouble("lon", 0), r.optJSONObject(i).optString("address")));
        // With 0 or 1 route points there is no distinct destination, so destAddress keeps its
        // initial "".
        if (route.size() > 1)
            destAddress = route.get(route.size() - 1).address;
        // Stops are the points strictly between first and last; Math.max keeps the size at 0 for
        // routes of 0 or 1 points. Example: 4 points give 2 stops, taken from points 1 and 2,
        // while point 3 becomes destAddress.
        stops = new String[Math.max(route.size() - 2, 0)];
        for (int i = 0; i < stops.length; i++)
            stops[i] = route.get(i + 1).address;
        sourceShortAddress = o.optString("source_short");
        sourcePointDescription = o.optString("source_desc");
        destPointDescription = o.optString("dest_desc");
        sourceTime = o.optLong("source_time");
        isShowSourceTime = o.optBoolean("show_source_time");
        clientName = o.optString("client_name");
        udsName = o.optString("uds_name");
        comments = o.optString("comments");
        orderBundleComment = o.optString("bundle_comment");
        clientInfo = o.optString("client_info");
        passenger = o.optString("passenger");
        customer = o.optString("customer");
        clientPhone = o.optString("client_phone");
        creatorTaxiName = o.optString("creator_taxi_name");
        creatorTaxiPhone = o.optString("creator_taxi_phone");
        flightNumber = o.optString("flight_number");
        tariffName = o.optString("tariff_name");
        // An empty JSONObject stands in when "tariff" is absent, so tariff is never left null and
        // every price falls to its default.
        tariff = new Tariff(o.has("tariff") ? o.optJSONObject("tariff") : new JSONObject());
        sourceZoneId = o.optInt("source_zone_id");
        destZoneId = o.optInt("dest_zone_id");
        clientGroupId = o.optInt("client_group_id");
        creatorTaxiMarketId = o.optInt("creator_taxi_market_id");
        marketTariffId = o.optInt("market_tariff_id");
        orderBundleTypeId = o.optInt("bundle_type_id");
        orderBundleId = o.optInt("bundle_id");
        hasChatMessages = o.optBoolean("has_chat_messages");
        clientChat = o.optBoolean("client_chat");
        clientAbsent = o.optBoolean("client_absent");
        cashless = o.optBoolean("cashless");
        isHourly = o.optBoolean("hourly");
        isPersonalOrder = o.optBoolean("personal");
        jurPerson = o.optBoolean("jur_person");
        // Unlike the other flags this one defaults to true, so an order without the key counts as
        // obtainable by the crew.
        crewCanGetOrder = o.optBoolean("crew_can_get_order", true);
        distFromCrew = o.optDouble("dist_from_crew", 0);
        marketFixedSum = (float) o.optDouble("market_fixed_sum", 0);
        amount = (float) o.optDouble("amount", 0);
        costForDriver = (float) o.optDouble("cost_for_driver", 0);
        clientRating = (float) o.optDouble("client_rating", 0);
        smsStatus = o.optInt("sms_status");
        callBackState = o.optInt("call_back_state");
        JSONArray sa = o.optJSONArray("standard_attributes");
        for (int i = 0; sa != null && i < sa.length(); i++)
            standardAttributes.add(sa.optString(i));
        JSONArray a = o.optJSONArray("attributes");
        for (int i = 0; a != null && i < a.length(); i++)
            attributeValues.put(a.optJSONObject(i).optInt("id"), a.optJSONObject(i).optString("value"));
    }

    /**
     * Client's phone if it may be shown, otherwise ""
     */
    public String getClientPhone(Enums.OrderState state, boolean isCars) {
        // Exchange orders always expose the phone; otherwise the server's visibility rule for this
        // state, crew mode and client-absent flag decides.
        return isOECOrder() || ServerSettings.isVisiblePhone(state, isCars, clientAbsent) ? clientPhone : "";
    }

    /**
     * Order from another service (exchange)
     */
    public boolean isOECOrder() {
        return creatorTaxiMarketId > 0;
    }

    /**
     * Pickup time: "HH:mm" today, otherwise "dd.MM HH:mm"
     */
    public String getSourceTimeStr() {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(sourceTime);
        Calendar now = Calendar.getInstance();
        // "Today" is judged against the server clock from Core, not the device clock, in the
        // device's default time zone; a pickup on another calendar day gets the day and month
        // before the time.
        now.setTimeInMillis(Core.getServerCurrentTimeMillis());
        boolean today = time.get(Calendar.YEAR) == now.get(Calendar.YEAR) && time.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "dd.MM HH:mm", Locale.getDefault()).format(time.getTime());
    }

    /**
     * Pickup address; before acceptance a short one, if the server says so
     */
    public String getSourceAddress(Enums.OrderState state) {
        // The short address is used only when all three hold: the server setting is on, the state
        // is before acceptance, and a non-empty short address was sent; in every other case the
        // first route point is used, or "" for an empty route.
        if (ServerSettings.isUseShortSourceAddressBeforeAccept() && state.isBeforeAccepted() && !sourceShortAddress.isEmpty())
            return sourceShortAddress;
        return route.isEmpty() ? "" : route.get(0).address;
    }

    public String getDistFromCrewText() {
        return Core.getStringDist(distFromCrew);
    }

    public boolean isJurPerson() {
        return jurPerson;
    }

    public String getTariffName() {
        return tariffName;
    }

    public boolean isCashless() {
        return cashless;
    }

    public List<StandardAttribute> getStandardAttribute(Enums.OrderState state, boolean isCars) {
        List<StandardAttribute> res = new ArrayList<>();
        // Exchange orders show their features regardless of state; otherwise the
        // comment-visibility setting gates them all at once, and a name listed twice by the server
        // appears twice.
        if (isOECOrder() || ServerSettings.isVisibleComment(state, isCars))
            for (String name : standardAttributes)
                if (STANDARD_ATTRIBUTES.containsKey(name))
                    res.add(STANDARD_ATTRIBUTES.get(name));
        return res;
    }

    /**
     * Order attributes from the directory with this order's values (ones unknown to it are skipped)
     */
    public List<Attribute> getAttributes() {
        List<Attribute> res = new ArrayList<>();
        for (Map.Entry<Integer, String> e : attributeValues.entrySet()) {
            Attribute known = AttributesStorage.getInstance().getAttributeById(e.getKey());
            if (known == null)
                continue;
            // A fresh Attribute is built per entry so that curValue is set on this order's object
            // rather than on the one the directory returned; every other field is copied from the
            // directory entry.
            Attribute attr = new Attribute();
            attr.id = known.id;
            attr.name = known.name;
            attr.shortName = known.shortName;
            attr.isHidden = known.isHidden;
            attr.rgbColor = known.rgbColor;
            attr.curValue = e.getValue();
            res.add(attr);
        }
        return res;
    }

    /**
     * Destination address visible by the server's setting or by the showDest permission
     */
    public boolean isVisibleDest(Enums.OrderState state, boolean showDest) {
        // Any one of three conditions suffices; the settings check is always made with isCars set
        // to false.
        return isOECOrder() || showDest || ServerSettings.isVisibleDestAdr(state, false);
    }
}
