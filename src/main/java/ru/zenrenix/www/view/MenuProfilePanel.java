/*
 * Builds the driver's profile menu as a vertical list of rows, one row per recognized name in the
 * menu_items string array resource. Each row is backed by a CommonMenuItem subclass that supplies
 * its title, icon, layout, description, visibility, enabled state and click actions.
 * update(Activity) creates the rows on its first call and then calls onStart on every item, which
 * either refreshes the row or registers the item as a listener with a storage or core object.
 * onStop unregisters those listeners and disposes the purse subscription. onStartRefresh and
 * onStopRefresh are forwarded to the items, and only the purse row reacts, by toggling an animated
 * background through startAnimateTextView.
 */
package ru.zenrenix.www.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.Cars.ReservationCarStorage;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.AboutApplicationAct;
import ru.zenrenix.www.ui.DriverBalanceAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewPhotoListAct;
import ru.zenrenix.www.ui.OnBoardAct;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;
import ru.zenrenix.www.ui.PriorityAct;
import ru.zenrenix.www.ui.ReservationCarAct;
import ru.zenrenix.www.utils.Utils;

public class MenuProfilePanel extends LinearLayout {

    /**
     * Subscription to PurseManager.purseSubject, made by PurseItem.onStart. Null means no
     * subscription is active, and PurseItem.onStart checks exactly that before subscribing.
     */
    private Disposable purseObserver;

    /**
     * Base for one menu row. The constructor inflates the row at once, so fields that a subclass
     * assigns after super(...) are still unset while createViewItem and getLayout run.
     */
    class CommonMenuItem {
        protected Activity activity;
        private final int icon;
        private final int title;
        /**
         * The row's view with id R.id.button, or null when the layout has none. It may be a Button
         * or an ImageView, and update() only sets text on a Button.
         */
        protected View button;
        /**
         * Present only in layouts that contain R.id.buttonUpdateBalance. The layout field below is
         * filled only in that case, so it stays null for every other row.
         */
        protected View buttonUpdatePurse;
        protected LinearLayout layout;

        private View row;

        CommonMenuItem(Activity activity, int title, int icon) {
            this.activity = activity;
            this.icon = icon;
            this.title = title;
            createViewItem();

        }

        public View getRow() {
            return row;
        }

        /**
         * Sizes come from dimension resources chosen by Preferences. getDimension already returns
         * pixels, which is why COMPLEX_UNIT_PX is used. The null checks allow layouts that lack
         * either text view.
         */
        private void updateItemFont(TextView txtTitle, TextView txtDescr) {
            if (txtTitle != null)
                txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(Preferences.getMenuItemTextSize()));

