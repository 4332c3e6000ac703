package ru.zenrenix.www;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Order in a list: free, prior, queue and history (with the totals of a completed order)
 */
public class OrderListItem extends Order {
    /** State in the system; 3: aborted */
    public int systemState;
    public String orderParamName, counterName, counterTariff;
    public long finishTime;
    public boolean useBalanceChange, isCountry;
    public float cashSum, cashlessSum, bonusSum, bankCardSum, balanceChangeSum;

    public OrderListItem(JSONObject o) {
        super(o);
        systemState = o.optInt("system_state");
        orderParamName = o.optString("param_name");
        counterName = o.optString("counter_name");
        counterTariff = o.optString("counter_tariff");
        finishTime = o.optLong("finish_time");
        useBalanceChange = o.optBoolean("use_balance_change");
        isCountry = o.optBoolean("country");
        cashSum = (float) o.optDouble("cash_sum", 0);
        cashlessSum = (float) o.optDouble("cashless_sum", 0);
        bonusSum = (float) o.optDouble("bonus_sum", 0);
        bankCardSum = (float) o.optDouble("bank_card_sum", 0);
        balanceChangeSum = (float) o.optDouble("balance_change_sum", 0);
    }

    public String getFinishTimeStr() {
        return new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(new Date(finishTime));
    }

    /**
     * A completed order opens only the chat history
     */
    public boolean isVisibleChat() {
        return hasChatMessages;
    }
}
