package ru.zenrenix.www.Storage.Photo;

/**
 * Where a photo task stands: to be shot, at the camera, shot and ready, prepared, uploading,
 * waiting for the server's confirmation, failed.
 */
public enum TaskStatus {
    WaitingExecution, Execution, NeedSend, WaitingSend, Sending, WaitingConfirm, Exception
}
