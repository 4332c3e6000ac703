package ru.zenrenix.www.Bill;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Счёт за заказ, рассчитанный сервером ("bill"): сумма и её части по видам оплаты, состояние
 * автоматической оплаты (по банковской карте клиента) и оплачен ли заказ
 */
public class Bill implements Serializable {

    public enum AutoPaymentStatus {
        None, Wait, Success, Error;

        public boolean isNone() {
            return this == None;
        }

        public boolean isSuccess() {
            return this == Success;
        }
    }

    public final int orderId;
    public final float sum, cashSum, cashlessSum, bonusSum, bankCardSum;
    /** null — автоматическая оплата не используется */
    public final AutoPaymentStatus autoPayment;
    public final boolean paid;
    public final boolean needCloseDialog;
    /** Фискальный чек напечатан */
    public boolean fiscalPrinted;

    /**
     * {"order_id", "sum", "cash_sum", "cashless_sum", "bonus_sum", "bank_card_sum",
     * "auto_payment": "None"|"Wait"|"Success"|"Error" (нет — не используется), "paid", "close_dialog"}
     */
    public Bill(JSONObject m) {
        orderId = m.optInt("order_id");
        sum = (float) m.optDouble("sum", 0);
        cashSum = (float) m.optDouble("cash_sum", 0);
        cashlessSum = (float) m.optDouble("cashless_sum", 0);
        bonusSum = (float) m.optDouble("bonus_sum", 0);
        bankCardSum = (float) m.optDouble("bank_card_sum", 0);
        autoPayment = m.has("auto_payment") ? AutoPaymentStatus.valueOf(m.optString("auto_payment")) : null;
        paid = m.optBoolean("paid");
        needCloseDialog = m.optBoolean("close_dialog");
    }
}
