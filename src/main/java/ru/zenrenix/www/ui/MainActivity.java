/*
 * Runs the driver app's main screen. It shows one fragment at a time in R.id.fragment_container
 * and keeps the bottom navigation panel in step with whichever tagged fragment is present: which
 * item is selected, whether the panel is visible, and whether the Orders item is enabled. Most
 * navigation goes through static methods that reach the activity through the static
 * mainFragmentManager, currentFragment and thisActivity fields, so other classes can switch
 * screens without holding a reference. Each of these ends in replaceFragment or replaceOrUpdate,
 * which look a fragment up by its tag before using a new one. onCreate picks the first screen,
 * onResume re-registers with Core and re-creates the activity when the theme or language changed,
 * and update() answers Core's change notifications by asking for location permission and
 * refreshing the tabs.
 */
package ru.zenrenix.www.ui;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.LocaleManager;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.fcm.FCMManager;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftListContract;
import ru.zenrenix.www.Storage.Shift.ShiftListFragment;
import ru.zenrenix.www.Storage.Shift.ShiftListPresenter;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.fragments.AddNewCardFragment;
import ru.zenrenix.www.ui.fragments.BillFragment;
import ru.zenrenix.www.ui.fragments.ChatsFragment;
import ru.zenrenix.www.ui.fragments.CollectionsFragment;
import ru.zenrenix.www.ui.fragments.CombinedOrdersFragment;
import ru.zenrenix.www.ui.fragments.CommonFragment;
import ru.zenrenix.www.ui.fragments.CommonFragment.BackKeyListener;
import ru.zenrenix.www.ui.fragments.HomeFragment;
import ru.zenrenix.www.ui.fragments.MenuFragment;
import ru.zenrenix.www.ui.fragments.MyShiftFragment;
import ru.zenrenix.www.ui.fragments.NewPurseFragment;
import ru.zenrenix.www.ui.fragments.OrderFragment;
import ru.zenrenix.www.ui.fragments.OrderHomeFragment;
import ru.zenrenix.www.ui.fragments.OrderListFragment;
import ru.zenrenix.www.ui.fragments.ParkOrdersFragment;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.MainNavigationPanel;
import ru.zenrenix.www.view.StateView;

/**
 * Implements UpdateListener so Core can call update(), OrderListContract so order lists can report
 * their park ids, and ShiftListContract so shiftListPresenter can open the shift selection screen.
 */
public class MainActivity extends AppCompatActivity implements UpdateListener, OrderListContract, ShiftListContract{

    /**
     * Fragment tags are the only record of which screen is showing: isShowFragment tests whether a
     * tag is present, so each screen must be registered under its own tag.
     */
    public static final String TAG_CAR_RESERVATION = "FRAGMENT_CAR_RESERVATION";

    private static final String TAG_MENU = "FRAGMENT_MENU";
    private static final String TAG_HOME = "FRAGMENT_HOME";
    private static final String TAG_CHATS = "FRAGMENT_CHATS";
    public static final String TAG_ORDER_HOME = "FRAGMENT_ORDER_HOME";
    private static final String TAG_PURSE = "FRAGMENT_PURSE";
    private static final String TAG_MY_SHIFT = "FRAGMENT_MY_SHIFT";
    private static final String TAG_ADD_CARD = "FRAGMENT_ADD_CARD";
    private static final String TAG_COMBINED_ORDER = "FRAGMENT_COMBINED_ORDER";
    private static final String TAG_FILTERS = "FRAGMENT_FILTERS";
    private static final String TAG_ORDER_LIST = "FRAGMENT_ORDER_LIST";
    private static final String TAG_DISTRIBS = "FRAGMENT_DISTRIBS";
    private static final String TAG_ORDER = "FRAGMENT_MAIN_ORDER";
    private static final String TAG_PARK_ORDER_LIST = "FRAGMENT_PARK_ORDER_LIST";

    /**
     * Its selected item, visibility and enabled Orders item are driven from the fragment checks in
     * update, updateMenuButtons, backKeyDown and the navigation methods.
     */
    MainNavigationPanel navigationPanel;

    /**
     * Request code passed with the location permission request in runCheckPermission.
     */
    private static final int REQUEST_BASE_PERMISSION = 608;

