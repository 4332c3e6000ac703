/*
 * Holds the photo-inspection state as a lazily created singleton: known camera angles, the plan
 * and express task lists and flags sent by the server, and the photo tasks built from them.
 * setData stores a server result, rebuilds the task list and starts uploading through
 * checkNeedSendTask. Uploads run through PhotoSender, whose result callback either sends the same
 * task again, moves a finished task to waiting for confirmation and looks for the next one, or
 * records a network error. Registered listeners are told to refresh the whole screen or a single
 * row.
 */
package ru.zenrenix.www.Storage.Photo;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.interfaces.NetworkResultListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateRowListener;
import ru.zenrenix.www.utils.Utils;

public class PhotoStorage {
    /**
     * volatile so that the double-checked creation in getInstance makes a fully built object
     * visible to other threads.
     */
    private static volatile PhotoStorage instance;
    private CameraAngleList cameraAngleList = null;
    private CameraAngleList planTasks = null;
    private CameraAngleList expressTasks;
    private UpdateListener updateListener = null;
    private UpdateRowListener updateRowListener = null;
    /**
     * A non-zero value counts as a passed plan: the menu text shows the checked state, and
     * refreshTasksList switches force off.
     */
    private int planState = 0;
    /**
     * Unix time in seconds of the next plan check; it is compared with the device clock corrected
     * by the server time delta.
     */
    private long nextPlanTime = 0;
    private boolean needPlan = false;
    private boolean needExpress;
    /**
     * When set, refreshTasksList builds plan tasks even though no check is required; it is cleared
     * there whenever planState is non-zero.
     */
    private boolean force = false;
    private PhotoTaskList tasksList = new PhotoTaskList();
    private PhotoSender photoSender;
    private boolean usePlan;

    private PhotoStorage() {
    }

