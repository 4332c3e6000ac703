package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import paygate.PayGateServer;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.Storage.Accounts.AccountsStorage;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.ui.AboutApplicationAct;
import ru.zenrenix.www.ui.AccountOperationsAct;
import ru.zenrenix.www.ui.AgreementTextAct;
import ru.zenrenix.www.ui.NewPurseActivity;
import ru.zenrenix.www.ui.PriorityAct;

/** Issue 9's jobs against the dispatch and payment gateway stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();
    private PayGateServer gate;

    @Before
    public void startGateway() throws IOException {
        gate = new PayGateServer("127.0.0.1", 0).start();
        dispatch.server.state().getAsJsonObject("paygate").addProperty("url", gate.url());
        dispatch.startLoggedIn();
        waitUntil(() -> PayGateAPI.isCanUse() && AccountsStorage.getMainAccount() != null);
    }

    @After
    public void stopGateway() {
        gate.stop();
    }

    private static String text(android.app.Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void terminalAccountOperations() {
        assertEquals(1500.5, Core.getDriverBalanceSum(), 0.001);
        AccountOperationsAct act = Robolectric.buildActivity(AccountOperationsAct.class,
                new Intent().putExtra("account_id", -1)).setup().get();
        ListView list = act.findViewById(R.id.lv_operations);
        waitUntil(() -> list.getCount() == 1);
        assertTrue(list.getItemAtPosition(0).toString().contains("Оплата заказа через терминал"));
    }

    @Test
    public void purseIsRegisteredThenDeleted() {
        NewPurseActivity act = Robolectric.buildActivity(NewPurseActivity.class).setup().get();
        assertEquals("На кошелёк поступает оплата заказов картой", text(act, R.id.tv_hint));
        ((EditText) act.findViewById(R.id.et_phone)).setText("+79001234567");
        act.findViewById(R.id.btn_registration).performClick();
        assertTrue(!act.isFinishing());
        ((EditText) act.findViewById(R.id.et_email)).setText("ivan@example.com");
        act.findViewById(R.id.btn_registration).performClick();
        assertTrue(act.isFinishing());
        waitUntil(() -> PurseManager.getInstance().isExistPurse());
        PurseManager.getInstance().delete();
        waitUntil(() -> !PurseManager.getInstance().isExistPurse());
    }

    @Test
    public void priorityIsBoughtFromBalance() {
        waitUntil(() -> PriorityStorage.INSTANCE.isUsePriority() && PriorityStorage.INSTANCE.isExistSellPriorities());
        PriorityAct act = Robolectric.buildActivity(PriorityAct.class).setup().get();
        assertEquals("10", text(act, R.id.tv_priority));
        act.findViewById(R.id.btn_improve).performClick();
        ListView offers = ShadowAlertDialog.getLatestAlertDialog().getListView();
        offers.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> Core.getDriverBalanceSum() == 1400.5 && "20".equals(text(act, R.id.tv_priority)));
        ListView history = act.findViewById(R.id.lv_history);
        waitUntil(() -> history.getCount() == 1);

        // the second one costs more than the balance holds
        act.findViewById(R.id.btn_improve).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("недостаточно средств"));
        assertEquals(1400.5, Core.getDriverBalanceSum(), 0.001);
    }

    @Test
    public void agreementsAndAbout() {
        AgreementTextAct card = Robolectric.buildActivity(AgreementTextAct.class, new Intent().putExtra("type", 0)).setup().get();
        WebView web = card.findViewById(R.id.webView);
        waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Договор-оферта"));

        AgreementTextAct purse = Robolectric.buildActivity(AgreementTextAct.class, new Intent().putExtra("type", 1)).setup().get();
        waitUntil(purse::isFinishing);
        assertEquals(gate.url() + "/offer", shadowOf(purse).getNextStartedActivity().getDataString());

        AboutApplicationAct about = Robolectric.buildActivity(AboutApplicationAct.class).setup().get();
        assertEquals(about.getString(R.string.s_internal_id, "7700117"), text(about, R.id.tv_internal_id));
        assertEquals(about.getString(R.string.app_version_text, about.getString(R.string.app_version)), text(about, R.id.tv_app_version));
    }
}
