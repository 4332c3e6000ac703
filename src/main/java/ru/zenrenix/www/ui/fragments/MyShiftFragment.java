/*
 * Shows the current shift's text from ShiftManager, or the s_no_shift string when there is none.
 * It redraws on each emission of ShiftManager's update subject while the fragment is resumed.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.ShiftManager;

/**
 * My shift: details of the current shift
 */
public class MyShiftFragment extends CommonFragment {
    private Disposable disposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_shift, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // observeOn moves the redraw to the main thread; disposed in onPause, so a paused fragment
        // gets no updates.
        disposable = ShiftManager.updateCurrentShiftSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(b -> update());
    }

    @Override
    public void onPause() {
        super.onPause();
        disposable.dispose();
    }

    @Override
    public void update() {
        CharSequence info = getContext() == null ? null : ShiftManager.getCurShiftInfo(getContext());
        setTextInTextView(R.id.tv_text, info != null ? info : getString(R.string.s_no_shift));
    }
}
