package ru.zenrenix.www;

import android.app.Activity;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.misc.Enums;

/**
 * Top-up of the driver's balance: by card through the payment gateway or by mPOS card reader
 */
public class PaymentInfoStorage {

    /**
     * The dispatch server checks a payment made by the gateway with the gateway and credits it to the balance
     */
    public static void putBalanceOnline(Activity activity, String description, float amount, BankCard card) {
        PayGateAPI.pay(card, amount, description, (paid, paymentId) -> {
            if (paid == 1) {
                Core.showToast(R.string.s_payment_success);
                Network.getInstance().sendBalancePayment((int) paymentId);
            } else
                Core.showMessage(R.string.s_payment_not_paid);
        });
    }

    /**
     * Stands in for the top-up by card reader (mPOS), a device with its own library that is not
     * here: no payment starts, a message says that the reader is not connected
     */
    public static void putBalanceCardReader(String description, float amount, Enums.MPosReaderEnum reader) {
        Core.showMessage(Core.getString(R.string.s_reader_not_connected) + " " + reader);
    }
}
