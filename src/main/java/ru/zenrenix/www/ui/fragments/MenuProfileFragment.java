/*
 * Shows the driver's profile header in the menu: name, car number, crew, car details, a referral
 * code with a share button, a rating and a MenuProfilePanel. update() rebuilds all of it from
 * Core, DriverInfo and PriorityStorage. It runs on resume, on swipe-to-refresh and whenever the
 * rating or driver-info listeners fire. Those listeners are registered only between onResume and
 * onPause.
 */
package ru.zenrenix.www.ui.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.ui.ProfileAct;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.MenuProfilePanel;

public class MenuProfileFragment extends CommonFragment implements UpdateValueListener, SwipeRefreshLayout.OnRefreshListener{
    private SwipeRefreshLayout swipeRefreshLayout;

    MenuProfilePanel menuProfilePanel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The fragment is the header's click listener; its onClick opens the profile.
        view.findViewById(R.id.ll_profile).setOnClickListener(this);

        menuProfilePanel = view.findViewById(R.id.menu_profile_panel);
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
        PriorityStorage.INSTANCE.setUpdateRatingValueListener(this);
        DriverInfo.setUpdateDriverInfoListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PriorityStorage.INSTANCE.setUpdateRatingValueListener(null);
        DriverInfo.setUpdateDriverInfoListener(null);
    }

    @Override
    public void update() {
        // Without a view there is nothing to fill, so the call returns early.
        if (getView() == null)
            return;

        LinearLayout llProfile  = getView().findViewById(R.id.ll_profile);
        DriverInfo drvInfo = Core.getTaximeterData().getDrvInfo();

        setTextInTextView(llProfile.findViewById(R.id.title), drvInfo.getDrvName());
        setTextInTextView(llProfile.findViewById(ru.taxi.id2788.R.id.textCarNumber), DriverInfo.carGosnumber);

        // The crew and car lines need an activity for their strings; without one, both are hidden.
        if (getActivity() != null) {
            setTextInTextView(llProfile.findViewById(R.id.crew), getActivity().getString(R.string.crew).concat(": ").concat(DriverInfo.crewCode));
            SpannableStringBuilder carInfo = drvInfo.getInfoForPanel(getActivity());
            // The car line is hidden when getInfoForPanel returns empty text.
            setViewVisibility(R.id.car, !carInfo.toString().isEmpty());
            setTextInTextView(llProfile.findViewById(R.id.car), carInfo.toString());
        }
        else {
            setViewVisibility(R.id.car, false);
            setViewVisibility(R.id.crew, false);
        }

        // The code is made bold and appended after the "my code" label and ": ". The label and
        // share icon are hidden when the code is empty, but the text is still set.
        SpannableStringBuilder builderNumber = new SpannableStringBuilder(DriverInfo.refCode);
        builderNumber.setSpan(new StyleSpan(Typeface.BOLD), 0, builderNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder builder = new SpannableStringBuilder(Core.getString(R.string.s_my_code));
        setViewVisibility(R.id.refCode, !DriverInfo.refCode.isEmpty());
        setViewVisibility(R.id.imageViewShare, !DriverInfo.refCode.isEmpty());
        setTextInTextView(llProfile.findViewById(R.id.refCode), builder.append(": ").append(builderNumber));
        // The listener is set again on every update and sends the bare code as plain text through
        // the system chooser.
        llProfile.findViewById(R.id.imageViewShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, DriverInfo.refCode);
                startActivity(Intent.createChooser(sendIntent, Core.getString(R.string.s_share)));
            }
        });

        // A rating of 0 or below hides both the stars and the bracketed value, which is built as "
        // (" + flt2Str(rating) + ")".
        float rating = PriorityStorage.INSTANCE.getRating();
        RatingBar ratingBar = llProfile.findViewById(R.id.ratingBar);
        ratingBar.setRating(rating);
        String ratingValue = " (".concat(Utils.flt2Str(rating)).concat(")");
        setTextInTextView(llProfile.findViewById(R.id.ratingValue), ratingValue);
        setViewVisibility(R.id.ratingValue, rating > 0);
        setViewVisibility(R.id.ratingBar, rating > 0);

        if (menuProfilePanel != null)
            menuProfilePanel.update(getActivity());
    }

    /** The header (ll_profile) opens the driver's profile. */
    @Override
    public void onClick(View v) {
        ProfileAct.show(getActivity());
    }

    @Override
    public void update(Object value) {
        update();
    }

    @Override
    public void onRefresh() {
        // The purse request is only started here. update() shows the data already held, and the
        // spinner stops at once instead of waiting for the request.
        PurseManager.getInstance().request();
        update();
        if (menuProfilePanel != null)
            menuProfilePanel.onStartRefresh();
        swipeRefreshLayout.setRefreshing(false);
    }
}
