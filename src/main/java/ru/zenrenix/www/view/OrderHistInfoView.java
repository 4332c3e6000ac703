/*
 * Shows the details of an order held as an OrderListItem, using the inherited order info layout
 * and helpers. setOrder stores the activity and the order, then hands the order to the inherited
 * setOrder with the fixed Inside state and false. addInfo adds labelled rows in a fixed order.
 * Each row appears only when its value is present, and most also need a ServerSettings or Orders
 * check for the inherited state and isCars.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

public class OrderHistInfoView extends OrderInfoView {
    /** Заказ */
    protected OrderListItem order = null;
    public OrderHistInfoView(Context context) {
        super(context);
    }
    public OrderHistInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public OrderHistInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Chat visibility comes from the stored order, so the order must be set before this is asked.
     */
    @Override
    protected boolean isVisibleChat(){
        return order.isVisibleChat();
    }

    /**
     * Задать заказ
     *
     * @param parent Активность
     * @param order Заказ
     */
    public void setOrder(Activity parent, OrderListItem order) {
        // The activity and the stored order are set before the inherited setOrder call.
        setActivity(parent);
        this.order = order;
        setOrder(order, Enums.OrderState.Inside, false);
    }
    /**
     * Добавить информацию о заказе
     */
    @Override
    protected void addInfo(){

//      Если заказ прерван, показать предупреждение
        if (order.systemState == 3)
            addWarning(R.string.order_str_discontinued);

        if (!Utils.isEmpty(order.orderParamName))
            addOrderInfo(R.string.order_str_services,
                    order.orderParamName);

        // Most rows need both a non-empty value and a visibility check for the current state and
        // isCars; failing either skips the row.
        if (!Utils.isEmpty(order.customer) && ServerSettings.isVisibleCustomer(state, isCars)) {
            addOrderInfo(R.string.order_str_customer, order.customer);
        }
        // A finish time of zero or less shows no finish time row.
        if (order.finishTime > 0)
            addOrderInfo(R.string.order_str_finish_time, order.getFinishTimeStr());

        if (order.orderBundleTypeId > 0){
            addSpecialType();
        }

        if (!Utils.isEmpty(order.counterName) && Orders.isClientNameVisible(state, order.clientGroupId, isCars))
            addOrderInfo(order.isJurPerson() ?
                            R.string.order_str_jur_person
                            : R.string.order_str_fiz_person,
                    order.counterName);
        if (order.cashless && ServerSettings.isVisiblePaymentType(state, isCars))
            addOrderInfo(R.string.payment_type,
                    activity.getString(R.string.order_str_cashless));

        if (!Utils.isEmpty(order.counterTariff) && ServerSettings.isVisibleTariff(state, isCars)) {
            addOrderInfo(R.string.order_str_tariff, order.counterTariff);
        }
        if (!Utils.isEmpty(order.comments) && ServerSettings.isVisibleComment(state, isCars)) {
            addOrderInfo(R.string.order_str_comment, order.comments);
        }
        if (order.amount > 0) {
            addOrderInfo(R.string.s_stat_text_summ, Utils.amnt2Str(order.amount));
        }

        if (order.useBalanceChange) {
            // With balance change on, the cash row is always shown, even at zero. The cashless,
            // bonus and bank card rows appear only for positive sums.
            addOrderInfo(R.string.s_cash, Utils.amnt2Str(order.cashSum));

            if (order.cashlessSum > 0F)
                addOrderInfo(R.string.s_cashless, Utils.amnt2Str(order.cashlessSum));
            if (order.bonusSum > 0F)
                addOrderInfo(R.string.s_bonus, Utils.amnt2Str(order.bonusSum));
            if (order.bankCardSum > 0F)
                addOrderInfo(R.string.s_bank_card, Utils.amnt2Str(order.bankCardSum));
            // A negative balance change is shown in red, and zero or positive in green.
            if (order.useBalanceChange)
                if (order.balanceChangeSum < 0F)
                    addRedValueText(R.string.s_balance_change, Utils.amnt2Str(order.balanceChangeSum));
                else
                    addGreenValueText(R.string.s_balance_change, Utils.amnt2Str(order.balanceChangeSum));
        }

        // When both flags are set, the type reads as country, since isCountry is tested first.
        if (order.isCountry || order.isHourly)
            if (ServerSettings.isVisibleOrderType(state, isCars)) {
                addOrderInfo(R.string.order_str_type,activity.getString(order.isCountry ? R.string.order_str_country : R.string.order_str_hourly));
            }
        if (!Utils.isEmpty(order.clientPhone) && ServerSettings.isVisiblePhone(state, isCars, true)) {
            addOrderInfo(R.string.order_str_phone, order.clientPhone);
        }
    }
}
