/*
 * Keeps a singleton cache of the user's bank cards and follows the payment gateway's subjects for
 * list and delete results. A list result is merged into the cache without replacing the card
 * objects. While a screen listener is attached and any card is still unauthorized, a 15-second
 * timer asks for the list again. Adding a card starts gateway authorization. Depending on the
 * reply, the card is stored, its web form opens, or a dialog asks for the confirmation amount.
 * Card reads first check whether the logged-in user has changed, and if so they clear the cache
 * and fetch the list again.
 */
package ru.zenrenix.www.Storage.BankCard;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.PayGate.DeleteCardResult;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.PayGate.PayGateSettings;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.SubjectWrapper;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.view.BankCardWebAct;

public class BankCardStorage
{
    private Disposable bankCardsObserver;
    private Disposable bankCardsDeleteDisposable;

    /**
     * updateListener is the screen showing the cards and also controls polling, while
     * updateBankCardListener is an extra observer that is notified only when external listeners
     * are requested.
     */
    private UpdateListener updateListener = null;
    private UpdateListener updateBankCardListener = null;
    private String login = "";
    /**
     * -1 means no result since the last reset, 1 means the last list request succeeded, and 0
     * means it failed.
     */
    private int lastError = -1;

    private final ArrayList<BankCard> bankCardList = new ArrayList<>();

    /**
     * Emits true each time the gateway confirms a deletion.
     */
    public static PublishSubject<Boolean> deletedBankCardsSubject = PublishSubject.create();
    public static boolean needAddCard = false;

    private static final int UPDATE_TIME_IN_MSEC = 15000;

    private static volatile BankCardStorage instance;

    /**
     * Static, so only one confirmation dialog can be open at a time across all callers.
     */
    private static boolean isShowingConfirmDialog = false;

    /**
     * Each tick checks the condition again, so the timer stops itself once no card is pending or
     * the screen listener is removed.
     */
    private final EverySecTimer updateTimer = new EverySecTimer(UPDATE_TIME_IN_MSEC)
    {
        @Override
        public void onTick()
        {
            if (isNeedUpdateTimer())
            {
                requestBankCards();
                updateBankCardListAct(true);
            } else
                stop();
        }
    };

    /**
     * An authorized card is stored at once. An unauthorized one goes on to web or amount
     * confirmation. Listeners are refreshed in every case, including failure.
     */
    private PayGateAPI.IBankCardListener bankCardListener = new PayGateAPI.IBankCardListener()
    {
        @Override
        public void onResult(boolean success, BankCard card)
        {
            if (success)
            {
                if (card.authorized)
                {
                    Core.showToast(R.string.s_bank_card_success_create);
                    addOrUpdateBankCard(card);
                } else
                    authBankCard(card);
            } else
                Core.showToast(R.string.s_bank_card_error_create);

            updateBankCardListAct(true);
        }
    };

    /**
     * Three outcomes: success also notifies deletedBankCardsSubject, an internal error shows its
     * own message, and any other failure formats the warning with an empty argument.
     */
    private void afterDeleteCard(DeleteCardResult result)
    {
        if (result.getSuccess())
        {
            Core.showToast(R.string.s_bank_card_success_delete);
            deletedBankCardsSubject.onNext(true);
        } else if (result.isInternalError())
            Core.showToast(R.string.s_failed_delete_old_bank_card);
        else
        {
            String msg = String.format(Core.getString(R.string.warn_failed_delete_bank_card), "");
            Core.showToast(msg);
        }
    }

    /**
     * Copying the volatile field into a local variable means it is read once on the fast path.
     */
    public static BankCardStorage getInstance()
    {
        BankCardStorage localInstance = instance;
        if (localInstance == null)
        {
            synchronized (BankCardStorage.class)
            {
                localInstance = instance;
                if (localInstance == null) instance = localInstance = new BankCardStorage();
            }
        }
        return localInstance;
    }

