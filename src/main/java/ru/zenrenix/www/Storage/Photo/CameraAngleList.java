package ru.zenrenix.www.Storage.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.zenrenix.www.utils.Utils;

/**
 * Camera angles. The server's full list is kept on the device with its version; plan and express
 * lists carry only ids.
 */
public class CameraAngleList extends ArrayList<CameraAngle> {
    private static final String FILE_NAME = "camera_angles";
    /** The server's version of the list; -1 when unknown. */
    public int version = -1;

    public CameraAngleList() {
    }

    /**
     * From the server: angles {"id", "name"}, or plain ids.
     */
    public CameraAngleList(JSONArray angles) {
        for (int i = 0; angles != null && i < angles.length(); i++) {
            JSONObject angle = angles.optJSONObject(i);
            add(angle != null ? new CameraAngle(angle.optInt("id"), angle.optString("name")) : new CameraAngle(angles.optInt(i), null));
        }
    }

    /**
     * The angles to shoot: the express ones, and the plan ones too when includePlan.
     */
    public CameraAngleList(CameraAngleList plan, CameraAngleList express, boolean includePlan) {
        if (includePlan && plan != null)
            addAll(plan);
        if (express != null)
            for (CameraAngle angle : express)
                if (!contains(angle))
                    add(angle);
    }

    /**
     * The stored list, or an empty one of unknown version.
     */
    public static CameraAngleList load() {
        Object list = Utils.loadFileBySerializable(FILE_NAME);
        return list instanceof CameraAngleList ? (CameraAngleList) list : new CameraAngleList();
    }

    public void save() {
        Utils.saveFileBySerializable(FILE_NAME, this);
    }

    public CameraAngle getById(int id) {
        for (CameraAngle angle : this)
            if (angle.id == id)
                return angle;
        return null;
    }
}
