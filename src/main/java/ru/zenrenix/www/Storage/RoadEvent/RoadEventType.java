/*
 * Holds one road event type the server sends, its id and text, and maps the id to a drawable icon
 * from a fixed table.
 */
package ru.zenrenix.www.Storage.RoadEvent;

import ru.zenrenix.www.R;

/**
 * Road event type (from the server); icon by the type id
 */
public class RoadEventType {
    private static final int[] ICONS = {R.drawable.ic_road_event_other, R.drawable.ic_road_event_accident,
            R.drawable.ic_road_event_police, R.drawable.ic_road_event_repair, R.drawable.ic_road_event_jam};

    private final int id;
    private final String text;

    public RoadEventType(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public int getResIconId() {
        return getResIconId(id);
    }

    /**
     * Ids 1 to 4 index the table directly, and 0, negative or too large ids fall back to the first
     * icon: id 7, for example, gets ICONS[0].
     */
    static int getResIconId(int typeId) {
        return typeId > 0 && typeId < ICONS.length ? ICONS[typeId] : ICONS[0];
    }

    public CharSequence getText() {
        return text;
    }
}
