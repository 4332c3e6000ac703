/*
 * Tests the driver's money screens end to end. Each test launches the logged-in app through the
 * DispatchFixture rule, with a PayGateServer on a free localhost port as the payment gateway. The
 * gateway's address is written into the dispatch server's state before the app starts. Tests then
 * change the server's or gateway's state mid-test to play outside events, such as a bank
 * confirming a card or a purse made on another device, and wait on the main looper until the
 * screens show the result. Dialogs are read and answered through Robolectric's record of the
 * latest alert dialog.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.DispatchFixture.idle;
import static ru.zenrenix.www.DispatchFixture.menuRow;
import static ru.zenrenix.www.DispatchFixture.started;
import static ru.zenrenix.www.DispatchFixture.text;
import static ru.zenrenix.www.DispatchFixture.waitToast;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import paygate.PayGateServer;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.ui.AboutApplicationAct;
import ru.zenrenix.www.ui.AccountOperationsAct;
import ru.zenrenix.www.ui.AgreementTextAct;
import ru.zenrenix.www.ui.DriverBalanceAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewPurseActivity;
import ru.zenrenix.www.ui.OnBoardAct;
import ru.zenrenix.www.ui.PriorityAct;
import ru.zenrenix.www.ui.ProfileAct;
import ru.zenrenix.www.ui.fragments.MenuProfileFragment;
import ru.zenrenix.www.view.BankCardAct;
import ru.zenrenix.www.view.BankCardWebAct;
import ru.zenrenix.www.view.MenuProfilePanel;

/**
 * The jobs from the app's start: the "More" menu's profile page, balance and accounts, top
 * up, purse, priorities, bank cards, agreements and About, on-board computer; against the
 * dispatch and payment gateway stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();
    private PayGateServer gate;
    private MainActivity main;

    @Before
    public void startGateway() throws IOException {
        // Port 0 lets the system pick a free port, so the real address comes from url().
        gate = new PayGateServer("127.0.0.1", 0).start();
        // Written before any test launches the app, so the server hands out this gateway from the
        // first request.
        dispatch.server.state().getAsJsonObject("paygate").addProperty("url", gate.url());
    }

    @After
    public void stopGateway() {
        gate.stop();
    }

    /** The app started and logged in, on its "More" tab once the server's money data is in. */
    private void openMenu() {
        main = dispatch.launchLoggedIn();
        // Waits for the non-zero balance, the purse hint and the sell priorities from the server,
        // so the checks below see its data rather than empty defaults.
        waitUntil(() -> Core.getDriverBalanceSum() != 0 && PurseManager.getInstance().getHint().length() > 0
                && PriorityStorage.INSTANCE.isExistSellPriorities());
        main.more();
        // The menu panel appears some time after the tab switch, hence the wait.
        waitUntil(() -> main.findViewById(R.id.menu_profile_panel) != null);
    }

    private static AlertDialog dialog() {
        // The most recent dialog Robolectric saw, which may be null or already dismissed;
        // waitDialog checks isShowing where that matters.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the work the click posts is done before the next step.
        idle();
    }

    /** Waits for the dialog with this title (the main screen may show its own first). */
    private static void waitDialog(int title) {
        // Compares the title text with the resource, so a dialog the main screen raised on its own
        // is not taken for the expected one.
        waitUntil(() -> dialog() != null && dialog().isShowing()
                && RuntimeEnvironment.getApplication().getString(title).equals(String.valueOf(shadowOf(dialog()).getTitle())));
    }

    /**
     * The latest dialog's view must be an EditText; the text is typed and the dialog confirmed.
     */
    private static void enter(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        ok();
    }

    private static void clickLink(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Fires the first clickable span, as a tap on the link would; a text without spans fails
        // with an index error.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    @Test
    public void profilePageShowsDriverAndRowsByTheirRules() {
        openMenu();
        View header = main.findViewById(R.id.ll_profile);
        // The expected values are the dispatch server's data for driver 101.
        assertEquals("Иванов Иван Петрович", text(header, R.id.title));
        assertEquals("Мой код: IVAN17", text(header, R.id.refCode));
        assertEquals(" (4.5)", text(header, R.id.ratingValue));
        // The balance shows two decimals and the ruble sign.
        assertEquals("1500.50 ₽", text(menuRow(R.string.s_message_balance), R.id.text_description));
        assertEquals("10", text(menuRow(R.string.priority), R.id.text_description));
        assertEquals(View.VISIBLE, menuRow(R.string.menu_disp_call).getVisibility());
        assertEquals(View.GONE, menuRow(R.string.on_board_computer).getVisibility()); // not in the settings
        // The cards row shows no description while no card is bound.
        assertEquals(View.GONE, menuRow(R.string.s_my_bank_cards).findViewById(R.id.text_description).getVisibility());

        header.findViewById(R.id.imageViewShare).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Sharing starts a chooser; the referral code travels as the text of the intent wrapped
        // inside it.
        assertEquals("IVAN17", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // a purse registered meanwhile (from another device): pull to refresh shows it
        dispatch.server.state().getAsJsonObject("money").getAsJsonObject("101")
                .add("purse", JsonParser.parseString("{\"phone\": \"+7900\", \"email\": \"i@e.ru\", \"balance\": 250}"));
        // onRefresh is called directly, as the pull gesture would, on the MenuProfileFragment
        // inside the "More" fragment's child manager.
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_MENU").getChildFragmentManager().getFragments())
            if (f instanceof MenuProfileFragment)
                ((MenuProfileFragment) f).onRefresh();
        waitUntil(() -> "250".equals(text(menuRow(R.string.purse), R.id.text_description)));
        // the panel stopped and started again: the row's refresh button still brings the balance
        MenuProfilePanel panel = main.findViewById(R.id.menu_profile_panel);
        panel.onStop();
        panel.update(main);
        // The balance changes on the server without the app knowing, so only the button's request
        // can bring 300.
        dispatch.server.state().getAsJsonObject("money").getAsJsonObject("101").getAsJsonObject("purse").addProperty("balance", 300);
        menuRow(R.string.purse).findViewById(R.id.buttonUpdateBalance).performClick();
        waitUntil(() -> "300".equals(text(menuRow(R.string.purse), R.id.text_description)));

        header.performClick();
        ProfileAct profile = started(ProfileAct.class);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rating_bar).getVisibility());
        // Expects the rating_title resource formatted with 4.5, the rating the header showed.
        assertEquals(profile.getString(R.string.rating_title, 4.5f), text(profile, R.id.tv_rating));
    }

    @Test
    public void balanceListsAccountsAndTheirOperations() {
        openMenu();
        menuRow(R.string.s_message_balance).performClick();
        DriverBalanceAct balance = started(DriverBalanceAct.class);
        RecyclerView accounts = balance.findViewById(R.id.recyclerViewAccounts);
        // A RecyclerView has no child views until measured and laid out; without these calls
        // getChildAt returns null.
        accounts.measure(0, 0);
        accounts.layout(0, 0, 1000, 2000);
        assertEquals(3, accounts.getAdapter().getItemCount()); // terminal, main, bonus
        assertEquals("Бонусный счёт", text(accounts.getChildAt(2), R.id.text));
        // Index 1 is the main account, by the order noted above.
        accounts.getChildAt(1).performClick();
        AccountOperationsAct operations = started(AccountOperationsAct.class);
        ListView list = operations.findViewById(R.id.lv_operations);
        // The operations arrive from the server after the screen opens, so the count is awaited.
        waitUntil(() -> list.getCount() == 2);
        // Each operation shows its signed amount with two decimals above its description.
        assertTrue(list.getItemAtPosition(1).toString().contains("-499.50 ₽\nАбонентская плата"));
        accounts.getChildAt(0).performClick(); // the terminal accounts
        ListView terminal = started(AccountOperationsAct.class).findViewById(R.id.lv_operations);
        waitUntil(() -> terminal.getCount() == 1);
    }

    private void fill(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /** The driver adds a card at the gateway, which the bank confirms (the test's own call). */
    private void bindCard() {
        // Adding the card makes the app ask for the held amount in the dialog awaited next; the
        // test cancels it and confirms the card at the gateway instead.
        BankCardStorage.getInstance().addBankCards(new BankCard("+79001234567", "ivan@example.com", "4111 1111 1111 1111", "IVAN", "12/30", "123"));
        waitDialog(R.string.addCard_ConfirmAmount);
        dialog().cancel();
        // Takes the gateway's id for the driver's first card.
        gate.authorize(gate.cards("101").get(0).getAsJsonObject().get("id").getAsInt());
        // A fresh request lets the storage learn that the card is now authorised.
        BankCardStorage.getInstance().requestBankCards();
        waitUntil(() -> BankCardStorage.getInstance().getAuthBankCardList().size() == 1);
    }

    @Test
    public void topUpIsCreditedOnlyWhenTheGatewayTakesThePayment() {
        openMenu();
        bindCard();
        assertEquals(View.VISIBLE, menuRow(R.string.s_message_balance).findViewById(R.id.button).getVisibility());
        menuRow(R.string.s_message_balance).findViewById(R.id.button).performClick(); // one card: no choice of the way
        enter("300");
        // The confirmation names the card by its last four digits.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("•••• 1111"));
        ok();
        // The gateway does not take payments yet, so the app reports the payment as not made and
        // the balance stays 1500.5.
        waitUntil(() -> main.getString(R.string.s_payment_not_paid).equals(shadowOf(dialog()).getMessage().toString()));
        assertEquals(1500.5, Core.getDriverBalanceSum(), 0.001);

        // From here the gateway takes payments, so the profile's top-up raises 1500.50 by 300 to
        // 1800.50.
        gate.acceptPayments(true);
        main.findViewById(R.id.ll_profile).performClick();
        ProfileAct profile = started(ProfileAct.class);
        profile.findViewById(R.id.btn_put_balance).performClick();
        enter("300");
        ok();
        waitUntil(() -> "1800.50".equals(text(profile, R.id.tv_balance_value)));
    }

    @Test
    public void purseIsRegisteredFromTheMenuOrTheProfileAndDeleted() {
        openMenu();
        assertEquals(View.GONE, menuRow(R.string.purse).findViewById(R.id.text_description).getVisibility());
        menuRow(R.string.purse).findViewById(R.id.button).performClick();
        waitUntil(() -> main.findViewById(R.id.btn_registration) != null);
        assertEquals("На кошелёк поступает оплата заказов картой", text(main, R.id.tv_hint));
        fill(R.id.et_phone, "+79001234567");
        main.findViewById(R.id.btn_registration).performClick();
        assertFalse(PurseManager.getInstance().isExistPurse()); // both fields are needed
        fill(R.id.et_email, "ivan@example.com");
        main.findViewById(R.id.btn_registration).performClick();
        // Registration returns to the "More" panel; the new purse starts at 0.
        waitUntil(() -> main.findViewById(R.id.menu_profile_panel) != null && PurseManager.getInstance().isExistPurse());
        waitUntil(() -> "0".equals(text(menuRow(R.string.purse), R.id.text_description)));
        // With a purse in place, the row's button deletes it after the confirmation pressed next.
        menuRow(R.string.purse).findViewById(R.id.button).performClick();
        ok();
        waitUntil(() -> !PurseManager.getInstance().isExistPurse());

        main.findViewById(R.id.ll_profile).performClick();
        ProfileAct profile = started(ProfileAct.class);
        profile.findViewById(R.id.ll_registration_purse).performClick();
        NewPurseActivity form = started(NewPurseActivity.class);
        ((EditText) form.findViewById(R.id.et_phone)).setText("+79001234567");
        ((EditText) form.findViewById(R.id.et_email)).setText("ivan@example.com");
        form.findViewById(R.id.btn_registration).performClick();
        // The form closes once both fields are filled, and the profile then shows the purse block
        // at 0.
        assertTrue(form.isFinishing());
        waitUntil(() -> profile.findViewById(R.id.ll_create_purse).getVisibility() == View.VISIBLE);
        assertEquals("0", text(profile, R.id.tv_purse_balance_value));
    }

    @Test
    public void priorityIsBoughtFromTheBalanceWhileItLasts() {
        openMenu();
        menuRow(R.string.priority).performClick();
        PriorityAct priority = started(PriorityAct.class);
        assertEquals("10", text(priority, R.id.tv_priority));
        main.findViewById(R.id.ll_profile).performClick();
        started(ProfileAct.class).findViewById(R.id.btn_up_priority).performClick();
        // Item 0 is the cheaper priority: the balance falls by 100, from 1500.5 to 1400.5, and the
        // priority rises from 10 to 20.
        shadowOf(dialog()).clickOnItem(0);
        ok();
        waitUntil(() -> Core.getDriverBalanceSum() == 1400.5 && "20".equals(text(priority, R.id.tv_priority)));
        ListView history = priority.findViewById(R.id.lv_history);
        // One purchase gives one history row.
        waitUntil(() -> history.getCount() == 1);

        priority.findViewById(R.id.btn_improve).performClick(); // the dearer one: the balance falls short
        // Item 1 costs more than the 1400.5 left, so the server refuses and the balance does not
        // change.
        shadowOf(dialog()).clickOnItem(1);
        ok();
        waitUntil(() -> shadowOf(dialog()).getMessage().toString().endsWith("недостаточно средств"));
        assertEquals(1400.5, Core.getDriverBalanceSum(), 0.001);
    }

    @Test
    public void menuRowsFollowAPriorityBoughtThereAfterTheProfileCloses() {
        openMenu();
        main.findViewById(R.id.ll_profile).performClick();
        // Android's order: the menu pauses, the profile comes up, the menu stops; back in reverse
        dispatch.controller.pause();
        // The profile is built from the intent main started and stepped through its lifecycle
        // between main's own calls.
        ActivityController<ProfileAct> profile = Robolectric.buildActivity(ProfileAct.class, shadowOf(main).getNextStartedActivity()).setup();
        dispatch.controller.stop();
        profile.pause();
        dispatch.controller.restart().start().resume();
        profile.stop().destroy();

        // This purchase, made from the menu row after the profile closed, must still update both
        // rows.
        menuRow(R.string.priority).findViewById(R.id.button).performClick();
        shadowOf(dialog()).clickOnItem(0);
        ok();
        waitUntil(() -> "20".equals(text(menuRow(R.string.priority), R.id.text_description))); // the priority comes after the balance
        // That is 1500.50 less the 100 the priority cost.
        assertEquals("1400.50 ₽", text(menuRow(R.string.s_message_balance), R.id.text_description));
    }

    @Test
    public void cardIsBoundOnlyWhenTheBankConfirmsItWithinTheLimit() {
        // Allows one card, so adding a second below is refused.
        dispatch.server.state().getAsJsonObject("paygate").addProperty("card_limit", 1);
        openMenu();
        menuRow(R.string.s_my_bank_cards).performClick();
        BankCardAct cards = started(BankCardAct.class);
        assertEquals(cards.getString(R.string.s_no_bank_cards), text(cards, R.id.tv_cards));
        cards.findViewById(R.id.btn_add_card).performClick();
        assertTrue(cards.isFinishing());
        dispatch.backToMain(); // the menu opens the add-card form
        fill(R.id.et_phone, "+79001234567");
        fill(R.id.et_email, "ivan@example.com");
        fill(R.id.et_card, "4111111111111111");
        fill(R.id.et_owner, "IVAN IVANOV");
        fill(R.id.et_date, "1230");
        fill(R.id.et_cvv, "123");
        // The form reformats as typed: the number in groups of four, the expiry with a slash.
        assertEquals("4111 1111 1111 1111", text(main, R.id.et_card));
        assertEquals("12/30", text(main, R.id.et_date));
        main.findViewById(R.id.btn_add_new_card).performClick();
        waitDialog(R.string.addCard_ConfirmAmount);
        enter("1.17"); // the amount held on the card: the gateway still says "not authorised"
        // A refused amount brings the same dialog back.
        waitDialog(R.string.addCard_ConfirmAmount);
        // Only once the gateway marks the card authorised does the same amount succeed.
        gate.authorize(gate.cards("101").get(0).getAsJsonObject().get("id").getAsInt());
        enter("1.17");
        waitToast(R.string.s_bank_card_success_create);

        menuRow(R.string.s_my_bank_cards).performClick();
        BankCardAct list = started(BankCardAct.class);
        waitUntil(() -> text(list, R.id.tv_cards).equals("Visa •••• 1111"));
        list.findViewById(R.id.btn_add_card).performClick();
        // One card is bound and the limit is 1, so adding is refused.
        waitToast(R.string.s_card_limit);
        list.findViewById(R.id.btn_delete_card).performClick();
        // Item 0 picks the only card.
        shadowOf(dialog()).clickOnItem(0);
        waitToast(R.string.s_bank_card_success_delete);
        waitUntil(() -> text(list, R.id.tv_cards).equals(list.getString(R.string.s_no_bank_cards)));
    }

    /** The gateway's card page that the app opens, submitted as the browser does; answers the page. */
    private static BankCardWebAct submitCardPage() throws IOException {
        BankCardWebAct page = started(BankCardWebAct.class);
        WebView web = page.findViewById(R.id.bankCardView);
        // Posts a card number to the address the WebView last loaded, as the page's form would.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header can be handed to the WebView client
        // as the page it finished on.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write("number=5555444433331111".getBytes(StandardCharsets.UTF_8));
        shadowOf(web).getWebViewClient().onPageFinished(web, c.getHeaderField("Location"));
        return page;
    }

    @Test
    public void cardBoundOnTheGatewaysPageAndTheAddFormOpensAgain() throws IOException {
        // With web_form set, the card number is entered on the gateway's page, and the app's form
        // hides its card row.
        dispatch.server.state().getAsJsonObject("paygate").addProperty("web_form", true);
        openMenu();
        main.addCard();
        waitUntil(() -> main.findViewById(R.id.btn_add_new_card) != null);
        assertEquals(View.GONE, main.findViewById(R.id.tr_card).getVisibility());
        fill(R.id.et_phone, "+79001234567");
        fill(R.id.et_email, "ivan@example.com");
        main.findViewById(R.id.btn_add_new_card).performClick();
        assertTrue(submitCardPage().isFinishing()); // the bank has not confirmed it: an error, the form stays
        waitToast(R.string.s_bank_card_error_create);
        dispatch.backToMain();
        main.findViewById(R.id.btn_add_new_card).performClick();
        // The second attempt registers a second card at the gateway, and only that one is
        // authorised.
        waitUntil(() -> gate.cards("101").size() == 2);
        gate.authorize(gate.cards("101").get(1).getAsJsonObject().get("id").getAsInt());
        assertTrue(submitCardPage().isFinishing());
        dispatch.backToMain(); // back on the form: the card is in, so the menu
        assertTrue(main.findViewById(R.id.btn_add_new_card) == null);
        waitUntil(() -> BankCardStorage.getInstance().getAuthBankCardList().size() == 1);
        // The first, unauthorised card stays listed and is marked as not bound.
        assertEquals("MasterCard •••• 1111 (не привязана)\nMasterCard •••• 1111", BankCardStorage.getInstance().getCardStringList(main));

        main.addCard();
        dispatch.backToMain(); // the next card's form stays open
        assertTrue(main.findViewById(R.id.btn_add_new_card) != null);
    }

    @Test
    public void agreementsAndAbout() {
        openMenu();
        menuRow(R.string.menu_about_app).performClick();
        AboutApplicationAct about = started(AboutApplicationAct.class);
        // The internal id is the server's value, shown through the s_internal_id format.
        assertEquals(about.getString(R.string.s_internal_id, "7700117"), text(about, R.id.tv_internal_id));
        assertEquals(about.getString(R.string.app_version_text, about.getString(R.string.app_version)), text(about, R.id.tv_app_version));

        // Opens the purse form, whose agreement link is tapped next.
        main.purse();
        waitUntil(() -> main.findViewById(R.id.tv_assent_agreement) != null);
        clickLink(main.findViewById(R.id.tv_assent_agreement));
        AgreementTextAct purse = started(AgreementTextAct.class);
        waitUntil(purse::isFinishing); // the gateway gives an address: the browser opens it
        // The browser is sent to the gateway's offer page.
        assertEquals(gate.url() + "/offer", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        main.addCard();
        waitUntil(() -> main.findViewById(R.id.btn_add_new_card) != null);
        clickLink(main.findViewById(R.id.tv_assent_agreement));
        WebView text = started(AgreementTextAct.class).findViewById(R.id.webView);
        // For the card form, the agreement text is loaded into the app's WebView rather than a
        // browser.
        waitUntil(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Договор-оферта"));
    }

    @Test
    public void onBoardComputerRowOpensItsScreen() {
        // With useOBD on, the on-board computer row is shown, unlike in the profile test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("useOBD", true).commit();
        openMenu();
        menuRow(R.string.on_board_computer).performClick();
        assertEquals(main.getString(R.string.on_board_computer), text(started(OnBoardAct.class), R.id.textTop));
    }
}
