package ru.zenrenix.www.misc;

import android.view.View;

/**
 * Простые классы данных приложения
 */
public class TMDriverClasses {

    /**
     * Экипаж на стоянке; name — имя водителя (для чата с ним)
     */
    public static class CarListItem {
        public String name;

        /**
         * Текст строки списка ("" — имя)
         */
        public String text = "";

        public CarListItem(String name) {
            this.name = name;
        }

        public CarListItem(String name, String text) {
            this.name = name;
            this.text = text;
        }

        /**
         * Текст строки списка
         */
        @Override
        public String toString() {
            return text.isEmpty() ? name : text;
        }
    }

    /**
     * Пункт списка выбора; listener получает RadioButton, в теге которого этот пункт
     */
    public static class ListItem {
        public String name;
        public int icon;
        public boolean enabled = true;
        public boolean checked;
        public View.OnClickListener listener;
    }

    /**
     * Точка на карте
     */
    public static class MapPoint {
        public float lon;
        public float lat;
    }
}
