/*
 * Shows the shift start/stop button, a crew-state list, and a list of radio rows for order
 * distribution and order filters. onResume builds the radio rows, subscribes to
 * ShiftManager.updateCurrentShiftSubject so each emission restyles the shift button on the main
 * thread, and registers a CrewStates listener that refills the crew-state list. onPause disposes
 * the subscription and clears that listener, so neither callback reaches a paused fragment.
 * Tapping the shift button or a crew state disables that control, and the next callback sets its
 * enabled state again. Tapping a radio row runs the item's own listener and then rebuilds the
 * list.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.view.CrewStateList;
import ru.zenrenix.www.view.SimpleButton;

public class MenuStateFragment extends CommonFragment {
    private CrewStateList crewStateList;
    private SimpleButton simpleButton;

    /**
     * Null while unsubscribed; initSubscribes and disposeSubscribes use that null to decide
     * whether to subscribe or dispose.
     */
    private Disposable updateShiftButtonDisp;

    public MenuStateFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_menu_state, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        crewStateList = view.findViewById(R.id.crew_state_list);
        simpleButton = view.findViewById(R.id.shiftButton);

        // The text-size dimension id comes from Preferences, so the size can differ between
        // configurations; it is only applied while a context is attached.
        if (getContext() != null && getContext().getResources() != null) {
                simpleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(Preferences.getSingleDescriptionTextSize()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // update() fills the radio rows first; the shift button and crew list wait for their own
        // callbacks after the subscriptions below.
        update();
        initSubscribes();
        CrewStates.setUpdateCrewStateListListener(updateCrewStateListListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        disposeSubscribes();
        CrewStates.setUpdateCrewStateListListener(null);
    }

    private void initSubscribes(){
        // Guards against a second subscription if initSubscribes runs again before
        // disposeSubscribes.
        if(updateShiftButtonDisp == null){
            updateShiftButtonDisp = ShiftManager.updateCurrentShiftSubject.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateShiftButton);
        }
    }

    private void disposeSubscribes() {
        if (updateShiftButtonDisp != null && !updateShiftButtonDisp.isDisposed()) {
            updateShiftButtonDisp.dispose();
            updateShiftButtonDisp = null;
        }
    }

    /**
     * onShift true gives a "stop shift" label with a red background, false gives "start shift"
     * with blue; without a successful auth the default background is kept either way.
     */
    private void updateShiftButton(final Boolean onShift) {
        if (simpleButton == null || getContext() == null)
            return;

        String buttonName = getString(onShift ? R.string.menu_stop_shift : R.string.menu_start_shift);
        simpleButton.setText(buttonName.toUpperCase());

        int bckgDrawId =  R.drawable.sel_rounding_button;

        if (Core.getSuccessAuth()) {
            if (onShift) {
                bckgDrawId = R.drawable.sel_rounding_button_red;
            } else {
                bckgDrawId = R.drawable.sel_rounding_button_blue;
            }
        }

        if (crewStateList != null) {
            // The crew list is hidden only when TM is disconnected and no shift is open; while
            // disconnected but on shift it stays visible.
            crewStateList.setVisibility(Core.isTMDisconnected() && !onShift ? View.GONE : View.VISIBLE);
        }

        // This also re-enables the button that a tap disabled, once the next shift update arrives.
        simpleButton.setEnabled(Core.getSuccessAuth() && !Core.isTMDisconnected());

        simpleButton.setVisibility(ShiftManager.isVisibleStartFinish() ? View.VISIBLE : View.GONE);
        // API 21+ needs the theme-aware getDrawable; older versions fall back to
        // setBackgroundResource.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (getContext() != null && getContext().getResources() != null)
                simpleButton.setBackground(getContext().getResources().getDrawable(bckgDrawId, getContext().getTheme()));
            } else {
                simpleButton.setBackgroundResource(bckgDrawId);
            }

            // The listener is replaced on every emission, so it always acts on the latest onShift
            // value.
            simpleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With an open order, neither shift action runs and the button stays enabled.
                    if(Core.isExistOrder()){
                        Core.showToast(R.string.s_shift_off_on_order);
                        return;
                    }
                    if (onShift) {
                        ShiftManager.offShift();
                    } else {
                        Network.getInstance().prepareBeforeStartShift();
                    }
                    // Disabled against repeated taps while the shift request is pending.
                    v.setEnabled(false);
                }
            });
    }

    /**
     * Registered in onResume and cleared in onPause, so list updates only reach a resumed
     * fragment.
     */
    private CrewStates.UpdateCrewStateListListener updateCrewStateListListener = new CrewStates.UpdateCrewStateListListener() {
        @Override
        public void update(final ArrayList<CrewState> crewStates) {
            if (crewStateList != null) {

                // Same rule as the shift button: crew states can be chosen only when authenticated
                // and TM is connected.
                crewStateList.setEnabled(Core.getSuccessAuth() && !Core.isTMDisconnected());
                crewStateList.setList(crewStates, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (crewStateList != null)
                            crewStateList.setEnabled(false);

                        // Each row's tag holds its CrewState; only its id is sent.
                        CrewStates.sendCrewState(((CrewState)v.getTag()).id);
                    }
                });
            }
        }
    };

    @Override
    public void update() {
        // update() can run before the view exists or after detachment, so it returns without
        // touching views.
        if(getActivity() == null || getView() == null){
            return;
        }

        final ArrayList<TMDriverClasses.ListItem> listCollection = new ArrayList<>();

        // Rows appear only after a successful auth; distribution rows come before filter rows.
        if(Core.getSuccessAuth()){
            if(DistribOrdersParamsStorage.getInstance().isCanSetDistrib()){
                listCollection.addAll(DistribOrdersParamsStorage.getInstance().getListItems(getActivity()));
            }
            if(OrderFilterStorage.getInstance().isVisibleCollection()){
                listCollection.addAll(OrderFilterStorage.getInstance().getListItems(getActivity()));
            }
        }

        // With no items the list is emptied.
        if (listCollection.size() > 0) {
            ListView lv_distrib_and_filter = getView().findViewById(R.id.ll_distrib_and_filter);
            lv_distrib_and_filter.setDivider(null);
            // A new adapter is built on each update, so row state always reflects the storages'
            // current items.
            lv_distrib_and_filter.setAdapter(new ArrayAdapter<TMDriverClasses.ListItem>(getActivity(), R.layout.row_radio, listCollection)	{
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled rows are reused; every field is set again below, so stale values
                    // from an earlier item are overwritten.
                    if(convertView == null){
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.row_radio, null);
                    }

                    final TMDriverClasses.ListItem item = getItem(position);

                    if (item != null) {
                        RadioButton rb = convertView.findViewById(R.id.radioButton);
                        ImageView iv_icon = convertView.findViewById(R.id.icon);
                        TextView tv_text = convertView.findViewById(R.id.tv_text);

                        // Enabled items show a radio button with an icon; disabled items show only
                        // the name in upper case as a plain label.
                        rb.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
                        iv_icon.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
                        tv_text.setVisibility(item.enabled ? View.GONE: View.VISIBLE);

                        rb.setText(item.name);
                        rb.setChecked(item.checked);
                        rb.setTag(item);
                        iv_icon.setImageResource(item.icon);
                        tv_text.setText(item.name.toUpperCase());

                        rb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // After the item's own listener runs, update() rebuilds all rows
                                // so checked states match the storages.
                                item.listener.onClick(v);
                                update();
                            }
                        });
                    }
                    return convertView;
                }
            });
        } else
            ((ListView) getView().findViewById(R.id.ll_distrib_and_filter)).setAdapter(null);
    }
}
