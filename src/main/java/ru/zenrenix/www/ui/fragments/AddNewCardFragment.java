/*
 * Collects phone and email, plus card number, holder, date and CVV unless the payment gateway uses
 * a web form, to register a new bank card. onViewCreated binds the views, and setControl sets the
 * listeners, shows or hides the card rows and clears the errors. update shows an agreement link
 * when the gateway settings ask for one. The button runs isErrorFields, which marks every bad
 * field, and then setResult hands a BankCard to BankCardStorage. In web-form mode the fragment
 * stays open, and onResume returns to the menu once the success flag on BankCardWebAct's companion
 * is set, clearing the flag first.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.PayGate.PayGateSettings;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.misc.CardDateInputWatcher;
import ru.zenrenix.www.misc.CardNumberInputWatcher;
import ru.zenrenix.www.ui.AgreementTextAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.view.BankCardWebAct;

public class AddNewCardFragment extends CommonFragment implements View.OnClickListener, View.OnKeyListener {

    EditText phone, email, card, owner, date, cvv;
    Button btnAddNewCard;
    TextView tvAssentAgreement;
    /**
     * Gateway settings are read once in onViewCreated; isWebForm decides which fields are shown,
     * validated and stored.
     */
    PayGateSettings settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_new_bank_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        phone = view.findViewById(R.id.et_phone);
        email = view.findViewById(R.id.et_email);
        card = view.findViewById(R.id.et_card);
        owner = view.findViewById(R.id.et_owner);
        date = view.findViewById(R.id.et_date);
        cvv = view.findViewById(R.id.et_cvv);
        btnAddNewCard = view.findViewById(R.id.btn_add_new_card);
        tvAssentAgreement = view.findViewById(R.id.tv_assent_agreement);
        view.findViewById(ru.taxi.id2788.R.id.imageViewBack).setOnClickListener(this);
        settings = PayGateAPI.getSettings();
        // The watchers are attached here and not in setControl, because setControl also runs on
        // every resume and would add them again.
        card.addTextChangedListener(new CardNumberInputWatcher());
        date.addTextChangedListener(new CardDateInputWatcher());
        setControl();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before navigating so that a later resume does not leave the screen
        // again. Otherwise the controls are reset, which re-enables a button disabled on submit.
        if (BankCardWebAct.Companion.getSuccessAddedCard()) {
            BankCardWebAct.Companion.setSuccessAddedCard(false);
            navigateToMenu();
        }else {
            setControl();
            update();
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ru.taxi.id2788.R.id.imageViewBack) {
            navigateToMenu();
        } else if (view.getId() == R.id.btn_add_new_card) {
            if (!isErrorFields()) {
                // The button is disabled before saving so that a second tap cannot add the card
                // twice; setControl re-enables it on the next resume.
                setViewEnabled(R.id.btn_add_new_card, false);
                setResult();
            }
        }
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Error labels are siblings of the edited field, so look them up in the fragment's root view
        View root = getView();
        if (root == null)
            return false;
        // Typing into a field hides only that field's error label; returning false lets the key
        // reach the field as usual.
        switch (view.getId()) {

            case R.id.et_phone: {
                if (root.findViewById(R.id.phone_error) != null) {
                    root.findViewById(R.id.phone_error).setVisibility(View.INVISIBLE);
                }
                break;
            }

            case R.id.et_email: {
                if (root.findViewById(R.id.email_error) != null) {
                    root.findViewById(R.id.email_error).setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.et_owner: {
                if (root.findViewById(R.id.owner_error) != null) {
                    root.findViewById(R.id.owner_error).setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.et_card: {
                if (root.findViewById(R.id.card_error) != null) {
                    root.findViewById(R.id.card_error).setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.et_date: {
                if (root.findViewById(R.id.date_error) != null) {
                    root.findViewById(R.id.date_error).setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.et_cvv: {
                if (root.findViewById(R.id.cvv_error) != null) {
                    root.findViewById(R.id.cvv_error).setVisibility(View.INVISIBLE);
                }
                break;
            }
        }
        return false;
    }

    @Override
    public void update() {
        if (settings.isUseAgreement()) {
            setViewVisibility(tvAssentAgreement, true);
            // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
            tvAssentAgreement.setMovementMethod(LinkMovementMethod.getInstance());

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    AgreementTextAct.showCardAgreementText(getActivity());
                }
            };

            String firstLine = getString(R.string.s_assent_to_offer);
            String agreementName = settings.getAgreementName();
            String assentAgreement = firstLine + " " + agreementName;

            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(assentAgreement);
            int index = assentAgreement.indexOf(agreementName);
            spannableBuilder.setSpan(clickableSpan, index, index + agreementName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvAssentAgreement.setText(spannableBuilder);
        } else {
            setViewVisibility(tvAssentAgreement, false);
        }
    }

    private boolean isCorrectPhoneNumber(String phoneNumber) {
        // A plus is allowed only as the first character, and at least 11 characters are needed.
        // "+79123456789" passes, "8912+3456789" fails on the plus, and "8912345678" fails on
        // length.
        return (!phoneNumber.contains("+") || phoneNumber.indexOf("+") == 0) && (phoneNumber.length() >= 11);
    }

    private void setInvisibleErrorMessages() {
        // Does nothing once the fragment has no view.
        if (getView() == null)
            return;
        getView().findViewById(R.id.phone_error).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.email_error).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.card_error).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.owner_error).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.date_error).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.cvv_error).setVisibility(View.INVISIBLE);
    }

    private boolean isErrorFields() {
        boolean isError = false;
        // All labels are hidden first so that only the current failures stay visible. Every field
        // is checked even after one fails, so all bad fields are marked at once.
        setInvisibleErrorMessages();

        if (phone.getText().toString().trim().isEmpty() || !isCorrectPhoneNumber(phone.getText().toString().trim())) {
            setViewVisibility(R.id.phone_error, true);
            isError = true;
        }

        // Email only needs to be non-empty and contain an @ after trimming.
        if (email.getText().toString().trim().isEmpty() || !email.getText().toString().trim().contains("@")) {
            setViewVisibility(R.id.email_error, true);
            isError = true;
        }

        // In web-form mode the card rows are hidden by setControl and are not checked.
        if (!settings.isWebForm()) {
            isError |= isError(card, R.id.card_error, 19);
            isError |= isError(owner, R.id.owner_error, 1);
            isError |= isError(date, R.id.date_error, 5);
            isError |= isError(cvv, R.id.cvv_error, 3);
        }

        return isError;
    }

    private boolean isError(EditText et, int idError, int minLength) {
        // Length is measured after trimming. For example, a CVV of "12" has 2 characters, below
        // the minimum of 3, so its label is shown.
        if (et.getText().toString().trim().isEmpty() || et.getText().toString().trim().length() < minLength) {
            setViewVisibility(idError, true);
            return true;
        }
        return false;
    }

    private void setControl() {
        //Слушаем изменения в едиттекстах
        phone.setOnKeyListener(this);
        email.setOnKeyListener(this);
        card.setOnKeyListener(this);
        owner.setOnKeyListener(this);
        date.setOnKeyListener(this);
        cvv.setOnKeyListener(this);

        btnAddNewCard.setOnClickListener(this);

        setViewVisibility(R.id.tr_card, !settings.isWebForm());
        setViewVisibility(R.id.tr_owner, !settings.isWebForm());
        setViewVisibility(R.id.tr_date, !settings.isWebForm());
        setViewVisibility(R.id.tr_cvv, !settings.isWebForm());

        setViewEnabled(R.id.btn_add_new_card, true);

        setInvisibleErrorMessages();
    }

    private void setResult() {
        BankCard newBankCard;
        if (settings.isWebForm()) {
            // The web-form BankCard carries only phone and email, passed as the fields' current
            // text.
            newBankCard = new BankCard(phone.getText(), email.getText());
        } else {
            newBankCard = new BankCard(phone.getText(), email.getText(), card.getText(), owner.getText(),
                    date.getText(), cvv.getText());

        }
        BankCardStorage.getInstance().addBankCards(newBankCard);
        // Only the full form returns to the menu at once; in web-form mode the return happens in
        // onResume when the success flag is set.
        if (!settings.isWebForm()) {
            navigateToMenu();
        }
    }

    private void navigateToMenu() {
        // Nothing happens when the fragment is detached or hosted by an activity other than
        // MainActivity.
        if (getActivity() != null) {
            if(getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).more();
            }
        }
    }
}