    /**
     * Must run before gateway results arrive, since nothing else updates the cached list.
     */
    public void init()
    {
        bankCardsObserver = PayGateAPI.bankCardsCreateSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<SubjectWrapper>()
                {
                    @Override
                    public void accept(SubjectWrapper wrapper)
                            throws Exception
                    {
                        setBankCardList(wrapper);
                    }
                });

        bankCardsDeleteDisposable = PayGateAPI.bankCardsDeleteSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> afterDeleteCard(result));
    }

    /**
     * Returns a new list, so callers can change it without touching the cache. Cards that are
     * being deleted are left out.
     */
    public ArrayList<BankCard> getNotDeleteBankCardList()
    {
        checkAndClearBankCard();

        ArrayList<BankCard> list = new ArrayList<>();
        for (BankCard card : bankCardList)
            if (!card.isDelete)
                list.add(card);
        return list;
    }

    public ArrayList<BankCard> getAuthBankCardList()
    {
        checkAndClearBankCard();

        ArrayList<BankCard> list = new ArrayList<>();
        for (BankCard card : bankCardList)
            if (!card.isDelete && card.authorized)
                list.add(card);
        return list;
    }

    /**
     * The merge is done in two passes. For example, with A and B cached and B and C received, A is
     * removed, B is updated in place and C is appended. A successful result with a null list
     * changes neither the cache nor lastError, but the timer and listeners are still refreshed.
     */
    private void setBankCardList(SubjectWrapper wrapper)
    {
        if (wrapper.getSuccess() && wrapper.getList() != null)
        {
            lastError = 1;

            int i = 0;
            // The index moves on only when nothing is removed, because a removal shifts the next
            // card into the current slot.
            while (i < bankCardList.size())
            {
                BankCard card = bankCardList.get(i);
                if (!wrapper.getList().contains(card))
                    bankCardList.remove(card);
                else
                    i++;
            }

            for (Object obj : wrapper.getList())
                if (obj instanceof BankCard)
                    addOrUpdateBankCard((BankCard) obj);
        }
        else if (!wrapper.getSuccess())
            lastError = 0;

        startOrStopUpdateTimer();
        updateBankCardListAct(true);
    }

    /**
     * Passing null stops polling, because isNeedUpdateTimer needs a screen listener. A new
     * listener is updated at once.
     */
    public void setUpdateListener(UpdateListener listener)
    {
        updateListener = listener;
        startOrStopUpdateTimer();
        if (listener != null)
            listener.update();
    }

    public void setBankCardListener(UpdateListener listener)
    {
        updateBankCardListener = listener;
    }

    private void startOrStopUpdateTimer()
    {
        if (isNeedUpdateTimer())
        {
            if (!updateTimer.isLaunched()) updateTimer.startNow();
        } else
            updateTimer.stop();
    }

    /**
     * Matching uses BankCard equality. An existing card keeps its object and takes the new data,
     * so code that already holds it sees the update.
     */
    private void addOrUpdateBankCard(BankCard newCard)
    {
        int ind = bankCardList.indexOf(newCard);
        if (ind >= 0)
        {
            BankCard oldCard = bankCardList.get(ind);

            oldCard.copyData(newCard);
        } else bankCardList.add(newCard);
    }

    private void updateBankCardListAct(boolean isCallExternalListeners)
    {
        if (updateListener != null) updateListener.update();
        Core.updateBalance(); // the balance row's top-up button needs an authorised card

        if (isCallExternalListeners  && updateBankCardListener != null)
            updateBankCardListener.update();
    }

    public void addBankCards(BankCard bankCard)
    {
        PayGateAPI.authorization(Core.getMainActivity(), bankCard, bankCardListener);
    }

    /**
     * The card is flagged before the request, which hides it from both filtered lists right away.
     * Nothing happens for a card that is not in the cache.
     */
    public void deleteBankCards(BankCard bankCard)
    {
        if (bankCardList.contains(bankCard))
        {
            bankCard.isDelete = true;
            PayGateAPI.deleteBankCard(Core.getMainActivity(), bankCard.id);
        }
    }

    public int getLastError()
    { return lastError; }

    public void resetLastError()
    { lastError = -1; }

    /**
     * Cards with a web form open the gateway page. Others need the confirmation amount entered in
     * a dialog.
     */
    private void authBankCard(BankCard bankCard)
    {
        if (!bankCard.authorized)
            if (bankCard.isWebForm())
                BankCardWebAct.show(Core.getMainActivity(), bankCard.authUrl);
            else
                showDialogConfirmPayment(bankCard);
    }

    private void openAuthBankCardUri(BankCard card)
    {
        Core.openUri(Core.getMainActivity(), card.authUrl);

        if (!updateTimer.isLaunched()) updateTimer.start();
    }

    /**
     * A change of login drops every cached card and fetches the new user's list.
     */
    private void checkAndClearBankCard()
    {
        if (!login.equals(Preferences.getLogin()))
        {
            bankCardList.clear();
            requestBankCards();
        }
    }

    /**
     * The login is recorded before the request, so later checks do not clear the list again for
     * the same user.
     */
    public void requestBankCards()
    {
        login = Preferences.getLogin();
        PayGateAPI.getBankCards(Core.getMainActivity());
    }

    /**
     * Polling is needed only while a screen listener is attached and at least one cached card is
     * not yet authorized.
     */
    private boolean isNeedUpdateTimer()
    {
        if (updateListener != null)
            for (BankCard card : bankCardList)
                if (!card.authorized)
                    return true;

        return false;
    }

    /**
     * Without gateway settings, adding is refused. A limit of 0 or less means unlimited. With a
     * limit of 3, two active cards allow another card, but three do not.
     */
    public boolean isCanAddCard()
    {
        boolean result = false;

        if (PayGateAPI.getSettings() != null)
        {
            int cardLimit = PayGateAPI.getSettings().getCardLimit();

            if(cardLimit <= 0 || cardLimit > getNotDeleteBankCardList().size())
                result = true;
        }

        return result;
    }

    /**
     * Each active card is written as its brand, a space and its title, or the title alone when
     * there is no brand. Lines are separated by newlines, with none after the last, for example
     * "Brand ••1234\n••5678".
     */
    public String getCardStringList(Context context)
    {
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        ArrayList<BankCard> cards = getNotDeleteBankCardList();
        for (BankCard card : cards)
        {
            String brand = card.getBrand(context);
            if (!TextUtils.isEmpty(brand))
            {
                stringBuilder.append(brand);
                stringBuilder.append(" ");
            }

            stringBuilder.append(card.getTitle(context));

            if (i != cards.size() - 1)
                stringBuilder.append("\n");

            i++;
        }
        stringBuilder.trimToSize();
        return stringBuilder.toString();
    }

    private void showDialogConfirmPayment(BankCard bankCard)
    {
        if (isShowingConfirmDialog)
            return;

        // The foreground activity is preferred, so the dialog appears over whatever screen is
        // showing, with the main activity as the fallback.
        Activity curActivity = Core.getActivityOnFirstPlane() != null ? Core.getActivityOnFirstPlane() : Core.getMainActivity();

        curActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String label = curActivity.getString(R.string.addCard_ConfirmAmount);

                new DialogMsg(curActivity).showEditText(label, "", "", new DialogMsg.IDialogEditListener()
                {
                    @Override
                    public void onResult(boolean ok, String txt)
                    {
                        // The guard is released whether the user confirms or cancels. Only a
                        // confirmed amount is sent to finish authorization.
                        isShowingConfirmDialog = false;

                        if (ok)
                            PayGateAPI.authorizationFinishCode(curActivity, bankCard, txt, bankCardListener);
                    }
                });

                // Set on the UI thread once the dialog has been shown, and cleared again in its
                // result callback.
                isShowingConfirmDialog = true;
            }
        });
    }
}