    /**
     * Event time of the last ENTER key, used by onKeyDown: ENTER at 50000 and VOLUME_UP at 50800
     * gives 800 <= 1000, so the alarm fires; VOLUME_UP at 51200 gives 1200 and falls through to
     * default handling.
     */
    private long keyDownEnterEventTime = 0;

    private StateView stateView;

    /**
     * Static so the static navigation methods can reach it. It is set in onCreate and again in
     * onResume, so after a re-creation it points to the live activity's manager. It stays null
     * until the first onCreate, and isShowFragment and replaceFragment dereference it directly.
     */
    static FragmentManager mainFragmentManager;
    HomeFragment homeFragment;
    MenuFragment menuFragment;
    ChatsFragment chatsFragment;

    /**
     * Static so the static order() methods can use it; each onCreate replaces it with a new
     * instance.
     */
    static OrderHomeFragment orderHomeFragment;
    /**
     * Asks for the Orders item to be selected at the next update() or onResume; home(), update()
     * and setNavigationToOrderIfNeed clear it once it has been acted on.
     */
    static boolean needSelectOrderHome = false;
    /**
     * Set only by replaceFragment, and gets the first chance at the back key; the fragment added
     * in onCreate does not update it.
     */
    private static CommonFragment currentFragment;
    /**
     * Last created instance, used by closeActivity and myShift to reach an activity from static
     * code.
     */
    public static Activity thisActivity;

    /**
     * Snapshot of the theme and language taken in onCreate; checkNeedReCreateAct compares it with
     * the current preferences on every resume.
     */
    private int theme;
    private String lang;

    /**
     * Park ids reported through OrderListContract; both survive restoration through
     * onSaveInstanceState, and homeParkId is handed to HomeFragment as an argument in home().
     */
    private int homeParkId = 0;
    private int myParkId = 0;

    /**
     * On a first launch update() clears this before showing the explanation dialog; otherwise it
     * stays set and update() calls runCheckPermission directly.
     */
    private boolean needShowLocationPermission = true;

    /**
     * Attached at the end of onCreate and detached in onDestroy; it calls showList, which opens
     * shift selection.
     */
    private final ShiftListPresenter shiftListPresenter = new ShiftListPresenter();
    /**
     * Captured in onSubscribe and disposed in onDestroy, so availCarsSubject events stop reaching
     * this activity once it is destroyed.
     */
    private Disposable availCarsSubscribe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so the inflated layout takes the chosen theme and night
        // mode.
        applyThemeSettings();
        // Window features have to be requested before content is set, which is why this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // Applied here and again in onResume, so a changed screen-timeout setting takes effect
        // when the screen comes back.
        updateKeepScreenOn();
        // Taken before any resume so checkNeedReCreateAct has a baseline to compare against.
        getCurrentPreferences();

