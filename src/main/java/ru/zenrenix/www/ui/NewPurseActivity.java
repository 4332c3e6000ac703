/*
 * A purse registration form: phone, email, an optional hint and an agreement text whose last words
 * open the contract offer. The registration button checks that both fields hold more than spaces,
 * then passes them to PurseManager.create and closes the screen. An empty field leaves the screen
 * open with a toast.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Purse.PurseManager;

/**
 * Purse registration from the profile screen: the same form as NewPurseFragment on the main screen
 * (that fragment lives only in MainActivity); after registration the screen closes.
 */
public class NewPurseActivity extends CommonAct {

    public static void show(Context context) {
        context.startActivity(new Intent(context, NewPurseActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_new_purse);
        // Whether to show the hint and its text both come from PurseManager.
        setViewVisibility(R.id.tv_hint, PurseManager.getInstance().isUseHint());
        setTextInTextView(R.id.tv_hint, PurseManager.getInstance().getHint());

        String name = getString(R.string.contract_offer);
        // The link covers only the offer name at the end. For example, with an agreement text of
        // 20 characters and a name of 8, the text has 29 characters and the span runs from 21 to
        // 29, leaving the space unlinked.
        SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.registration_agreement) + " " + name);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AgreementTextAct.showPurseAgreementText(NewPurseActivity.this);
            }
        }, text.length() - name.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView agreement = findViewById(R.id.tv_assent_agreement);
        // Without LinkMovementMethod the ClickableSpan gets no taps.
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
        agreement.setText(text);

        findViewById(R.id.btn_registration).setOnClickListener(v -> {
            String phone = ((EditText) findViewById(R.id.et_phone)).getText().toString();
            String email = ((EditText) findViewById(R.id.et_email)).getText().toString();
            // The trim is only for this check; the values are passed on as typed, spaces included.
            if (phone.trim().isEmpty() || email.trim().isEmpty()) {
                Core.showToast(R.string.set_both_fields);
                return;
            }
            PurseManager.getInstance().create(phone, email);
            // The screen closes right after create() is called, without waiting for any reply.
            finish();
        });
    }
}
