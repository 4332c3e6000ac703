/*
 * Builds the plain-text receipt for one order from the order and the server's bill. It holds a
 * title chosen by the fiscal flag, the order number, the time, the pickup and destination
 * addresses, one line for each payment kind with a positive amount, the total and a closing line.
 * PrinterAtol reads getSum to refuse a zero receipt.
 */
package ru.zenrenix.www.printer;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.www.Bill.Bill;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

/**
 * Чек за заказ по счёту сервера; фискальный — для фискального регистратора
 */
public class Check {
    private final OrderListItem order;
    private final Bill bill;
    private final boolean fiscal;

    public Check(OrderListItem order, Bill bill, boolean fiscal) {
        this.order = order;
        this.bill = bill;
        this.fiscal = fiscal;
    }

    public boolean isFiscal() {
        return fiscal;
    }

    public float getSum() {
        return bill.sum;
    }

    /**
     * Текст чека; без счёта — NullPointerException (нет данных для чека)
     */
    public String getText(Context context) {
        StringBuilder s = new StringBuilder();
        s.append(context.getString(fiscal ? R.string.check_fiscal : R.string.check_title)).append('\n');
        s.append(context.getString(R.string.s_order)).append(" №").append(order.id).append('\n');
        // The printed time is the server clock from Core, formatted as day.month.year
        // hours:minutes.
        s.append(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(Core.getServerCurrentTimeMillis()))).append('\n');
        s.append(order.getSourceAddress(Enums.OrderState.Inside)).append('\n');
        // The destination line is left out when the order has no destination address.
        if (!order.destAddress.isEmpty())
            s.append(order.destAddress).append('\n');
        // Each payment kind appears only with a sum above zero: cash 0 and bank card 250 give only
        // the bank card line.
        line(s, context, R.string.s_cash, bill.cashSum);
        line(s, context, R.string.s_cashless, bill.cashlessSum);
        line(s, context, R.string.s_bonus, bill.bonusSum);
        line(s, context, R.string.s_bank_card, bill.bankCardSum);
        s.append(context.getString(R.string.check_total)).append(": ").append(Utils.amnt2Str(bill.sum)).append('\n');
        s.append(context.getString(R.string.check_thanks)).append("\n\n");
        return s.toString();
    }

    private static void line(StringBuilder s, Context context, int name, float sum) {
        if (sum > 0)
            s.append(context.getString(name)).append(": ").append(Utils.amnt2Str(sum)).append('\n');
    }
}
