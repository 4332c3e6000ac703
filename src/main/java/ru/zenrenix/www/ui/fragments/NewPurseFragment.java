/*
 * Shows a purse registration form with phone and email fields, plus an agreement line whose
 * clickable part opens the purse agreement text. When both fields hold non-blank text, the
 * registration button asks PurseManager to create the purse and then calls MainActivity.more();
 * otherwise a toast asks for both fields. update(), called on each resume, shows PurseManager's
 * hint only when it reports that a hint is used.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.ui.AgreementTextAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Logger;

public class NewPurseFragment extends CommonFragment implements View.OnClickListener {

    Button btnRegistration;
    EditText phone;
    EditText email;

    public NewPurseFragment() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_registration:
                if (checkFields()) {
                    String cPhone = phone.getText().toString();
                    String cEmail = email.getText().toString();
                    PurseManager.getInstance().create(cPhone, cEmail);
                    ((MainActivity)getActivity()).more();
                } else {
                    Core.showToast(R.string.set_both_fields);
                }
                break;
        }
    }

    /**
     * Both fields must be non-empty after trimming; for example "  " in either field fails the
     * check.
     */
    private boolean checkFields() {
        boolean res = true;

        if (phone.getText().toString().trim().length() <= 0)
            res = false;
        if (email.getText().toString().trim().length() <= 0)
            res = false;

        return res;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_purse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnRegistration = view.findViewById(R.id.btn_registration);
        phone = view.findViewById(R.id.et_phone);
        email = view.findViewById(R.id.et_email);

        btnRegistration.setOnClickListener(this);

        final TextView tv_assent_agreement = view.findViewById(R.id.tv_assent_agreement);
        // Without LinkMovementMethod, taps on the ClickableSpan would not be delivered.
        tv_assent_agreement.setMovementMethod(LinkMovementMethod.getInstance());

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                AgreementTextAct.showPurseAgreementText(getActivity());
            }
        };

        String agreementGreeting = getString(R.string.registration_agreement);
        String agreementName = getString(R.string.contract_offer);
        // The greeting and the agreement name are joined with one space, and only the name part
        // becomes clickable.
        String text = agreementGreeting + " " + agreementName;

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        // indexOf finds the first occurrence, so the span lands inside the greeting if that text
        // itself contains the agreement name.
        int index = text.indexOf(agreementName);
        spannableStringBuilder.setSpan(clickableSpan, index, index + agreementName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_assent_agreement.setText(spannableStringBuilder);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("onResume ");
        update();
    }

    @Override
    public void update() {
        // The hint view is hidden when no hint is used, and its text is only set when it is shown.
        setViewVisibility(R.id.tv_hint, PurseManager.getInstance().isUseHint());

        if (PurseManager.getInstance().isUseHint())
            setTextInTextView(R.id.tv_hint, PurseManager.getInstance().getHint());
    }
}