        // Results are observed on the main thread because the handlers hide the panel and change
        // fragments. true hides the panel and opens car selection, false returns to home.
        Core.availCarsSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        availCarsSubscribe = d;
                    }

                    @Override
                    public void onNext(Boolean available) {
                        if (available) {
                            replaceAndHideMenu();
                            chooseCars();
                        } else {
                            home();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // Subscribed in onResume and unsubscribed in onPause, so it only follows updates while
        // visible.
        stateView = findViewById(R.id.state);

        // New fragment instances are created on every onCreate, including the static
        // orderHomeFragment.
        mainFragmentManager = getSupportFragmentManager();
        menuFragment = new MenuFragment();
        homeFragment = new HomeFragment();
        chatsFragment = new ChatsFragment();
        orderHomeFragment = new OrderHomeFragment();

        navigationPanel = findViewById(R.id.nav_panel);
        navigationPanel.subject();
        navigationPanel.setOnClickListener(new MainNavigationPanel.OnPanelClickListener() {
            @Override
            public void onClickOrders() {
                // order() also clears isShowedOrderList. Its result is ignored here, so a tap
                // while the driver is unavailable and has no order changes no screen.
                OrderListFragment.isShowedOrderList = false;
                BillFragment.currentPageNum = -1;
                MainActivity.order();
            }

            @Override
            public void onClickHome() {
                home();
            }

            @Override
            public void onClickMessages() {
                chats();
            }

            @Override
            public void onClickMore() {
                more();
            }
        });

        // On restoration the FragmentManager brings back the saved fragments itself, so the first
        // fragment is added only on a fresh start, and the restore path reads back the park ids
        // instead.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = mainFragmentManager.beginTransaction();


            // Order home is shown when taximeter data exists and either an order exists or the
            // driver is available and on shift. For example, an available driver who is off shift
            // with no order gets home.
            if ((Core.getTaximeterData() != null) && ((Core.driverIsAvailable() && ShiftManager.getOnShift()) || Core.isExistOrder())) {
                // The Orders item is selected directly below, so there is nothing left for
                // update() to select.
                needSelectOrderHome = false;
                transaction.add(R.id.fragment_container, orderHomeFragment, TAG_ORDER_HOME);
                transaction.commit();
                navigationPanel.updateSelectedItem(MainNavigationPanel.ORDERS);
                Core.showNextInQueueOrder(this);
            } else {
                transaction.add(R.id.fragment_container, homeFragment, TAG_HOME);
                transaction.commit();
                navigationPanel.updateSelectedItem(MainNavigationPanel.HOME);
            }
        } else {
            myParkId = savedInstanceState.getInt("myParkId");
            homeParkId = savedInstanceState.getInt("homeParkId");
        }

        // On a fresh start the transaction above is not yet executed, so neither tag is found and
        // the panel shows. After restoration, super.onCreate has already restored the saved
        // fragments, so a restored car or shift screen keeps the panel hidden. These string tags
        // must match those used in chooseCars and selectShift.
        if (isShowFragment("TAG_AVAILABLE_CAR") || isShowFragment("TAG_SELECT_SHIFT"))
            navigationPanel.setVisibility(View.GONE);
        else
            navigationPanel.setVisibility(View.VISIBLE);

        thisActivity = this;
        shiftListPresenter.attachView(this);
        // A news push tapped while the app was closed: the news opens over the main screen, on a
        // fresh start only (not restored, nor again from the extras that reCreateActivity copies).
        if (savedInstanceState == null && FCMManager.getInstance().startFromPush(this, getIntent().getExtras()))
            getIntent().replaceExtras((Bundle) null);
    }

    /**
     * The keys must match the ones read in the restore branch of onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("homeParkId", homeParkId);
        outState.putInt("myParkId", myParkId);
    }

    /**
     * From Android Q the background location permission is checked, since foreground access alone
     * does not cover it. The dialog cannot be cancelled, and the request is made only when the
     * user confirms.
     */
    private void checkLocationPermission() {
        boolean isAvailablePermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isAvailablePermission = isGrantedPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else {
            isAvailablePermission = isGrantedPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!isAvailablePermission) {
            DialogMsg msg = new DialogMsg(this);
            msg.setCancelableBuilder(false);
            msg.showMessageWithOkAndCancel(R.string.attention, getString(R.string.s_need_background_location), R.string.s_turn_on, confirmed -> {
                if (confirmed) {
                    runCheckPermission();
                }
            });
        }
    }

    /**
     * From Android Q, background location is requested together with fine and coarse; older
     * versions ask for fine and coarse only.
     */
    private void runCheckPermission() {
        ActivityCompat.requestPermissions(
                MainActivity.this,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        }
                        : new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                REQUEST_BASE_PERMISSION);
    }
    
    /**
     * True once any MainActivity has run onCreate, since nothing here resets the field to null.
     */
    public static boolean isUseFragmentManager() {
        return mainFragmentManager != null;
    }

    /**
     * The flag is acted on by update() or setNavigationToOrderIfNeed in onResume.
     */
    public static void setSelectOrderHome(Boolean needSelect) {
        needSelectOrderHome = needSelect;
    }
    
    /**
     * Finishes only the instance last stored in thisActivity.
     */
    public static void closeActivity() {
        if (thisActivity != null) {
            thisActivity.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the presenter and disposes the subscription so neither calls back into a
        // destroyed activity; the process is killed when Core reports no main activity.
        shiftListPresenter.detach();
        availCarsSubscribe.dispose();
        if (Core.getMainActivity() == null)
            Process.killProcess(Process.myPid());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before any resources load, so strings follow the language chosen
        // in preferences.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateKeepScreenOn();
        // Re-read because a re-created activity replaces the manager, and the static field must
        // point to the live one.
        mainFragmentManager = getSupportFragmentManager();
        Core.setActivityOnFirstPlane(this);
        checkBannedApplication();
        stateView.subscribe();
        // May finish this instance and start a new one when the theme or language changed since
        // onCreate.
        checkNeedReCreateAct();
        // Registers for Core's update() calls. It is cleared nowhere in this class, so Core
        // decides when to stop calling.
        Core.setUpdateMainActivityListener(this);

        // A showing order asks for the Orders item; setNavigationToOrderIfNeed then selects it
        // only if the order state is not none.
        if ((Core.getTaximeterData() != null) && !needSelectOrderHome && Orders.isShowingOrder())  {
            needSelectOrderHome = true;
        }

        setNavigationToOrderIfNeed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells Core the activity is no longer in the foreground, undoing onResume.
        Core.setActivityOnFirstPlane(null);
        stateView.unSubscribe();
    }

    @Override
    public void update() {
        checkBannedApplication();
        if (Core.getSuccessAuth()) {
            if (Core.isFirstLaunch() && needShowLocationPermission) {
                needShowLocationPermission = false;
                checkLocationPermission();
            } else if (needShowLocationPermission) {
                runCheckPermission();
            }
        }
        // A pending order-home request only selects the Orders item and skips the full tab refresh
        // for this call.
        if (needSelectOrderHome) {
            setNavigationToOrder(true);
            needSelectOrderHome = false;
        } else {
            updateMenuButtons();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK goes through the fragment-aware chain in backKeyDown; MENU selects the menu item
        // and opens the menu; CAMERA raises the alarm, and its result tells the system whether the
        // key was consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return backKeyDown();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            navigationPanel.updateSelectedItem(MainNavigationPanel.MENU);
            return more();
        } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            return Core.alarm();
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            this.keyDownEnterEventTime = event.getEventTime();                   //	для моб.гарнитуры: запомнить время нажатия клавиши "OK"
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && (event.getEventTime() - this.keyDownEnterEventTime <= 1000)) {
            return Core.alarm();                            //	для моб.гарнитуры: "OK", затем "VOL_UP" в течение секунды - тревога!
        }
        // ENTER is only recorded, not consumed, so it and all other keys still get default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Language falls back to "default" in both this check and getCurrentPreferences, so a missing
     * key never counts as a change. For example, a snapshot of "default" against a stored "en"
     * re-creates the activity and deletes the map tiles.
     */
    private void checkNeedReCreateAct() {
        boolean needReCreate = false;

        boolean langIsChanged = !Preferences.getString("lang", "default").equals(lang);
        if ((Preferences.getTheme() != theme) || langIsChanged) {
            needReCreate = true;
        }

        if (needReCreate)
        {
           // The new instance takes fresh snapshots in its own onCreate, so theme and lang are not
           // updated on this one.
           reCreateActivity();  		// обновить активити
            applyThemeSettings();
            if (langIsChanged) {
                Utils.deleteMapTiles();     // если меняется язык -- то удалим тайлы карты, чтобы они перекачались с соотв. надписями
            }
        }
    }

    private void updateKeepScreenOn() {
        // Cleared first so that switching the setting off also takes effect on resume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Preferences.getNoScreenTimeout())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void applyThemeSettings() {
        // Sets the theme resource first, then the night mode through the AppCompat delegate.
        setTheme(Preferences.getTheme());
        getDelegate().setLocalNightMode(Preferences.getThemeMode());
    }
    /**
     * Starts a new instance of the same class with the current extras copied over, after finishing
     * this one.
     */
    protected void reCreateActivity()
    {
        Logger.info("reCreateActivity ");

        Intent intent = new Intent(getBaseContext(), getClass());
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            intent.putExtras(bundle);
        finish();

        startActivity(intent);
    }


    /**
     * Brings MainActivity to the front, started from Core's main activity. NEW_TASK with CLEAR_TOP
     * removes activities above an existing instance. With add_app_to_monitor the same intent is
     * also sent once through a PendingIntent. The method returns false only when no activity
     * matches.
     */
    public static boolean show(boolean add_app_to_monitor)
    {
        try {
            Intent intent = new Intent(Core.getMainActivity(), MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (add_app_to_monitor) {
                PendingIntent pendingIntent = PendingIntent.getActivity(Core.getMainActivity(), 0, intent, 0);
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }

            Core.getMainActivity().startActivity(intent);
            return true;
        }
        catch(ActivityNotFoundException e) {
            return false;
        }
    }


    public void setNavigationToOrderIfNeed() {
        // Acts only when both a pending request exists and the order state is not none; the
        // finally block clears the flag even if the navigation throws.
        if ( needSelectOrderHome && (Core.getTaximeterData() != null) && !Core.getTaximeterData().getOrderState().isNone()) {
            try {
                setNavigationToOrder(true);
            } finally {
                needSelectOrderHome = false;
            }
        }
    }


    
    /**
     * Uses the same "default" fallback as checkNeedReCreateAct so the two comparisons agree.
     */
    private void getCurrentPreferences() {
        theme = Preferences.getTheme();
        lang = Preferences.getString("lang", "default");
    }


    /**
     * Checks run in priority order: the recorded fragment, then a visible order home, then the
     * screens, then the menu sub-screens. The final branch runs only when TAG_HOME is found,
     * because the second test fails only if some listed tag is present and the third takes every
     * listed tag except TAG_HOME. So back on home reselects Orders if an order is active, then
     * calls Core.exit.
     */
    private boolean backKeyDown() {
        Logger.info("MainActivity backKeyDown");
        if (backKeyDownCurrentFragment()) return true;

        // Order home decides itself whether the key is consumed.
        if (orderHomeFragment != null && orderHomeFragment.isVisible()){
            return orderHomeFragment.backKeyDown();
        } else if (!isShowFragment(TAG_HOME) && !isShowFragment(TAG_PURSE)
                && !isShowFragment(TAG_MY_SHIFT) && !isShowFragment(TAG_ADD_CARD)
                && !isShowFragment(TAG_FILTERS) && !isShowFragment(TAG_DISTRIBS)
                && !isShowFragment(TAG_CAR_RESERVATION)) {

            // Screens outside home and the menu sub-screens, such as chats or an order list,
            // return to home with the panel shown again.
            navigationPanel.updateSelectedItem(MainNavigationPanel.HOME);
            navigationPanel.setVisibility(View.VISIBLE);
            return home();

        } else if (isShowFragment(TAG_PURSE) || isShowFragment(TAG_MY_SHIFT)
                || isShowFragment(TAG_ADD_CARD) || isShowFragment(TAG_FILTERS)
                || isShowFragment(TAG_DISTRIBS) || isShowFragment(TAG_CAR_RESERVATION)) {

            // Sub-screens opened from the menu, such as purse or my shift, return to the menu.
            navigationPanel.updateSelectedItem(MainNavigationPanel.MENU);
            return more();
        } else {
            if ((Core.getTaximeterData() != null) && !Core.getTaximeterData().getOrderState().isNone()) {
                navigationPanel.updateSelectedItem(MainNavigationPanel.ORDERS);
                Core.showCurrentOrder();
            }

            if (isShowFragment(TAG_HOME))
                Core.exit(this);

            return true;
        }
    }

    /**
     * True only if a fragment was recorded through replaceFragment and it consumed the key.
     */
    protected boolean backKeyDownCurrentFragment()
    {
        return (currentFragment != null ) && currentFragment.backKeyDown();
    }

    public void setNavigationToHome() {
        navigationPanel.updateSelectedItem(MainNavigationPanel.HOME);
    }

    /**
     * true only highlights the Orders item; false actually navigates through order(), which may
     * refuse.
     */
    public void setNavigationToOrder(boolean isSelect) {
        if (isSelect) {
            navigationPanel.updateSelectedItem(MainNavigationPanel.ORDERS);
        } else {
            order();
        }
    }

    /**
     * The Orders item is disabled when the driver is blocked, photos are needed, the driver is
     * unavailable or off shift, unless prior orders must be shown. While an order exists the
     * enabled state is left as it was. Example: no order, unblocked, available, off shift, no
     * prior orders gives a disabled item.
     */
    public void updateMenuButtons() {
        boolean isNeedPlanOrExpress = PhotoStorage.getInstance().isNeedPlanOrExpress() && !Core.isExistOrder();
        boolean isOrdersTabDisabled = Core.getDriverBlock()
                || isNeedPlanOrExpress
                || !Core.driverIsAvailable()
                || !ShiftManager.getOnShift();
        if (!Core.isExistOrder()) {
            if (Core.needShowPriorOrders())
                navigationPanel.setEnabled(MainNavigationPanel.ORDERS, true);
            else
                navigationPanel.setEnabled(MainNavigationPanel.ORDERS, !isOrdersTabDisabled);
        }

        // The selection follows the first tag found in this order; other screens leave the current
        // selection unchanged.
        if (isShowFragment(TAG_ORDER_HOME)) {
            navigationPanel.updateSelectedItem(MainNavigationPanel.ORDERS);
        } else if (isShowFragment(TAG_CHATS)) {
            navigationPanel.updateSelectedItem(MainNavigationPanel.CHATS);
        } else if (isShowFragment(TAG_HOME)) {
            navigationPanel.updateSelectedItem(MainNavigationPanel.HOME);
        } else if (isShowFragment(TAG_MENU)) {
            navigationPanel.updateSelectedItem(MainNavigationPanel.MENU);
        }

        // Blinks while an order exists but the order screen is not showing.
        navigationPanel.blinkOrder(Core.isExistOrder() && !isShowFragment(TAG_ORDER_HOME));

        // True only when the driver is on shift while the shift selection screen is still
        // registered, that is, right after choosing a shift.
        boolean isOnShift = ShiftManager.getOnShift() && isShowFragment("TAG_SELECT_SHIFT");
        // Home is forced when the driver is blocked, when a shift was just chosen, or when order
        // home shows with no order, no shift and no prior orders. For example, finishing an order
        // while off shift on the order screen goes to home.
        if ((Core.isExistOrder() || ShiftManager.getOnShift() || !isShowFragment(TAG_ORDER_HOME) || Core.needShowPriorOrders()) && !Core.getDriverBlock() && !isOnShift) return;

        home();
        if (isOnShift)
            Core.showToast(R.string.on_shift_success);

    }

    private void checkBannedApplication() {
        // Shows the banned application warning whenever Core has a banned application name
        // recorded.
        if (!Core.firstBannedApplicationName.isEmpty())
            Core.showBannedAppListAttention(this);
    }

    /**
     * An existing home screen is left in place; otherwise the single homeFragment instance gets
     * homeParkId as an argument before it is shown. The method always returns true, which
     * onKeyDown passes on as consumed.
     */
    public boolean home()
    {
        navigationPanel.setVisibility(View.VISIBLE);
        HomeFragment fragment = (HomeFragment)mainFragmentManager.findFragmentByTag(TAG_HOME);
        if( fragment == null ){
            Bundle bundle = new Bundle();
            bundle.putInt("homeParkId", homeParkId);
            homeFragment.setArguments(bundle);
            replaceFragment(homeFragment, TAG_HOME);
        }

        needSelectOrderHome = false;

        return true;
    }

    public boolean more()
    {
        // Skips the transaction when the menu is already registered, so repeated MENU presses do
        // not rebuild it.
        if( !isShowFragment(TAG_MENU) ) replaceFragment(menuFragment, TAG_MENU);
        return true;
    }

    public void chooseCars()
    {
        // Add in fragment manager
        AvailableCarsFragment fragment = (AvailableCarsFragment)mainFragmentManager.findFragmentByTag("TAG_AVAILABLE_CAR");
        // The string tag must match the one checked in onCreate for hiding the panel.
        if( fragment == null ) replaceFragment(new AvailableCarsFragment(), "TAG_AVAILABLE_CAR");
    }

    public void selectShift()
    {
        // Add in fragment manager
        ShiftListFragment fragment = (ShiftListFragment)mainFragmentManager.findFragmentByTag("TAG_SELECT_SHIFT");
        // The string tag must match the checks in onCreate and updateMenuButtons.
        if( fragment == null ) replaceFragment(new ShiftListFragment(), "TAG_SELECT_SHIFT");
    }

    public void addCard()
    {
        // Each of these screens is created only when its tag is absent.
        if(!isShowFragment(TAG_ADD_CARD)) replaceFragment(new AddNewCardFragment(), TAG_ADD_CARD);
    }
    public boolean purse()
    {
        if(!isShowFragment(TAG_PURSE)) replaceFragment(new NewPurseFragment(), TAG_PURSE);
        return true;
    }
    private void chats()
    {
        if(!isShowFragment(TAG_CHATS)) replaceFragment(chatsFragment, TAG_CHATS);
    }

    /**
     * Returns false only when there is no order and either the driver is unavailable or Core has
     * no main activity; an unavailable driver with an order still gets the order screen.
     */
    public static boolean order()
    {
        Logger.info("MainActivity.class order");
        if (!Core.driverIsAvailable() || Core.mainActivityIsNull())
            if (!Core.isExistOrder()) return false;
        OrderListFragment.isShowedOrderList = false;
        replaceOrUpdate(TAG_ORDER_HOME, orderHomeFragment);
        return true;
    }

    /**
     * Stricter than order(): the driver must be available and the activity present, and an
     * existing order does not count.
     */
    public static boolean navigateToOrderFromList()
    {
        if (Core.driverIsAvailable() && !Core.mainActivityIsNull()){
            replaceOrUpdate(TAG_ORDER_HOME, orderHomeFragment);
            return true;
        }
        return false;
    }


    public static boolean order(int order_id, Enums.OrderViewActEnum order_view_act, int flag)
    {
        // Passes a null listener, so the order screen gets no custom back handling.
        return order(order_id, order_view_act, flag, null);

    }
    /**
     * Creates and shows a new OrderFragment only when TAG_ORDER is absent. If the tag belongs to
     * another fragment type, no data is set, and the method still returns true.
     */
    public static boolean order(int order_id, Enums.OrderViewActEnum order_view_act, int flag, BackKeyListener backKeyListener)
    {
        OrderFragment fragment = null;
        CommonFragment f = (CommonFragment)mainFragmentManager.findFragmentByTag(TAG_ORDER);

        if( f == null ) {
            fragment = new OrderFragment();
            replaceFragment(fragment, TAG_ORDER);
        }else{
            if( f instanceof OrderFragment )
                fragment = (OrderFragment)f;
        }

        if( fragment != null ) {
            fragment.setOrderData(order_id, order_view_act, flag);
            fragment.setBackKeyListener(backKeyListener);
        }

        return true;
    }

    public static boolean order(int order_id, Enums.OrderViewActEnum order_view_act, OrderListItem item, BackKeyListener backKeyListener) {
        // Reuses the registered TAG_ORDER fragment and casts it without a type check; otherwise a
        // new one is shown first.
        OrderFragment fragment = isShowFragment(TAG_ORDER) ? (OrderFragment) mainFragmentManager.findFragmentByTag(TAG_ORDER) : new OrderFragment();

        // If TAG_ORDER already exists, replaceFragment is skipped and the data goes to that
        // registered instance.
        if (!isShowFragment(TAG_ORDER)) {
            replaceFragment(fragment, TAG_ORDER);
        }

        fragment.setOrderData(order_id, order_view_act, item);
        fragment.setBackKeyListener(backKeyListener);

        return true;
    }

    /**
     * Back on the combined list returns to the single order view with the same id, action and
     * flag.
     */
    public static void combinedOrderList(int order_id, Enums.OrderViewActEnum order_view_act, int flag)
    {
        CombinedOrdersFragment fragment = isShowFragment(TAG_COMBINED_ORDER) ? (CombinedOrdersFragment) mainFragmentManager.findFragmentByTag(TAG_COMBINED_ORDER) : new CombinedOrdersFragment();

        if( !isShowFragment(TAG_COMBINED_ORDER) ) {
            replaceFragment(fragment, TAG_COMBINED_ORDER);
        }

        fragment.setData(order_id, order_view_act, flag);
        fragment.setBackKeyListener(new BackKeyListener() {
            @Override
            public boolean backKeyDown() {
                MainActivity.order(order_id, order_view_act, flag);
                return true;
            }
        });
    }

    /**
     * A positive flag opens the park orders screen for that parking id; zero or less shows the
     * general list with that value as its park id. An existing list is updated in place rather
     * than replaced.
     */
    public boolean orderList(int flag) {
        Logger.info("orderList " + flag);
        CommonFragment f = (CommonFragment)mainFragmentManager.findFragmentByTag(TAG_ORDER_LIST);
        if (flag > 0) {
            ParkOrdersFragment.Companion.setSelectedParkingId(flag);
            // replaceFragment keeps an existing TAG_PARK_ORDER_LIST fragment, so the new instance
            // is used only when none is registered.
            replaceFragment(new ParkOrdersFragment(), TAG_PARK_ORDER_LIST);
        } else {
            if(f == null) {
                OrderListFragment orderListFragment = new OrderListFragment();
                orderListFragment.setParkId(flag);
                replaceFragment(orderListFragment, TAG_ORDER_LIST);
            }else{
                if(f instanceof OrderListFragment){
                    ((OrderListFragment) f).setParkId(flag);
                    f.update();
                }
            }
        }

        return true;
    }


    public static boolean isShowingMenu(){
        return isShowFragment(TAG_MENU);
    }

    /**
     * The new fragment is used only if none is registered under the tag; otherwise the existing
     * one is updated.
     */
    public static void distribs()
    {
        replaceOrUpdate(TAG_DISTRIBS, new CollectionsFragment.DistribsFragment());
    }
    public static void filters()
    {
        // Add in fragment manager
        replaceOrUpdate(TAG_FILTERS, new CollectionsFragment.FiltersFragment());
    }
    public static void myShift()
    {
        // With fixed shifts, a separate screen is opened from thisActivity instead of the
        // fragment.
        if(ServerSettings.isUseFixedShifts())
            FixedShiftAct.show(thisActivity);
        else
            replaceOrUpdate(TAG_MY_SHIFT, new MyShiftFragment());
    }


    /**
     * Does nothing when Core has no main activity; an existing fragment under the tag gets
     * update() instead of being replaced.
     */
    private static void replaceOrUpdate(String tag, CommonFragment fragment)
    {
        if( Core.mainActivityIsNull()) return;

        CommonFragment f = (CommonFragment)mainFragmentManager.findFragmentByTag(tag);
        if( f == null )
            replaceFragment(fragment, tag);
        else
            f.update();
    }

    /**
     * Tests registration in the fragment manager, not whether the fragment is visible.
     */
    public static boolean isShowFragment(String tag)
    {
        return mainFragmentManager.findFragmentByTag(tag) != null;
    }

    /**
     * Only hides the panel; the caller changes the fragment separately, as onNext does with
     * chooseCars.
     */
    public void replaceAndHideMenu() {
        navigationPanel.setVisibility(View.GONE);
    }


    /**
     * A fragment already registered under the tag takes the place of the one passed in, so its
     * state is kept. replace removes the other fragments in the container. commitAllowingStateLoss
     * lets this run after state is saved without an exception. currentFragment is set at once,
     * even though the transaction runs later.
     */
    private static void replaceFragment(CommonFragment fragment, String tag)
    {
        FragmentTransaction transaction = mainFragmentManager.beginTransaction();
        CommonFragment tempFragment = (CommonFragment)mainFragmentManager.findFragmentByTag(tag);
        if(tempFragment != null){
            fragment = tempFragment;
        }
        transaction.replace(R.id.fragment_container, fragment, tag);
        transaction.commitAllowingStateLoss();
        currentFragment = fragment;
    }

    private boolean isGrantedPermission(String type) {
        // Compares against PERMISSION_GRANTED, so a denied permission reads as false.
        return ContextCompat.checkSelfPermission(this, type) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void showingHomeOrderList(int park_id) {
        // Stored for home() and for saving in onSaveInstanceState.
        homeParkId = park_id;
    }

    @Override
    public void showingMyOrderList(int park_id) {
        // Only stored and saved here; nothing in this class reads it back except on restore.
        myParkId = park_id;
    }

    @Override
    public void showList(ShiftList shiftList) {
        // The list argument is not used here; this call only opens the shift selection screen.
        selectShift();
    }

    /** Dialing: opens the dialer with this number */
    public void call(String phone) {
        try {
            // ACTION_DIAL only fills in the number, so no call permission is needed; if no dialer
            // can handle it, the error is logged and nothing opens.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
        }
    }
}
