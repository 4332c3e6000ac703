/*
 * Holds the photo tasks of one order and works as their send queue. It picks the next task to
 * send, checks whether a multi-part upload is running, and finds tasks by camera id or by photo
 * hash. It also requeues failed tasks that still have their file, and drops tasks whose camera
 * angle is no longer listed.
 */
package ru.zenrenix.www.Storage.Photo;

import java.util.ArrayList;

public class PhotoTaskList extends ArrayList<PhotoTask> {
    /**
     * Tasks already past their first part come first, so an interrupted upload finishes before a
     * new one starts; returns null when none need sending.
     */
    PhotoTask getNext() {
        for (PhotoTask task : this) {
            if (task.getReceivedParts() > 1 && task.isNeedSend()) {
                return task;
            }
        }
        for (PhotoTask task : this) {
            if (task.isNeedSend()) {
                return task;
            }
        }
        return null;
    }
    boolean isNotSending(){
        for (PhotoTask task : this) {
            // Only tasks past their first part count, so one sending its first part does not
            // block.
            if(task.getReceivedParts() > 1 && task.isSending()){
                return false;
            }
        }
        return true;
    }
    void setNeedSendForReadyPhoto(){
        for (PhotoTask task : this) {
            // Requeues failed tasks whose file is intact and that made no progress.
            if(task.isException() && task.isValid() && task.getReceivedParts() <= 1){
                task.setNeedSend();
            }
        }
    }
    PhotoTask getByCameraID(int id){
        for (PhotoTask task : this) {
            if(task.camera != null && task.camera.id == id){
                return task;
            }
        }
        return null;
    }
    void setParts(String photoHash, int parts, int totalCount) {
        // Only the first task with that hash is updated; an unknown hash changes nothing.
        for (PhotoTask task : this) {
            if (task.equalsGuid(photoHash)) {
                task.setParts(parts, totalCount);
                break;
            }
        }
    }

    @Override
    public PhotoTask get(int index) {
        // An index past the end gives null instead of throwing.
        if (index < size())
            return super.get(index);
        return null;
    }
    public int getReadyPhotoCount() {
        int result = 0;
        for (PhotoTask photoTask: this) {
            if (photoTask.isNeedSend())
                result += 1;
        }
        return result;
    }
    void add(CameraAngle cameraAngle, boolean isPlan, boolean isExpress){
        add(new PhotoTask(cameraAngle, isPlan, isExpress));
    }
    void removeNotExistTask(CameraAngleList newCameras) {
        for (int i = 0; i < size(); i++) {
            if (!newCameras.contains(get(i).camera))
                remove(i--);
        }
    }
}