    public static PhotoStorage getInstance() {
        PhotoStorage localInstance = instance;
        if (localInstance == null) {
            synchronized (PhotoStorage.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PhotoStorage();
                }
            }
        }
        return localInstance;
    }

    /**
     * Loads the saved angle list when none is held or its version is negative, and returns the
     * loaded list's version as it is.
     */
    public int getVersion() {
        if (cameraAngleList == null || cameraAngleList.version < 0)
            cameraAngleList = CameraAngleList.load();
        return cameraAngleList.version;

    }

    public boolean isUsePlan() {
        return usePlan;
    }

    /**
     * In the candidate flow (candidate auth shown, candidate id 0, photo views present) the answer
     * depends only on there being candidate photo views; otherwise it comes from the server flags.
     */
    public boolean isNeedPlanOrExpress() {
        if (Preferences.showDriverCandidateAuth() && Candidate.INSTANCE.getCandidate().getId() == 0 && Candidate.INSTANCE.getTaxiPhotoViews() != null) {
            return Candidate.INSTANCE.getTaxiPhotoViews().size() > 0;
        } else {
            return needPlan || needExpress;
        }
    }

    public String getTextForMenu(Context context) {
        // Seconds until the next plan: nextPlanTime minus now, minus the server delta converted
        // from milliseconds. Example: next plan at 10000, now 9000 and delta 0 give 1000.
        int nextPlanSecDelta = (int) (this.nextPlanTime - Utils.date2UnixTime(new Date()) - Core.getServerTimeDelta() / 1000);

        // Order of choice: the checked text when planState is non-zero and no express is needed;
        // then the countdown when nothing is needed and the next plan is still ahead; otherwise
        // the need-to-pass text.
        return "(" + ( planState != 0 && !this.needExpress ?  context.getString(R.string.s_checked) :
                (!this.needPlan && !this.needExpress && (nextPlanSecDelta > 0) ? context.getString(R.string.s_next_plan) + " " + Utils.sec2HhMm(context, nextPlanSecDelta, true)
                : context.getString(R.string.s_need_to_pass)))  + ")";
    }

    public String getTextForWarning(Context context) {
        String typePlan = isNeedPlanOrExpress() ? context.getString(this.needExpress ? R.string.s_type_express : R.string.s_type_plane) : "";
        return context.getString(R.string.s_need_to_pass_type, typePlan);
    }


    public PhotoTask getTaskByID(int id) {
        return tasksList.getByCameraID(id);
    }

    public PhotoTaskList getTasksList() {
        if (tasksList == null)
            tasksList = new PhotoTaskList();

        // When the list is empty and no check is required or passed, force is set so that
        // refreshTasksList builds a voluntary plan list.
        if (tasksList.size() == 0 && !isNeedPlanOrExpress() && this.planState == 0) {
            force = true;
            refreshTasksList();
        }

        return tasksList;
    }

    public void setCameraAngleList(CameraAngleList cameraAngleList) {
        this.cameraAngleList = cameraAngleList;
        cameraAngleList.save();
        // Tasks whose angle no longer exists are dropped first; the list is rebuilt only when a
        // check is required and there are angles and plan or express tasks.
        tasksList.removeNotExistTask(cameraAngleList);
        if (isNeedPlanOrExpress() && cameraAngleList.size() > 0 && (planTasks.size() > 0 || expressTasks.size() > 0))
            refreshTasksList();
        updateAct();
    }

    public void setListener(UpdateListener updateListener, UpdateRowListener updateRowListener) {
        this.updateListener = updateListener;
        this.updateRowListener = updateRowListener;
    }

    public void setData(PhotoExams photoExams, boolean photosInRequest) {
        usePlan = photoExams.usePlan;
        needPlan = photoExams.needPlan;
        needExpress = photoExams.needExpress;
        planState = photoExams.planState;
        nextPlanTime = photoExams.nextPlanTime;
        planTasks = photoExams.planTasks;
        expressTasks = photoExams.expressTasks;
        ServerSettings.setMaxPhotoSize(photoExams.maxPhotoSize);
        // When photos come in the same request, the task list is not rebuilt here and the home
        // screen update is skipped.
        if (!photosInRequest)
            refreshTasksList();
        setNeedSendForReadyPhoto();
        checkNeedSendTask();
        if (isNeedPlanOrExpress() && !photosInRequest)
            Core.updateHomeAndParking(false);
        updateAct();
    }

    public void setParts(String photoHash, int partNumber, int partsCount) {
        // The part number is stored plus one, so a server value of 0 is recorded as 1.
        tasksList.setParts(photoHash, partNumber + 1, partsCount);
        checkNeedSendTask();
    }


    /**
     * Builds tasks from the plan and express angle ids, taking plan ids when a plan is needed or
     * forced. Existing tasks keep their upload state and only get new plan and express flags, and
     * angles missing from cameraAngleList are skipped. With nothing required and no force, the
     * task list is cleared.
     */
    private void refreshTasksList() {
        if (this.planState != 0)
            this.force = false;
        if (isNeedPlanOrExpress() || this.force) {
            CameraAngleList tasksPlanList = new CameraAngleList(planTasks, expressTasks, this.needPlan || this.force
            );
            tasksList.removeNotExistTask(tasksPlanList);

            for (CameraAngle camera : tasksPlanList) {
                CameraAngle realCameraAngle = cameraAngleList.getById(camera.id);
                if (realCameraAngle != null) {
                    boolean isPlan = (needPlan || this.force) && planTasks.contains(realCameraAngle);
                    boolean isExpress = needExpress && expressTasks.contains(realCameraAngle);

                    PhotoTask existTask = tasksList.getByCameraID(camera.id);
                    if (existTask == null) {
                        tasksList.add(realCameraAngle, isPlan, isExpress);
                    } else
                        existTask.setPlanAndExpress(isPlan, isExpress);
                }
            }
        } else {
            tasksList.clear();
        }
    }

    /**
     * Swaps in the candidate task list, or a new empty list when null is passed, after clearing
     * the previous list.
     */
    public void refreshCandidateTaskList(PhotoTaskList tasks) {
        tasksList.clear();
        if (tasks != null) {
            this.tasksList = tasks;
        } else {
             tasksList = new PhotoTaskList();
        }
    }

    /**
     * Starts an upload only when a next task exists, no task is marked as sending and no earlier
     * sender is still running; otherwise it only refreshes the screen.
     */
    public void checkNeedSendTask() {
        PhotoTask task = tasksList.getNext();
        if (task != null && tasksList.isNotSending() && (photoSender == null || photoSender.getStatus() == AsyncTask.Status.FINISHED)) {
            send(Core.getApplication(), task);
        } else {
            updateAct();
        }
    }

    /**
     * Requires a pending next task; the bytes returned are that task's next parts.
     */
    public byte[] getCandidatePhotos() {
        PhotoTask task = tasksList.getNext();
        return task.getNextParts();
    }

    public void markNextPhotoSending() {
        PhotoTask task = tasksList.getNext();
        task.setSending();
    }

    private void setNeedSendForReadyPhoto() {
            tasksList.setNeedSendForReadyPhoto();
    }

    /**
     * On success, a task whose viewed received-part count equals its parts count waits for
     * confirmation and the next task is checked. Otherwise the express task is marked successful
     * once all raw parts have arrived, or the part counter is advanced, and the same task is sent
     * again. A failure stores a network error on the task and ends the chain, and every result
     * refreshes the task's row.
     */
    private void send(Context context, PhotoTask task) {
        NetworkResultListener networkResultListener = new NetworkResultListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    if (task.getReceivedPartsForView() == task.getPartsCountForView()) {
                        task.setWaitingConfirm();
                        checkNeedSendTask();
                    } else {
                        if (task.isNeedSendExpressTask() && task.getReceivedParts() == task.getPartsCount()) {
                            task.setSuccessExpressTask();
                        } else {
                            task.incReceivedParts();
                        }
                        send(context, task);
                    }

                } else {
                    task.setException(context, new NetworkErrorException());
                }
                updateRow(task);
            }
        };

        // The sender is kept so that checkNeedSendTask can tell whether a run is still in
        // progress.
        photoSender = new PhotoSender(context, networkResultListener);
        photoSender.execute(task);
    }

    private void updateAct() {
        if (updateListener != null)
            updateListener.update();
    }

    private void updateRow(PhotoTask task) {
        if (updateRowListener != null)
            updateRowListener.updateRow(task);
    }

}
