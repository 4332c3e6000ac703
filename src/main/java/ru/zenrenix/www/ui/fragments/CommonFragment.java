/*
 * Gives the app's fragments empty update and onClick handlers to override, a back-key chain, and
 * helpers for views. The back key reaches a listener set from outside. A parent can pass the back
 * key on to the child it last placed with replaceFragment. The view helpers look views up in the
 * fragment's own view. They do nothing when that view is missing or the looked-up view is absent
 * or of another type.
 */
package ru.zenrenix.www.ui.fragments;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.www.interfaces.UpdateListener;

/**
 * Base of the fragments: update, the "back" button, nested fragments, view helpers
 */
public abstract class CommonFragment extends Fragment implements UpdateListener, View.OnClickListener {

    /**
     * "Back" handling; true: handled
     */
    public interface BackKeyListener {
        boolean backKeyDown();
    }

    /**
     * Manager of the nested fragments (present after attaching to the activity)
     */
    protected FragmentManager myFragmentManager;
    private BackKeyListener backKeyListener = null;
    private CommonFragment currentFragment = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken on attach; null before that.
        myFragmentManager = getChildFragmentManager();
    }

    @Override
    public void update() {
    }

    @Override
    public void onClick(View v) {
    }

    public void setBackKeyListener(BackKeyListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }

    public boolean backKeyDown() {
        // Without a listener the key is reported as unhandled.
        return backKeyListener != null && backKeyListener.backKeyDown();
    }

    /**
     * "Back" for a nested fragment shown via replaceFragment
     */
    protected boolean backKeyDownCurrentFragment() {
        // isAdded skips a stored child that is no longer attached.
        return currentFragment != null && currentFragment.isAdded() && currentFragment.backKeyDown();
    }

    protected void replaceFragment(int containerId, CommonFragment fragment, String tag) {
        // commitAllowingStateLoss lets the swap run even after the activity has saved its state,
        // at the cost of losing it if the activity is restored.
        myFragmentManager.beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss();
        currentFragment = fragment;
    }

    private View find(int viewId) {
        return getView() == null ? null : getView().findViewById(viewId);
    }

    protected void setViewVisibility(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setViewVisibility(int viewId, boolean visible) {
        setViewVisibility(find(viewId), visible);
    }

    protected void setViewEnabled(int viewId, boolean enabled) {
        View view = find(viewId);
        if (view != null) view.setEnabled(enabled);
    }

    protected void setTextInTextView(View view, CharSequence text) {
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    protected void setTextInTextView(int viewId, CharSequence text) {
        setTextInTextView(find(viewId), text);
    }

    protected void setCheckBoxChecked(int viewId, boolean checked) {
        View view = find(viewId);
        if (view instanceof CompoundButton) ((CompoundButton) view).setChecked(checked);
    }
}
