package ru.zenrenix.www.misc;

import android.view.View;

/**
 * Simple data classes of the app
 */
public class TMDriverClasses {

    /**
     * Crew at a parking; name is the driver's name (for a chat with him)
     */
    public static class CarListItem {
        public String name;

        /**
         * List row text ("": the name)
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
         * List row text
         */
        @Override
        public String toString() {
            return text.isEmpty() ? name : text;
        }
    }

    /**
     * Choice list item; listener gets the RadioButton whose tag holds this item
     */
    public static class ListItem {
        public String name;
        public int icon;
        public boolean enabled = true;
        public boolean checked;
        public View.OnClickListener listener;
    }

    /**
     * Point on the map
     */
    public static class MapPoint {
        public float lon;
        public float lat;
    }
}
