package ru.zenrenix.www.Storage.Photo;

import org.json.JSONObject;

/**
 * The server's photo-inspection state: whether plan inspections are used, which inspection is due
 * now, and the angles each needs.
 */
public class PhotoExams {
    public boolean usePlan;
    public boolean needPlan;
    public boolean needExpress;
    /** 0: the current plan inspection is not passed */
    public int planState;
    /** Unix time, seconds */
    public long nextPlanTime;
    public CameraAngleList planTasks;
    public CameraAngleList expressTasks;
    /** MiB */
    public float maxPhotoSize;

    /** From the server's "photo_exams" message. */
    public PhotoExams(JSONObject m) {
        usePlan = m.optBoolean("use_plan");
        needPlan = m.optBoolean("need_plan");
        needExpress = m.optBoolean("need_express");
        planState = m.optInt("plan_state");
        nextPlanTime = m.optLong("next_plan_time");
        planTasks = new CameraAngleList(m.optJSONArray("plan_tasks"));
        expressTasks = new CameraAngleList(m.optJSONArray("express_tasks"));
        maxPhotoSize = (float) m.optDouble("max_photo_size", 1);
    }
}
