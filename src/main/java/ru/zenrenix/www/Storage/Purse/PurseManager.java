/*
 * Holds the driver's purse as the server last reported it, and sends purse requests. request,
 * create and delete only send messages; the stored state changes only when set receives the
 * server's answer. Each set publishes to purseSubject and then calls the update listener. Without
 * a purse the balance reads as 0, and an empty hint means no hint is used.
 */
package ru.zenrenix.www.Storage.Purse;

import android.app.Activity;

import org.json.JSONObject;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.SubjectWrapper;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.utils.DialogMsg;

/**
 * The driver's purse on the server: request, registration, deletion. After each server answer:
 * purseSubject and the listener.
 */
public class PurseManager {
    /**
     * The subject is serialized, so calls to onNext from different threads reach subscribers one
     * at a time. Because it is a PublishSubject, a subscriber gets only the answers that arrive
     * after it subscribes.
     */
    public static final Subject<SubjectWrapper> purseSubject = PublishSubject.<SubjectWrapper>create().toSerialized();

    private static final PurseManager instance = new PurseManager();

    private Purse purse = null;
    private String hint = "";
    private UpdateListener updateListener = null;

    public static PurseManager getInstance() {
        return instance;
    }

    /**
     * "purse": purse {phone, email, balance} (absent: no purse), hint
     */
    public void set(JSONObject m) {
        // A missing "purse" object clears the stored purse, so a deletion shows up with the next
        // answer.
        purse = m.optJSONObject("purse") == null ? null : new Purse(m.optJSONObject("purse"));
        hint = m.optString("hint");
        purseSubject.onNext(new SubjectWrapper(true, null));
        if (updateListener != null)
            updateListener.update();
    }

    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    public void request() {
        Network.getInstance().sendGetPurse();
    }

    public void create(String phone, String email) {
        Network.getInstance().sendCreatePurse(phone, email);
    }

    public void delete() {
        Network.getInstance().sendDeletePurse();
    }

    public boolean isExistPurse() {
        return purse != null;
    }

    public float getBalance() {
        return purse == null ? 0 : purse.balance;
    }

    public boolean isUseHint() {
        return !hint.isEmpty();
    }

    public String getHint() {
        return hint;
    }

    public void showPurseDeleteDialog(Activity activity) {
        // Nothing is sent unless the driver confirms.
        new DialogMsg(activity).showMessageWithOkAndCancel(R.string.s_confirm_operation, activity.getString(R.string.question_purse_delete), okClicked -> {
            if (okClicked)
                delete();
        });
    }
}
