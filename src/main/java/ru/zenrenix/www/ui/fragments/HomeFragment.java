/*
 * Hosts the driver's home screen. A navigation panel (park, free orders, prior orders, alarm) sits
 * over one container, which holds a parking list, one of two order lists or a single status
 * screen. onViewCreated picks the content on a fresh start, and updateHomeFragment picks it again
 * on every update. While the driver is on shift, available and has no photo inspection due, the
 * panel and a list are shown; otherwise the panel is hidden and prepareOneButtonAndGetTag chooses
 * the status screen. Updates come from Core.updateHomeSubject, which is subscribed between
 * onResume and onPause, and from callers of update().
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.interfaces.IOnClickListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewPhotoListAct;
import ru.zenrenix.www.ui.OrderListContract;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.HomeNavigationPanel;

public class HomeFragment extends CommonFragment {
    public static final String TAG_HOME = "FRAGMENT_HOME";
    private static final String TAG_NO_SHIFT = "TAG_NO_SHIFT";
    private static final String TAG_WRONG_AUTH = "TAG_WRONG_AUTH";
    private static final String TAG_BLOCK = "TAG_BLOCK";
    private static final String TAG_START_SHIFT = "TAG_START_SHIFT";
    private static final String TAG_PHOTO_EXAM = "TAG_PHOTO_EXAM";
    private static final String TAG_ORDER_LIST_FREE = "FRAGMENT_ORDER_LIST_FREE";
    private static final String TAG_ORDER_LIST_PRIOR = "FRAGMENT_ORDER_LIST_PRIOR";
    private static final String TAG_PARK = "FRAGMENT_PARK";

    /**
     * Park ids for the two order lists. They are given to the list fragments, read from the
     * "homeParkId" argument and passed to the activity; the parking list and status screens use 0.
     */
    private final static int free_code = -1;
    private final static int prior_code = -2;

    /**
     * Panel item to go back to after the alarm or the map closes; 0 means nothing is remembered.
     */
    private int prevItemIdAlarm = 0;
    private int prevItemIdMap = 0;
    /**
     * Park id of what the container shows. It comes from the argument on start, then
     * setShowOrderList sets it. On start, a negative value picks an order list, and 0 or above
     * picks the parking list or the free list.
     */
    private int parkId = 0;

    HomeNavigationPanel homeNavPanel;
    ParkFragment parkFragment;
    OneButtonFragment oneButtonFragment;
    OrderListFragment orderListFragmentFree;
    OrderListFragment orderListFragmentPrior;

    /**
     * Subscription to Core.updateHomeSubject. It is held only between onResume and onPause and is
     * null when not subscribed.
     */
    private Disposable updateParkingDisp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) {
            Logger.error("Not found Main Activity: HomeFragment");
            return;
        }

        // New instances are made on each view creation. park(), freeOrders() and prior() add them
        // only when no fragment with their tag is already in the manager.
        parkFragment = new ParkFragment();
        orderListFragmentFree = new OrderListFragment();
        orderListFragmentPrior = new OrderListFragment();
        orderListFragmentFree.setParkId(free_code);
        orderListFragmentPrior.setParkId(prior_code);

        if (getArguments() != null) {
            parkId = getArguments().getInt("homeParkId");
        }

        homeNavPanel = view.findViewById(R.id.nav_panel);
        homeNavPanel.subject();
        homeNavPanel.setOnClickListener(new HomeNavigationPanel.OnPanelClickListener() {
            @Override
            public void onClickPark() {
                // With parks hidden, the park button opens the navigator map instead of the
                // parking list. The current item is remembered so that onCancel can restore it. It
                // is not overwritten when PARK is already selected, so a second tap still returns
                // to the first item.
                if (ServerSettings.isDontShowParks()) {
                    if (homeNavPanel.getSelectedItem() != HomeNavigationPanel.PARK)
                        prevItemIdMap = homeNavPanel.getSelectedItem();
                    NavigatorManager.setOnMapListener(new NavigatorManager.OnMapListener() {
                        @Override
                        public void onCancel() {
                            homeNavPanel.updateSelectedItem(prevItemIdMap);
                            prevItemIdMap = 0;
                        }
                    });
                    NavigatorManager.startNavigator(getActivity(), null, false, Enums.OrderState.None);
                } else {
                    park();
                }
                // PARK is selected in both branches, so it stays highlighted while the map is
                // open.
                homeNavPanel.updateSelectedItem(HomeNavigationPanel.PARK);
            }

            @Override
            public void onClickFree() {
                freeOrders();
                homeNavPanel.updateSelectedItem(HomeNavigationPanel.FREE);
            }

            @Override
            public void onClickPrior() {
                prior();
                homeNavPanel.updateSelectedItem(HomeNavigationPanel.PRIOR);
            }

            @Override
            public void onClickAlarm(boolean origState) {
                // Same rule as for the map: remember the current item unless ALARM is already
                // selected; onResume restores it.
                if (homeNavPanel.getSelectedItem() != HomeNavigationPanel.ALARM)
                    prevItemIdAlarm = homeNavPanel.getSelectedItem();
                Core.alarm();
                // ALARM is highlighted only when origState is false; when origState is true the
                // selection is left as it is.
                if (!origState)
                    homeNavPanel.updateSelectedItem(HomeNavigationPanel.ALARM);
            }
        });

        // The container is filled only on a first start. With saved state or an existing child,
        // the fragment manager restores the child, and only the panel item is synced below.
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
        if (savedInstanceState == null && fragment == null) {
            FragmentTransaction ft = myFragmentManager.beginTransaction();
            String tag = "";
            // Example of the start choice when on shift: homeParkId -2 gives the prior list
            // through updateOrderListItems; -1 or any other negative value gives the free list; 0
            // or above gives the parking list, or the free list when parks are hidden. Off shift,
            // or with the driver unavailable, a status screen goes in instead.
            if (ShiftManager.getOnShift() && Core.driverIsAvailable()) {
                if (parkId < 0) {
                    updateOrderListItems();
                } else {
                    if (ServerSettings.isDontShowParks()) {
                        freeOrders();
                        homeNavPanel.updateSelectedItem(HomeNavigationPanel.FREE);
                    } else {
                        park();
                        homeNavPanel.updateSelectedItem(HomeNavigationPanel.PARK);
                    }
                }
            } else {
                tag = prepareOneButtonAndGetTag();
                // "" (a block that ended since the check above): no status screen, nothing to add
                if (!tag.equals(""))
                    ft.add(R.id.fragment_home_container, oneButtonFragment, tag);
            }
            // Committed even when empty, because park(), freeOrders() and prior() add their
            // fragments in their own transactions through replaceFragment.
            ft.commit();

            // When the network settings are empty, a message asks the user to fill them in.
            // Tapping it opens PreferencesAct if the main activity still exists.
            if (Preferences.isEmptyNetworkPreference()) {
                Core.showMessage(Core.getString(R.string.fill_data_for_connection), 10, new IOnClickListener() {
                    @Override
                    public void onClick() {
                        if (Core.getMainActivity() != null) {
                            PreferencesAct.show(Core.getMainActivity(), true);
                        }
                    }
                });
            }
        } else {
            // Only the two order lists are mapped back to a panel item here; other items come from
            // the saved "homeNavPanelItem" in onActivityCreated.
            if (fragment != null && fragment.getTag() != null) {
                if (fragment.getTag().equals(TAG_ORDER_LIST_FREE))
                    homeNavPanel.updateSelectedItem(HomeNavigationPanel.FREE);
                else if (fragment.getTag().equals(TAG_ORDER_LIST_PRIOR))
                    homeNavPanel.updateSelectedItem(HomeNavigationPanel.PRIOR);
            }

        }

        updateAlarmButton();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onActivityCreated reads this back to restore the panel selection after recreation.
        outState.putInt("homeNavPanelItem", homeNavPanel.getSelectedItem());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            int homeNavPanelItem = savedInstanceState.getInt("homeNavPanelItem");
            homeNavPanel.updateSelectedItem(homeNavPanelItem);
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) super.getActivity();
    }

    @Override
    public boolean backKeyDown() {
        // The parent handles the back key first; the current child is asked only when the parent
        // returns false.
        return super.backKeyDown() || backKeyDownCurrentFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check stops a second onResume without onPause from adding another subscription;
        // update() runs on the main thread.
        if (updateParkingDisp == null)
            updateParkingDisp = Core.updateHomeSubject
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(b -> update());

        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
        Logger.info("onResume Home " + myFragmentManager.getFragments() + " " + fragment);
        if (fragment != null) {
            // Detaching and reattaching the current child makes the fragment manager rebuild its
            // view before update() refreshes its data.
            myFragmentManager.beginTransaction().detach(fragment).attach(fragment).commit();
            fragment.update();
        }

        // Restores the item remembered before the alarm or map. The map check runs second, so it
        // wins when both are set. The alarm's is used once; the map's is cleared by onCancel,
        // which for the built-in map comes after this.
        if (prevItemIdAlarm != 0)
            homeNavPanel.updateSelectedItem(prevItemIdAlarm);
        prevItemIdAlarm = 0;
        if (prevItemIdMap != 0)
            homeNavPanel.updateSelectedItem(prevItemIdMap);
        // This fragment is the PhotoStorage listener only while resumed; onPause clears it.
        PhotoStorage.getInstance().setListener(this, null);
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        PhotoStorage.getInstance().setListener(null, null);

        if (updateParkingDisp != null && !updateParkingDisp.isDisposed()) {
            updateParkingDisp.dispose();
            // Set to null so that the next onResume subscribes again.
            updateParkingDisp = null;
        }
    }

    @Override
    public void update() {
        CommonFragment
                fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
        if (fragment != null) {
            fragment.update();
        }
        updateUI();
    }

    private void updateUI() {
        updateHomeFragment();
        updateAlarmButton();
        if (homeNavPanel != null)
            homeNavPanel.updateSelectedItem();
    }

    private void updateHomeFragment() {
        // List mode needs all three conditions: isNeedPlanOrExpress is false, a shift is open and
        // the driver is available.
        if (!PhotoStorage.getInstance().isNeedPlanOrExpress() && ShiftManager.getOnShift() && Core.driverIsAvailable()) {
            // The list is replaced only when coming back from a hidden panel or a status screen;
            // otherwise the list the user chose stays.
            if (homeNavPanel.getVisibility() != View.VISIBLE || isShowOneButtonFragment()) {
                setViewVisibility(homeNavPanel, true);
                setViewVisibility(R.id.cardViewNav, true);
                if (ServerSettings.isDontShowParks()) {
                    freeOrders();
                } else {
                    park();
                }
            }
            updateSpecItem();
        } else {
            // INVISIBLE, not GONE, so the panel keeps its space in the layout while a status
            // screen is shown.
            homeNavPanel.setVisibility(View.INVISIBLE);
            setViewVisibility(R.id.cardViewNav, false);
            updateOneButtonFragment();
        }
        getMainActivity().updateMenuButtons();
        getMainActivity().setNavigationToOrderIfNeed();
    }

    private void updateSpecItem() {
        // With parks hidden, a selected PARK with isParkButton() true moves to FREE and shows the
        // free list. Otherwise FREE is selected if the container already holds the free list.
        // updateParkButton(true) runs on every such pass; with parks shown,
        // updateParkButton(false) runs only while isParkButton() is false.
        if (ServerSettings.isDontShowParks()) {
            if ((homeNavPanel.getSelectedItem() == HomeNavigationPanel.PARK) &&
                    homeNavPanel.isParkButton()) {
                homeNavPanel.updateSelectedItem(HomeNavigationPanel.FREE);
                freeOrders();
            } else if (homeNavPanel.getSelectedItem() != HomeNavigationPanel.FREE) {
                CommonFragment
                        fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
                if (fragment != null && fragment.getTag() != null && fragment.getTag().equals(TAG_ORDER_LIST_FREE))
                    homeNavPanel.updateSelectedItem(HomeNavigationPanel.FREE);
            }
            homeNavPanel.updateParkButton(true);
        } else if (!homeNavPanel.isParkButton()) {
            homeNavPanel.updateParkButton(false);
        }
    }

    private String prepareOneButtonAndGetTag() {
        // Checked in order, and the first match wins: a driver or crew block, failed authorization
        // or lost connection, a due photo inspection, a shift that may be started, no shift. Each
        // match stores its screen in oneButtonFragment and returns its tag. On shift with none of
        // these true, it returns "" and leaves the field unchanged.
        if (Core.getDriverBlock() || Core.isCrewBlocked()) {
            getMainActivity().updateMenuButtons();
            String st;
            // A driver block shows the remaining time from getDriverBlockRemainderSec, formatted
            // by Utils.sec2String; a crew block shows the crew state text instead.
            if (Core.getDriverBlock())
                st = getString(R.string.s_until_lockout, Utils.sec2String(Core.getDriverBlockRemainderSec()));
            else
                st = Core.getCurrentCrewStateText();
            oneButtonFragment = getOneButtonFragmentByTag(TAG_BLOCK);
            oneButtonFragment.setText(st);
            return TAG_BLOCK;
        } else if (!Core.getSuccessAuth() || Core.isTMDisconnected()) {
            oneButtonFragment = getOneButtonFragmentByTag(TAG_WRONG_AUTH);
            String err = Core.getWrongAuthText();
            // An empty error text falls back to the generic no-connection string.
            if (err.isEmpty())
                err = getString(R.string.no_connecting);
            oneButtonFragment.setText(err);
            return TAG_WRONG_AUTH;
        } else {
            if (PhotoStorage.getInstance().isNeedPlanOrExpress()) {
                oneButtonFragment = getOneButtonFragmentByTag(TAG_PHOTO_EXAM);
                oneButtonFragment.setButton(getString(R.string.s_start_photo), R.drawable.sel_rounding_button_blue, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewPhotoListAct.show(getContext());
                    }
                });
                return TAG_PHOTO_EXAM;
            } else {
                if (!ShiftManager.getOnShift() && ServerSettings.isCanStartShift()) {
                    oneButtonFragment = getOneButtonFragmentByTag(TAG_START_SHIFT);
                    oneButtonFragment.setButton(getString(R.string.menu_start_shift), R.drawable.sel_rounding_button_blue, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Network.getInstance().prepareBeforeStartShift();
                            // The button disables itself after the tap, so this screen cannot send
                            // the start-shift request twice.
                            v.setEnabled(false);
                        }
                    });
                    return TAG_START_SHIFT;
                } else if (!ShiftManager.getOnShift()) {
                    oneButtonFragment = getOneButtonFragmentByTag(TAG_NO_SHIFT);
                    oneButtonFragment.setText(getString(R.string.s_no_shift));
                    return TAG_NO_SHIFT;
                }
            }
        }

        return "";
    }

    private OneButtonFragment getOneButtonFragmentByTag(String tag) {
        // Reuses the fragment already added under this tag, so repeated updates change the shown
        // screen instead of making a new one.
        OneButtonFragment oneButtonFragment = (OneButtonFragment) myFragmentManager.findFragmentByTag(tag);
        if (oneButtonFragment == null)
            oneButtonFragment = new OneButtonFragment();
        return oneButtonFragment;
    }

    private void park() {
        Logger.info("park");
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_PARK);
        // Does nothing when the parking list is already present, so repeated taps or updates don't
        // rebuild it. Otherwise it records park id 0.
        if (fragment == null) {
            replaceFragment(R.id.fragment_home_container, parkFragment, TAG_PARK);
            setShowOrderList(0);
        }
    }

    private void updateOneButtonFragment() {
        String tag = prepareOneButtonAndGetTag();
        // When the tag is found, the shown screen is the same instance just prepared, so it is
        // only updated; otherwise it replaces the container content.
        if (!tag.equals("") && oneButtonFragment != null) {
            OneButtonFragment fragment = (OneButtonFragment) myFragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                replaceFragment(R.id.fragment_home_container, oneButtonFragment, tag);
                setShowOrderList(0);
            } else if (oneButtonFragment != null) {
                oneButtonFragment.update();
                setShowOrderList(0);
            }
        }
    }

    private boolean isShowOneButtonFragment() {
        // True when the container's current child is a status screen; updateHomeFragment uses this
        // to switch back to a list.
        return myFragmentManager.findFragmentById(R.id.fragment_home_container) instanceof OneButtonFragment;
    }

    private boolean freeOrders() {
        Logger.info("freeOrders");
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_FREE);
        if (fragment == null) {
            replaceFragment(R.id.fragment_home_container, orderListFragmentFree, TAG_ORDER_LIST_FREE);
            setShowOrderList(free_code);
        }

        // Always true; orders() passes this on as its result.
        return true;
    }

    private boolean prior() {
        Logger.info("prior");
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_PRIOR);
        if (fragment == null) {
            replaceFragment(R.id.fragment_home_container, orderListFragmentPrior, TAG_ORDER_LIST_PRIOR);
            setShowOrderList(prior_code);
        }
        return true;
    }

    /**
     * Routes a park id: -1 and -2 open this fragment's own lists, and any other id goes to
     * MainActivity.orderList, whose result is returned.
     */
    public boolean orders(int parkId) {
        if (parkId == free_code) {
            return freeOrders();
        } else if (parkId == prior_code) {
            return prior();
        } else {
            return getMainActivity().orderList(parkId);
        }
    }

    private void updateAlarmButton() {
        if (homeNavPanel != null && getView() != null) {
            // The alarm view is in this fragment's layout (topmostView) and is handed to the panel
            // to refresh.
            AnimLongClickView alarm = getView().findViewById(R.id.topmostView);
            homeNavPanel.updateAlarmButton(alarm);
        }
    }

    private void updateOrderListItems() {
        // Only -2 selects the prior list; any other value, including -1, selects the free list.
        if (parkId == prior_code) {
            homeNavPanel.updateSelectedItem(HomeNavigationPanel.PRIOR);
            prior();
        } else {
            homeNavPanel.updateSelectedItem(HomeNavigationPanel.FREE);
            freeOrders();
        }
    }

    private void setShowOrderList(int parkId) {
        // Stores the id and tells an OrderListContract host which home list is showing: 0 for the
        // parking list or a status screen, -1 for free orders, -2 for prior orders.
        this.parkId = parkId;
        if (getActivity() != null && getActivity() instanceof OrderListContract) {
            OrderListContract activity = (OrderListContract) getActivity();
            activity.showingHomeOrderList(parkId);
        }
    }
}