            if (txtDescr != null)
                txtDescr.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(Preferences.getMenuItemTextDescriptionSize()));
        }

        /**
         * Inflates with no parent, because create() adds the row to the panel later. Each
         * clickable view carries this item in its tag, so the listeners can reach the item and
         * call its overridable handlers.
         */
        void createViewItem() {
            View v = activity.getLayoutInflater().inflate(getLayout(), null);

            this.row = v;

            v.setTag(this);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonMenuItem item = (CommonMenuItem) v.getTag();
                    item.onClick();
                }
            });

            updateItemFont(v.findViewById(R.id.text), v.findViewById(R.id.text_description));

            // Below Android Q the badge keeps whatever visibility the layout declares. Permission
            // checks use the panel's context, not the item's activity.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean backGroundPermission =  ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean storagePermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                // the "about" item shows a badge until both permissions are granted
                if (title == R.string.menu_about_app) {
                    v.findViewById(R.id.badge_text).setVisibility(backGroundPermission && storagePermission? View.GONE : View.VISIBLE);
                }
            }


            button = v.findViewById(R.id.button);

            if (button != null) {
                button.setTag(this);
                button.setOnClickListener(view -> {
                    CommonMenuItem item = (CommonMenuItem) view.getTag();
                    item.onClickButton();
                });

            }

            // Any row whose layout has this view shows the loading animation and asks PurseManager
            // for fresh data. The animation is stopped by PurseItem's subscriber when the purse
            // subject emits.
            buttonUpdatePurse = v.findViewById(R.id.buttonUpdateBalance);

            if (buttonUpdatePurse != null) {
                layout = v.findViewById(R.id.layout_description);
                buttonUpdatePurse.setTag(this);
                buttonUpdatePurse.setOnClickListener(view -> {
                    startAnimateTextView(true, layout);
                    PurseManager.getInstance().request();
                });
            }

            // Every icon gets the same tint from Preferences, applied with SRC_ATOP so the
            // drawable's shape is kept and only its color changes.
            ImageView imageView = v.findViewById(R.id.icon);

            if (imageView != null) {
                imageView.setImageResource(icon);
                imageView.setColorFilter(getResources().getColor(Preferences.getMenuItemIconColor()), PorterDuff.Mode.SRC_ATOP);
            }

        }

        /**
         * Text comes from toString(), which some subclasses extend. A null or empty description
         * hides the second line. An invisible button uses INVISIBLE rather than GONE, so the row
         * keeps its width whether or not the button shows.
         */
        public void update() {
            ((TextView) row.findViewById(R.id.text)).setText(toString());
            String description = getDescription();
            row.findViewById(R.id.text_description).setVisibility(Utils.isEmpty(description) ? View.GONE : View.VISIBLE);
            ((TextView) row.findViewById(R.id.text_description)).setText(description);

            row.findViewById(R.id.text).setEnabled(isEnable());
            updateItemFont(row.findViewById(R.id.text), row.findViewById(R.id.text_description));
            row.setEnabled(isEnable());
            row.setVisibility(isVisible() ? View.VISIBLE : View.GONE);
            if(button !=null) {
                button.setVisibility(!isVisibleButton() ? View.INVISIBLE : View.VISIBLE);
                button.setEnabled(isEnableButton());
                if (button instanceof Button)
                    ((Button) button).setText(getButtonText());
            }
        }

        @Override
        public String toString() {
            return activity.getString(title);
        }

        /**
         * Default start only refreshes the row. BalanceItem, PriorityItem and CardItem override it
         * without calling super, so update(Activity) alone does not refresh those rows.
         */
        void onStart() {
            update();
        }

        /**
         * Hooks below have no-op or neutral defaults. A subclass overrides only what its row
         * needs.
         */
        public void onClick() {
        }

        protected void onClickButton() {
        }

        protected String getButtonText() {
            return "";
        }

        protected String getDescription() {
            return null;
        }

        protected int getLayout() {
            return R.layout.row_menu_profile;
        }

        public boolean isEnable() {
            return true;
        }

        protected boolean isEnableButton() {
            return true;
        }

        public boolean isVisible() {
            return true;
        }

        /**
         * The button stays hidden unless a subclass returns true.
         */
        protected boolean isVisibleButton() {
            return false;
        }

        void onStartRefresh() {
        }

        void onStopRefresh() {
        }

        void onStop() {
        }
    }

    /**
     * Stops every item, then ends the purse subscription. After this, purse emissions no longer
     * reach the purse row until update(Activity) starts the items again.
     */
    public void onStop() {
        // menuItems is null until update(Activity) has run once, so stopping before that does
        // nothing to the items.
        if (menuItems != null) {
            for (CommonMenuItem mi : menuItems) {
                mi.onStop();
            }
        }

        if (purseObserver != null && !purseObserver.isDisposed()) {
            purseObserver.dispose();
            // Resetting to null matters because PurseItem.onStart tests for null, not for
            // isDisposed.
            purseObserver = null;
        }
    }

    /**
     * Needs update(Activity) to have run first, since menuItems is null until then.
     */
    public void onStartRefresh() {
        for (CommonMenuItem mi : menuItems) {
            mi.onStartRefresh();
        }
    }

    public void onStopRefresh() {
        for (CommonMenuItem mi : menuItems) {
            mi.onStopRefresh();
        }
    }

    /**
     * Balance row, shown only after a successful login. While started it is the listener
     * registered through Core.setUpdateBalanceListener.
     */
    private class BalanceItem extends CommonMenuItem implements UpdateListener {
        BalanceItem(Activity activity) {
            super(activity, R.string.s_message_balance, R.drawable.ic_balance);
        }

        @Override
        public boolean isVisible() {
            return Core.getSuccessAuth();
        }

        @Override
        protected boolean isVisibleButton() {
            return Core.isCanPutBalance();
        }

        @Override
        protected String getButtonText() {
            // The button shows only the first word of the label. For a label "Top up" the space is
            // at index 3, giving "Top". A label with no space, or one whose first space is at
            // index 0, is used whole.
            return activity.getString(R.string.btn_put_balance).indexOf(" ") > 0 ? activity.getString(R.string.btn_put_balance).substring(0, activity.getString(R.string.btn_put_balance).indexOf(" ")) : activity.getString(R.string.btn_put_balance);
        }

        @Override
        public String getDescription() {
            // The balance is narrowed to float before formatting, then one space and the currency
            // name are appended.
            return Utils.amnt2Str((float) Core.getDriverBalanceSum()) + " " + ServerSettings.getCurrencyName();
        }

        @Override
        protected void onClickButton() {
            Core.showPaymentList(activity);
        }

        @Override
        public void onClick() {
            DriverBalanceAct.show(activity);
        }

        @Override
        void onStart() {
            Core.setUpdateBalanceListener(this);
        }

        @Override
        void onStop() {
            super.onStop();
            // Clearing the listener stops balance callbacks from reaching a row that is no longer
            // started.
            Core.setUpdateBalanceListener(null);
        }

        @Override
        protected int getLayout() {
            return R.layout.row_menu_profile_button;
        }

        @Override
        protected boolean isEnableButton() {
            return true;
        }
    }

    private class NavigatorItem extends CommonMenuItem {
        NavigatorItem(Activity activity) {
            super(activity, R.string.menu_navigation, R.drawable.ic_navigation);
        }

        @Override
        public boolean isVisible() {
            return Preferences.isUseNavigator();
        }

        @Override
        public void onClick() {
            // Opens the navigator with no destination, not returning, and with OrderState.None.
            NavigatorManager.startNavigator(activity, null, false, Enums.OrderState.None);
        }
    }

    private class MyFilterItem extends CommonMenuItem {
        MyFilterItem(Activity activity) {
            super(activity, R.string.my_filters, R.drawable.ic_my_filter);
        }

        @Override
        public boolean isVisible() {
            return OrderFilterStorage.getInstance().isVisibleCollection();
        }

        @Override
        public void onClick() {
            OrderFilterStorage.getInstance().showCollections();
        }
    }

    private class MyDistribItem extends CommonMenuItem {
        MyDistribItem(Activity activity) {
            super(activity, R.string.my_distribs, R.drawable.ic_my_distrib);
        }

        @Override
        public boolean isVisible() {
            // The distribution row needs both the permission to set distribution and a visible
            // collection.
            return DistribOrdersParamsStorage.getInstance().isCanSetDistrib() && DistribOrdersParamsStorage.getInstance().isVisibleCollection();
        }

        @Override
        public void onClick() {
            DistribOrdersParamsStorage.getInstance().showCollections();
        }
    }

    private class CarReservationItem extends CommonMenuItem {
        CarReservationItem(Activity activity) {
            super(activity, R.string.menu_car_reservation, R.drawable.ic_car_reservation_item);
        }

        @Override
        public boolean isEnable() {
            // Enabled state and visibility read the same flag, so a shown row is always enabled.
            return ReservationCarStorage.INSTANCE.getMenuCarReservationVisible();
        }

        @Override
        public void onClick() {
            // The request for cars to reserve is sent before the reservation screen opens.
            Network.getInstance().sendGetCarToReserve();
            ReservationCarAct.show(activity);
        }

        @Override
        public boolean isVisible() {
            return ReservationCarStorage.INSTANCE.getMenuCarReservationVisible();
        }

        @Override
        protected void onClickButton() {
            super.onClickButton();
        }
    }

    private class PriorityItem extends CommonMenuItem implements UpdateValueListener {
        PriorityItem(Activity activity) {
            super(activity, R.string.priority, R.drawable.ic_priority);
        }

        /**
         * Last value received through update(Object). It is 0 until the first callback, because
         * this initializer runs after the super constructor.
         */
        int priority = 0;

        @Override
        public void onClick() {
            PriorityAct.Companion.show(activity);
        }


        @Override
        protected boolean isVisibleButton() {
            return Core.getSuccessAuth() && PriorityStorage.INSTANCE.isExistSellPriorities();
        }

        @Override
        public boolean isVisible() {
            return PriorityStorage.INSTANCE.isUsePriority();
        }

        @Override
        protected String getButtonText() {
            return activity.getString(R.string.improve);
        }

        @Override
        public String getDescription() {
            // Always returns a non-empty string, so the description line is always visible. A
            // priority of 5 gives "5", and 0 gives "0".
            return priority != 0 ? String.valueOf(priority) : "0";
        }

        @Override
        protected void onClickButton() {
            PriorityStorage.INSTANCE.showSellPrioritiesDialog(activity);
        }

        @Override
        void onStart() {
            // Replaces the default start, so the row text changes only when PriorityStorage calls
            // update(Object).
            PriorityStorage.INSTANCE.setUpdateCommonPriorityListener(this);
        }

        @Override
        void onStop() {
            super.onStop();
            PriorityStorage.INSTANCE.setUpdateCommonPriorityListener(null);
        }

        @Override
        public void update(Object o) {
            // o must be an Integer. Any other type makes this cast throw ClassCastException.
            this.priority = (int) o;
            update();
        }

        @Override
        protected int getLayout() {
            return R.layout.row_menu_profile_button;
        }

        @Override
        protected boolean isEnableButton() {
            return true;
        }

    }

    private class DispCallItem extends CommonMenuItem {
        DispCallItem(Activity activity) {
            super(activity, R.string.menu_disp_call, R.drawable.ic_candidate_phone);
        }

        @Override
        public boolean isVisible() {
            // Visible when a dispatcher phone is set or calling the taxi creator is allowed.
            // Enabled only for a logged-in driver who is not blocked.
            return Core.isNotEmptyDispPhone() || Core.getTaximeterData().isCanCallCreatorTaxiPhone();
        }

        @Override
        public boolean isEnable() {
            return Core.getSuccessAuth() && !Core.getDriverBlock();
        }

        @Override
        public void onClick() {
            Core.makeDispCall();
        }

    }

    private class SetRatingLastOrder extends CommonMenuItem {
        SetRatingLastOrder(Activity activity) {
            super(activity, R.string.set_rating, R.drawable.ic_star_black_24dp);
        }

        @Override
        public boolean isVisible() {
            return Orders.isCanSetRatingForLastOrder();
        }

        @Override
        public void onClick() {
            Orders.showSetRatingActivity(activity);
        }
    }

    private class PurseItem extends CommonMenuItem implements UpdateListener {

        /**
         * Shadows the base class's activity field. It is assigned after super(...) returns, so it
         * is null during createViewItem, while the base field is already set.
         */
        private Activity activity = null;

        PurseItem(Activity activity) {
            super(activity, R.string.purse, R.drawable.ic_balance);
            this.activity = activity;
        }

        /**
         * Subscribes again after the panel's onStop ended the subscription.
         */
        @Override
        void onStart() {
            // Subscribes once per start cycle. Work is subscribed on the io scheduler and results
            // are delivered on the main thread, so the row views can be changed. Each emission
            // refreshes the row and ends the loading animation.
            if (purseObserver == null)
                purseObserver = PurseManager.purseSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subjectWrapper -> {
                        update();
                        onStopRefresh();
                    }
            );
            // Runs this class's update(), so the row is filled right away even before the first
            // emission.
            super.onStart();
        }

        @Override
        public boolean isVisible() {
            // Needs a login, server support for online card payment of orders, and a usable
            // PayGate.
            return Core.getSuccessAuth() && ServerSettings.isCanRecvOrderBankCardOnlinePayment() && PayGateAPI.isCanUse();
        }

        public String getDescription() {
            // Returns null when no purse exists, which hides the description line.
            return PurseManager.getInstance().isExistPurse() ? Utils.amnt2Str(PurseManager.getInstance().getBalance()) : null;
        }

        @Override
        public void update() {
            super.update();
            // In row_menu_profile_card the button is cast to ImageView. With a purse it shows a
            // delete icon tinted red, otherwise an add icon in the preference button color.
            if (this.button != null) {
                ((ImageView) this.button).setImageResource(PurseManager.getInstance().isExistPurse() ? R.drawable.ic_delete_24dp : R.drawable.ic_add);
                ((ImageView) this.button).setColorFilter(PurseManager.getInstance().isExistPurse() ? getResources().getColor(R.color.red) : getResources().getColor(Preferences.getItemButtonBackgroundColor()));
            }
        }

        @Override
        protected void onClickButton() {
            // Deletes an existing purse after a dialog, or starts creating one. Creating one needs
            // the activity to be a MainActivity, or the cast throws.
            if (PurseManager.getInstance().isExistPurse())
                PurseManager.getInstance().showPurseDeleteDialog(activity);
            else
                ((MainActivity) activity).purse();
        }

        /**
         * layout is non-null only when the card layout has the update-balance button.
         */
        @Override
        void onStartRefresh() {
            if (layout != null) {
                startAnimateTextView(true, layout);
            }
        }

        @Override
        void onStopRefresh() {
            if (layout != null) {
                startAnimateTextView(false, layout);
            }
        }

        @Override
        protected int getLayout() {
            return R.layout.row_menu_profile_card;
        }

        /**
         * The button is always shown. Its meaning switches between add and delete in update().
         */
        @Override
        protected boolean isVisibleButton() {
            return true;
        }

    }

    private class CardItem extends CommonMenuItem implements UpdateListener {
        CardItem(Activity activity) {
            super(activity, R.string.s_my_bank_cards, R.drawable.ic_card);
        }


        @Override
        public boolean isVisible() {
            // Needs a login, server support for online balance top-up, and a usable PayGate.
            return Core.getSuccessAuth() && ServerSettings.isCanReplenishBalanceOnline() && PayGateAPI.isCanUse();
        }

        @Override
        public void update() {
            super.update();

        }

        @Override
        protected void onClickButton() {
            ((MainActivity) activity).addCard();
        }

        @Override
        public void onClick() {
            BankCardAct.show(activity);
        }

        /**
         * needAddCard is a one-shot request. It is cleared before the add-card flow starts, so a
         * later start does not repeat it.
         */
        @Override
        void onStart() {
            BankCardStorage.getInstance().setUpdateListener(this);
            if (BankCardStorage.needAddCard) {
                BankCardStorage.needAddCard = false;
                onClickButton();
            }
        }

        @Override
        void onStop() {
            super.onStop();
            BankCardStorage.getInstance().setUpdateListener(null);
        }

        /**
         * getDescription() always returns an empty string here, so every colon in the title is
         * removed. "My cards:" becomes "My cards".
         */
        public String toString() {
            String str = super.toString();
            if (getDescription().isEmpty())
                str = str.replace(":", "");
            return str;
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        protected boolean isVisibleButton() {
            // The button is never shown, so onClickButton runs only through the needAddCard path
            // in onStart.
            return false;
        }
    }

    private class ShiftItem extends CommonMenuItem {
        ShiftItem(Activity activity) {
            super(activity, R.string.menu_shift, R.drawable.ic_shift);
        }

        @Override
        public boolean isEnable() {
            return Core.getSuccessAuth() && !Core.getDriverBlock();
        }

        @Override
        public void onClick() {
            // A static call on MainActivity; the row's activity is not passed.
            MainActivity.myShift();
        }

        @Override
        public boolean isVisible() {
            return ServerSettings.isVisibleShift();
        }
    }

    private class OnBoardItem extends CommonMenuItem {
        OnBoardItem(Activity activity) {
            super(activity, R.string.on_board_computer, R.drawable.ic_on_board);
        }

        @Override
        public boolean isVisible() {
            return Preferences.isUseOBD();
        }

        @Override
        public void onClick() {
            OnBoardAct.show(activity);
        }
    }

    private class OrderHistItem extends CommonMenuItem {
        OrderHistItem(Activity activity) {
            super(activity, R.string.menu_orders_hist, R.drawable.ic_order_history);
        }

        @Override
        public boolean isVisible() {
            return ServerSettings.isUseOrdersHistory();
        }

        @Override
        public boolean isEnable() {
            return Core.getSuccessAuth() && !Core.getDriverBlock();
        }

        @Override
        public void onClick() {
            // Opens history by requesting today's orders through Orders.
            Orders.sendOrdersHistoryReqToday(activity);
        }
    }

    private class SettingsItem extends CommonMenuItem {
        SettingsItem(Activity activity) {
            super(activity, R.string.menu_setting, R.drawable.ic_setting);
        }

        @Override
        public void onClick() {
            PreferencesAct.show(activity);
        }
    }

    private class InstructionItem extends CommonMenuItem {
        /**
         * addInstructionItem creates this item only when the URL is non-empty.
         */
        private String instructionUrl;

        InstructionItem(Activity activity, String instructionUrl) {
            super(activity, R.string.menu_instruction, R.drawable.ic_instruction);
            this.instructionUrl = instructionUrl;
        }

        @Override
        public void onClick() {
            Core.openUri(activity, instructionUrl);
        }
    }

    private class AboutAppItem extends CommonMenuItem {
        AboutAppItem(Activity activity) {
            super(activity, R.string.menu_about_app, R.drawable.ic_about);
        }

        @Override
        public void onClick() {
            AboutApplicationAct.show(activity);
        }
    }

    private class ExitItem extends CommonMenuItem {
        ExitItem(Activity activity) {
            super(activity, R.string.menu_exit, R.drawable.ic_exit);
        }

        @Override
        public void onClick() {
            Core.exit(activity);
        }
    }

    private class ReturnItem extends CommonMenuItem {
        ReturnItem(Activity activity) {
            super(activity, R.string.s_menu_return, R.drawable.ic_home_black_24dp);
        }

        @Override
        public void onClick() {
            // Starts navigation to the server's home point with the return flag set, then reports
            // the return-home crew state.
            NavigatorManager.startNavigator(activity, ServerSettings.getHomePoint(), true);
            CrewStates.sendCrewStateReturnHome();

        }

        @Override
        public boolean isVisible() {
            // Needs both server permission to return home and a reservation state that asks for
            // it.
            return ServerSettings.getCanReturnHome() && ReservationCarStorage.INSTANCE.needShowReturnHome();
        }
    }

    private class PhotoInspectionItem extends CommonMenuItem {
        PhotoInspectionItem(Activity activity) {
            super(activity, R.string.menu_photo_inspection, R.drawable.ic_photo_camera_24dp);
        }

        @Override
        public boolean isVisible() {
            return PhotoStorage.getInstance().isUsePlan();
        }

        @Override
        public void onClick() {
            NewPhotoListAct.show(activity);
        }

        @Override
        public String toString() {
            // The title gets a second line with photo inspection status text, so the row shows two
            // lines.
            String textStr = super.toString();
            textStr += "\n" + PhotoStorage.getInstance().getTextForMenu(activity);
            return textStr;
        }

    }

    /**
     * Null until the first update(Activity). Its order matches the menu_items array.
     */
    private List<CommonMenuItem> menuItems;

    public MenuProfilePanel(Context context) {
        super(context);
    }

    public MenuProfilePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuProfilePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each array entry is compared against the MenuItems names in four separate if-chains. An
     * entry matching none of them adds nothing, and a name repeated in the array adds a second
     * row. Rows are added to the panel only after the whole list is built, in list order.
     */
    private void create(Activity activity) {
        String[] items = this.getResources().getStringArray(R.array.menu_items);
        menuItems = new ArrayList<>();

        for (String item : items) {
            if (item.equals(MenuItems.CarReservation.getItemName())) {
                menuItems.addAll(Collections.singletonList(new CarReservationItem(activity)));
            } else if (item.equals(MenuItems.PhotoInspection.getItemName())) {
                menuItems.addAll(Collections.singletonList(new PhotoInspectionItem(activity)));
            }

            if (item.equals(MenuItems.Rating.getItemName())) {
                menuItems.addAll(Collections.singletonList(new SetRatingLastOrder(activity)));
            } else if (item.equals(MenuItems.Distrib.getItemName())) {
                menuItems.addAll(Collections.singletonList(new MyDistribItem(activity)));
            }


            if (item.equals(MenuItems.Filter.getItemName())) {
                menuItems.addAll(Collections.singletonList(new MyFilterItem(activity)));
            } else if (item.equals(MenuItems.Navigation.getItemName())) {
                menuItems.addAll(Collections.singletonList(new NavigatorItem(activity)));
            }


            if (item.equals(MenuItems.Priority.getItemName())) {
                menuItems.addAll(Collections.singletonList(new PriorityItem(activity)));
            } else if (item.equals(MenuItems.Call.getItemName())) {
                menuItems.addAll(Collections.singletonList(new DispCallItem(activity)));
            } else if (item.equals(MenuItems.Balance.getItemName())) {
                menuItems.addAll(Collections.singletonList(new BalanceItem(activity)));

            } else if (item.equals(MenuItems.Purse.getItemName())) {
                menuItems.addAll(Collections.singletonList(new PurseItem(activity)));

            } else if (item.equals(MenuItems.BankCard.getItemName())) {
                menuItems.addAll(Collections.singletonList(new CardItem(activity)));

            } else if (item.equals(MenuItems.Shifts.getItemName())) {
                menuItems.addAll(Collections.singletonList(new ShiftItem(activity)));
            } else if (item.equals(MenuItems.OnBoardComp.getItemName())) {
                menuItems.addAll(Collections.singletonList(new OnBoardItem(activity)));
            } else if (item.equals(MenuItems.OrdersHist.getItemName())) {
                menuItems.addAll(Collections.singletonList(new OrderHistItem(activity)));
            } else if (item.equals(MenuItems.Settings.getItemName())) {
                menuItems.addAll(Collections.singletonList(new SettingsItem(activity)));
            } else if (item.equals(MenuItems.Instruction.getItemName())) {
                // Delegated because the instruction row depends on a URL resource.
                addInstructionItem(activity);
            } else if (item.equals(MenuItems.About.getItemName())) {
                menuItems.addAll(Collections.singletonList(new AboutAppItem(activity)));
            } else if (item.equals(MenuItems.Exit.getItemName())) {
                menuItems.addAll(Collections.singletonList(new ExitItem(activity)));
            } else if (item.equals(MenuItems.ReturnHome.getItemName())) {
                menuItems.addAll(Collections.singletonList(new ReturnItem(activity)));
            }
        }
        for (CommonMenuItem mi : menuItems)
            addView(mi.getRow());
    }

    /**
     * With an empty instruction_url resource the instruction row is skipped entirely.
     */
    private void addInstructionItem(Activity activity) {
        String instructionUrl = getContext().getString(R.string.insctruction_url);
        if (!instructionUrl.isEmpty()) {
            menuItems.addAll(Collections.singletonList(new InstructionItem(activity, instructionUrl)));
        }
    }


    /**
     * Rows are built only on the first call, with that call's activity. Later calls reuse the same
     * items and only start them again, which also re-registers their listeners after onStop.
     */
    public void update(Activity activity) {
        if (menuItems == null)
            create(activity);
        for (CommonMenuItem mi : menuItems) {
            mi.onStart();
        }
    }

    /**
     * Starting hides the description's children but keeps their space, then runs the background as
     * a fading animation. Stopping halts the animation and clears the background, so the next
     * start installs it again. A null argument throws on unboxing.
     */
    private void startAnimateTextView(Boolean startCurrenciesAnimation, LinearLayout layoutDescription) {
        if (startCurrenciesAnimation) {
            for (int i = 0; i < layoutDescription.getChildCount(); i++) {
                layoutDescription.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        }
        // The background decides the branch. An AnimationDrawable can be started or stopped
        // directly, and any other background is first replaced.
        Drawable animation = (layoutDescription.getBackground());
        if ((animation instanceof AnimationDrawable)) {
            if (startCurrenciesAnimation) {
                ((AnimationDrawable) animation).setEnterFadeDuration(500);
                ((AnimationDrawable) animation).setExitFadeDuration(500);
                ((AnimationDrawable) animation).start();
            } else {
                ((AnimationDrawable) animation).stop();
                // Clearing the background makes the next start go through the else branch and
                // install a new animation.
                layoutDescription.setBackgroundResource(0);
            }
        } else {
            if (startCurrenciesAnimation) {
                layoutDescription.setBackgroundResource(R.drawable.anim_rect_gradient);
                // Calls itself again so the newly set background goes through the
                // AnimationDrawable branch and starts.
                startAnimateTextView(true, layoutDescription);
            } else {
                // Stopping with no animation running only clears the background.
                layoutDescription.setBackgroundResource(0);
            }
        }
    }
}
