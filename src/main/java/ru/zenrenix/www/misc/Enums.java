package ru.zenrenix.www.misc;

import android.content.Context;

import ru.zenrenix.www.R;

/**
 * The app's enumerations
 */
public class Enums {

    /**
     * State of the driver's current order, in the order it goes through
     */
    public enum OrderState {
        None,       // no order
        NewOrder,   // offered to the driver
        Confirmed,  // the driver agreed, waits for the dispatcher's confirmation
        Accepted,   // accepted, the driver drives to the client
        AtPlace,    // the driver is at the place
        Inside;     // the client is in the car

        public boolean isNone() {
            return this == None;
        }

        public boolean isNewOrder() {
            return this == NewOrder;
        }

        public boolean isConfirmed() {
            return this == Confirmed;
        }

        public boolean isAccepted() {
            return this == Accepted;
        }

        public boolean isInside() {
            return this == Inside;
        }

        public boolean isAcceptedOrAtPlace() {
            return this == Accepted || this == AtPlace;
        }

        public boolean isInsideOrAtPlaceOrAccepted() {
            return isAcceptedOrAtPlace() || this == Inside;
        }

        public boolean isBeforeAccepted() {
            return compareTo(Accepted) < 0;
        }
    }

    /**
     * Where the order screen is opened from
     */
    public enum OrderViewActEnum {
        Offer,      // offered by the server: accept or refuse
        Take,       // from the free list: take
        View,       // already assigned to the crew (queue, my prior): view only
        Current,    // current order: "at place", "client in the car"
        History     // completed
    }

    /**
     * Parking button colour
     */
    public enum ParkColor {
        CurrentPark, HasOrdersAndCars, HasOrdersNoCars, NoOrders, NoParking
    }

    /**
     * Attribute value type; the server's code = ordinal
     */
    public enum AttrValueTypeEnum {
        Num, NumList, Enum, Bool, Str;

        /**
         * An unknown code counts as a string
         */
        public static AttrValueTypeEnum value(int code) {
            return code >= 0 && code < values().length ? values()[code] : Str;
        }
    }

    /**
     * What the meeting screen shows (sign with the name)
     */
    public enum MeetingLogoTypeEnum {
        Order(1);

        private final int value;

        MeetingLogoTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * mPOS card reader for balance top-up; toString(): the name in the choice list
     */
    public enum MPosReaderEnum {
        LifePay
    }

    /**
     * App for building the route ("routeApp" setting, value = ordinal)
     */
    public enum RouteAppEnum {
        NotUse(R.string.pref_route_app_not_use),
        TMNavigator(R.string.pref_route_app_tm_navigate),
        CityGuide(R.string.pref_route_app_city_guide),
        YandexNavigator(R.string.pref_route_app_yandex_navigate),
        GoogleMaps(R.string.pref_route_app_google_maps),
        Waze(R.string.pref_route_app_waze),
        DGis(R.string.pref_route_app_dgis);

        private final int summaryId;

        RouteAppEnum(int summaryId) {
            this.summaryId = summaryId;
        }

        public CharSequence getSummary(Context context) {
            return context.getString(summaryId);
        }
    }
}
