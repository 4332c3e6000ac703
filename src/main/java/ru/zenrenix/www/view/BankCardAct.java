/*
 * Shows the user's cards as text and lets the user delete one. Adding a card is not done here: the
 * screen sets BankCardStorage.needAddCard and closes. While resumed, the screen is the storage's
 * update listener and is subscribed to deleted-card events. onPause releases both, so onResume and
 * onPause must stay paired.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.ui.CommonAct;
import ru.zenrenix.www.utils.DialogMsg;

/**
 * My bank cards: list, deletion, adding (the menu opens the adding form per
 * BankCardStorage.needAddCard, if the card limit is not reached)
 */
public class BankCardAct extends CommonAct implements UpdateListener {
    private final BankCardStorage storage = BankCardStorage.getInstance();
    private Disposable deletedObserver;

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, BankCardAct.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank_cards);
        setTextInTextView(R.id.textTop, getString(R.string.s_my_bank_cards).replace(":", ""));
        findViewById(R.id.imageViewBack).setOnClickListener(v -> finish());
        findViewById(R.id.btn_add_card).setOnClickListener(v -> {
            // At the card limit only a toast is shown, and the screen stays open.
            if (!storage.isCanAddCard()) {
                Core.showToast(R.string.s_card_limit);
                return;
            }
            BankCardStorage.needAddCard = true;
            finish();
        });
        findViewById(R.id.btn_delete_card).setOnClickListener(v -> showDeleteDialog());
    }

    @Override
    protected void onResume() {
        super.onResume();
        storage.setBankCardListener(this);
        // A deletion event only starts a new card request, handled on the main thread. The shown
        // list changes when update() runs again.
        deletedObserver = BankCardStorage.deletedBankCardsSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleted -> storage.requestBankCards());
        storage.requestBankCards();
        // update() runs at once with whatever the storage already holds.
        update();
    }

    @Override
    protected void onPause() {
        super.onPause();
        storage.setBankCardListener(null);
        deletedObserver.dispose();
    }

    @Override
    public void update() {
        String cards = storage.getCardStringList(this);
        // With no cards, a last error of 0 selects the pay-system error text, and any other value
        // selects the no-cards text.
        if (cards.isEmpty())
            cards = getString(storage.getLastError() == 0 ? R.string.s_pay_system_error : R.string.s_no_bank_cards);
        setTextInTextView(R.id.tv_cards, cards);
        // The delete button is hidden when no card is left that is not already deleted.
        setViewVisibility(R.id.btn_delete_card, !storage.getNotDeleteBankCardList().isEmpty());
    }

    private void showDeleteDialog() {
        ArrayList<BankCard> cards = storage.getNotDeleteBankCardList();
        // The titles follow the order of cards, so the index chosen in the dialog picks the same
        // card from this captured list.
        String[] titles = new String[cards.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = cards.get(i).getBrand(this) + " " + cards.get(i).getTitle(this);
        new DialogMsg(this).showSpinner(R.string.s_delete_bank_card, titles, -1, (ok, index) -> {
            if (ok) {
                storage.deleteBankCards(cards.get(index));
                update();
            }
            return true;
        });
    }
}
