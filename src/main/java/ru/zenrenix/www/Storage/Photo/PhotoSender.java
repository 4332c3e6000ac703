package ru.zenrenix.www.Storage.Photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;
import io.reactivex.observables.ConnectableObservable;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.interfaces.NetworkResultListener;

/**
 * Sends the task's next part to the dispatch server and reports whether the server took it.
 */
public class PhotoSender extends AsyncTask<PhotoTask, Void, Boolean> {
    private static final int ANSWER_TIMEOUT_SEC = 30;

    @SuppressLint("StaticFieldLeak")
    private final Context context;
    private final NetworkResultListener listener;

    public PhotoSender(Context context, NetworkResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(PhotoTask... tasks) {
        PhotoTask task = tasks[0];
        task.setSending();
        byte[] data;
        try {
            data = task.getNextParts();
        } catch (NullPointerException e) {
            task.setException(context, e); // the file is gone or empty: a new photo is needed
            return false;
        }
        int part = task.getReceivedParts() - 1;
        // the express inspection's copy goes first
        boolean express = task.isNotSuccessSendExpress();
        ConnectableObservable<JSONObject> answer = Network.getInstance().photoPartSubject
                .filter(m -> task.equalsGuid(m.optString("hash")) && m.optInt("part") == part && m.optBoolean("express") == express)
                .take(1).replay();
        Disposable waiting = answer.connect();
        Network.getInstance().sendPhotoPart(task.hash, task.getId(), express, part, task.getPartsCount(), Base64.encodeToString(data, Base64.NO_WRAP));
        boolean result = answer.map(m -> m.optBoolean("ok")).timeout(ANSWER_TIMEOUT_SEC, TimeUnit.SECONDS)
                .onErrorReturnItem(false).blockingFirst(false);
        waiting.dispose();
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // posted, so that the listener sees this sender finished and may start the next one
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(result));
    }
}
