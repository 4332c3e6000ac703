package ru.zenrenix.www;

import org.json.JSONArray;

import java.util.ArrayList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.CrewState;

/**
 * Crew states from the server and the current state; the chosen state goes to the server
 */
public class CrewStates {

    public interface UpdateCrewStateListListener {
        void update(ArrayList<CrewState> crewStates);
    }

    private static ArrayList<CrewState> states = new ArrayList<>();
    private static int currentId = 0;
    private static UpdateCrewStateListListener listener = null;

    /**
     * The listener gets the current list at once
     */
    public static void setUpdateCrewStateListListener(UpdateCrewStateListListener l) {
        listener = l;
        updateList();
    }

    private static void updateList() {
        if (listener != null)
            listener.update(states);
    }

    public static void set(JSONArray list) {
        states = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++)
            states.add(new CrewState(list.optJSONObject(i)));
        updateList();
        Core.updateHome();
    }

    public static void setCurrent(int id) {
        currentId = id;
        updateList();
        Core.updateHome();
    }

    /**
     * Current state (null: the server has not sent it)
     */
    public static CrewState getCurrent() {
        for (CrewState s : states)
            if (s.id == currentId)
                return s;
        return null;
    }

    public static void sendCrewState(int id) {
        Network.getInstance().sendCrewState(id);
    }

    /**
     * The "home" state (by the name s_home_state_name)
     */
    public static void sendCrewStateReturnHome() {
        for (CrewState s : states)
            if (s.name.equalsIgnoreCase(Core.getString(R.string.s_home_state_name)))
                sendCrewState(s.id);
    }
}
