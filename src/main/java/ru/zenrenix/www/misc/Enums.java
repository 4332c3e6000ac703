package ru.zenrenix.www.misc;

import android.content.Context;

import ru.zenrenix.www.R;

/**
 * Перечисления приложения
 */
public class Enums {

    /**
     * Состояние текущего заказа водителя, по порядку прохождения
     */
    public enum OrderState {
        None,       // заказа нет
        NewOrder,   // предложен водителю
        Confirmed,  // водитель согласился, ждёт подтверждения диспетчера
        Accepted,   // принят, водитель едет к клиенту
        AtPlace,    // водитель на месте
        Inside;     // клиент в машине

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
     * Откуда открыт экран заказа
     */
    public enum OrderViewActEnum {
        Offer,      // предложен сервером: принять или отказаться
        Take,       // из списка свободных: взять
        View,       // уже назначен экипажу (очередь, мои предварительные): только смотреть
        Current,    // текущий заказ: "на месте", "клиент в машине"
        History     // выполненный
    }

    /**
     * Цвет кнопки стоянки
     */
    public enum ParkColor {
        CurrentPark, HasOrdersAndCars, HasOrdersNoCars, NoOrders, NoParking
    }

    /**
     * Тип значения атрибута; код с сервера = порядковый номер
     */
    public enum AttrValueTypeEnum {
        Num, NumList, Enum, Bool, Str;

        /**
         * Неизвестный код считается строкой
         */
        public static AttrValueTypeEnum value(int code) {
            return code >= 0 && code < values().length ? values()[code] : Str;
        }
    }

    /**
     * Что показывает экран встречи (табличка с именем)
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
     * Кардридер mPOS для пополнения баланса; toString() — название в списке выбора
     */
    public enum MPosReaderEnum {
        LifePay
    }

    /**
     * Программа для построения маршрута (настройка "routeApp", значение = порядковый номер)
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
