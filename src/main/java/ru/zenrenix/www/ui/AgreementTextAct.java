/*
 * Shows the card or the purse agreement text that PayGateAPI settings fetch. The static entry
 * points start the activity with a "type" extra. onResume shows a spinner and asks the settings
 * object to update the matching text, passing the handler, which receives the result under "val1".
 * A value that starts with "http" in any case is opened as a URI and the screen finishes. Other
 * non-empty text is rendered as HTML in the WebView, and an empty result closes the screen.
 */
package ru.zenrenix.www.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;

public class AgreementTextAct extends CommonAct {
    /**
     * number is the value stored in the "type" extra: 0 for agreement and 1 for purse.
     */
    private enum AgreementTypeEnum {
        agreement(0),
        purse(1);

        public int number;

        AgreementTypeEnum(int number) {
            this.number = number;
        }
    }

    private ProgressDialog indicator;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it runs on
     * the main looper and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData() != null) {
                String str = msg.getData().getString("val1");
                // The spinner is closed before any branch, so it never stays over the loaded page
                // or outlives a finish.
                closeLoadingDialog();
                if (isWebAddress(str)) {
                    Core.openUri(AgreementTextAct.this, str);
                    finish();
                } else {
                    if (!TextUtils.isEmpty(str)) {
                        WebView webView = findViewById(R.id.webView);
                        // There is no base URL, so relative links in the text have nothing to
                        // resolve against.
                        webView.loadDataWithBaseURL(null, str,
                                "text/html", "en_US", null);
                    } else {
                        finish();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_info);
    }

    private boolean isWebAddress(String str) {
        return !TextUtils.isEmpty(str) && str.regionMatches(true, 0, "http", 0, 4);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the text is requested again each time the screen returns
        // to the front. showLoadingDialog first closes any earlier dialog, so only one spinner
        // exists.
        showLoadingDialog();
        if (getIntent() != null && getIntent().getExtras() != null) {
            // A missing "type" defaults to 0 (agreement). Any value other than 0 loads the purse
            // text.
            if (getIntent().getExtras().getInt("type", 0) == AgreementTypeEnum.agreement.number)
                PayGateAPI.getSettings().updateCardAgreementText(this, handler);
            else
                PayGateAPI.getSettings().updatePurseAgreementText(this, handler);
        } else {
            finish();
        }
    }

    private void showLoadingDialog() {
        closeLoadingDialog();
        indicator = new ProgressDialog(this);
        indicator.setMessage(getResources().getString(R.string.s_load_settings));
        indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelling the spinner, for example with Back, leaves the screen instead of leaving it
        // without content.
        indicator.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        indicator.show();
    }

    private void closeLoadingDialog() {
        if (indicator != null) {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached. The error is logged, and the reference is cleared either way.
            try {
                indicator.dismiss();
            } catch (IllegalArgumentException ex) {
                Logger.error(ex);
            }
            indicator = null;
        }
    }

    public static void showCardAgreementText(Context context) {
        show(context, AgreementTypeEnum.agreement.number);
    }

    public static void showPurseAgreementText(Context context) {
        show(context, AgreementTypeEnum.purse.number);
    }

    private static void show(Context context, int type) {
        try {
            Intent intent = new Intent(context, AgreementTextAct.class);
            // If an instance already exists, it is brought to the front instead of stacking a new
            // copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("type", type);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
        }
    }
}
