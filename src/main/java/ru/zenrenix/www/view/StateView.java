/*
 * Keeps the text and colour in step with the state. subscribe() redraws now and again on every
 * updateHomeSubject event, on the main thread. It first disposes any earlier subscription, so two
 * never run at once. unSubscribe() stops the updates.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

/**
 * Status line above the screen: connection to the server and the crew's current state
 */
public class StateView extends AppCompatTextView {
    private Disposable disposable;

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Watch the state (while the screen is in the foreground)
     */
    public void subscribe() {
        unSubscribe();
        disposable = Core.updateHomeSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(o -> update());
        update();
    }

    public void unSubscribe() {
        if (disposable != null)
            disposable.dispose();
        disposable = null;
    }

    private void update() {
        // When not authorised or disconnected, the line turns red with the auth error text. If
        // that text is empty, it shows the no-connection text instead.
        if (!Core.getSuccessAuth() || Core.isTMDisconnected()) {
            String err = Core.getWrongAuthText();
            setText(err.isEmpty() ? getContext().getString(R.string.no_connecting) : err);
            setBackgroundResource(R.color.red_main);
        } else {
            setText(Core.getCurrentCrewStateText());
            // When connected, the line is green unless the crew or the driver is blocked.
            setBackgroundResource(Core.isCrewBlocked() || Core.getDriverBlock() ? R.color.red_main : R.color.green_main);
        }
    }
}
