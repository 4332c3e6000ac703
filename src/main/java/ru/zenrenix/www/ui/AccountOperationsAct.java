/*
 * Shows the operations of one account, whose id comes in the launching intent, as a plain list
 * under a title taken from the stored accounts. While the screen is resumed it is the operations
 * listener of AccountsStorage, so update() rebuilds the whole list from storage each time storage
 * calls it, and once on every resume. Only for id -1 does the screen request the operations from
 * the server itself.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Accounts.AccountsStorage;
import ru.zenrenix.www.Storage.Accounts.DriverAccount;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.utils.Utils;

/**
 * Operations on the driver's account (id -1: on the terminal accounts), sent by the server
 */
public class AccountOperationsAct extends CommonAct implements UpdateListener {
    /**
     * Carries the account id from show() to onCreate; onCreate reads it with default -1, so a
     * launch without this extra is treated as the terminal accounts.
     */
    private static final String EXTRA_ACCOUNT_ID = "account_id";
    private int accountId;

    public static void show(Context context, int accountId) {
        context.startActivity(new Intent(context, AccountOperationsAct.class).putExtra(EXTRA_ACCOUNT_ID, accountId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_operations);
        accountId = getIntent().getIntExtra(EXTRA_ACCOUNT_ID, -1);
        findViewById(R.id.imageViewBack).setOnClickListener(v -> finish());
        setTextInTextView(R.id.textTop, getAccountName());
        // The balances screen requests an account's operations; the terminal ones, this screen
        if (accountId == -1)
            Network.getInstance().sendGetOperations(-1, 0);
    }

    /**
     * The title is looked up in this order: the terminal string for -1, then the main account,
     * then the other accounts; an id found in none gives an empty title.
     */
    private String getAccountName() {
        if (accountId == -1)
            return getString(R.string.s_term_account);
        DriverAccount main = AccountsStorage.getMainAccount();
        if (main != null && main.id == accountId)
            return main.name;
        for (DriverAccount account : AccountsStorage.getAccounts())
            if (account.id == accountId)
                return account.name;
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and cleared in onPause, so storage calls update() only while the screen
        // is in front; the update() right after picks up operations that came while it was paused.
        AccountsStorage.setOperationsListener(this);
        update();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AccountsStorage.setOperationsListener(null);
    }

    /** Operation row: date, amount, comment */
    @Override
    public void update() {
        // Each row is "date   amount currency" and the comment on a second line. A missing "time"
        // reads as 0, a missing "comment" as an empty string, and the sum is cut to float before
        // formatting.
        JSONArray items = AccountsStorage.getOperations(accountId);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            rows.add(Utils.unixDate2Text(this, item.optLong("time")) + "   "
                    + Utils.amnt2Str((float) item.optDouble("sum")) + " " + ServerSettings.getCurrencyName()
                    + "\n" + item.optString("comment"));
        }
        ((ListView) findViewById(R.id.lv_operations)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
