package ru.zenrenix.www.Bill;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The order's bill computed by the server ("bill"): the sum and its parts by payment type, the
 * state of automatic payment (by the client's bank card) and whether the order is paid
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
    /** null: automatic payment is not used */
    public final AutoPaymentStatus autoPayment;
    public final boolean paid;
    public final boolean needCloseDialog;
    /** Fiscal receipt printed */
    public boolean fiscalPrinted;

    /**
     * {"order_id", "sum", "cash_sum", "cashless_sum", "bonus_sum", "bank_card_sum",
     * "auto_payment": "None"|"Wait"|"Success"|"Error" (absent: not used), "paid", "close_dialog"}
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
