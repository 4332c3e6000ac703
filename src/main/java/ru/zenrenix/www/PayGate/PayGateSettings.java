/*
 * Holds the payment gateway settings parsed once from a JSON object in the constructor; all fields
 * are final. Missing keys fall back to the opt defaults: empty string, 0 or false. The success and
 * fail addresses append fixed paths to url, and the agreement fetches run off the calling thread
 * and report to a Handler.
 */
package ru.zenrenix.www.PayGate;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

import io.reactivex.schedulers.Schedulers;

/**
 * Payment gateway settings sent by the dispatch server ("paygate_settings")
 */
public class PayGateSettings {
    private final String url;
    private final int cardLimit;
    private final boolean useAgreement;
    private final String agreementName;
    private final boolean webForm;
    private final String marketCrewId;

    /** url, card_limit (0: no limit), use_agreement, agreement_name, web_form, market_crew_id */
    PayGateSettings(JSONObject j) {
        url = j.optString("url");
        // A missing key gives 0, which reads as no limit.
        cardLimit = j.optInt("card_limit");
        useAgreement = j.optBoolean("use_agreement");
        agreementName = j.optString("agreement_name");
        webForm = j.optBoolean("web_form");
        marketCrewId = j.optString("market_crew_id");
    }

    String getUrl() {
        return url;
    }

    public int getCardLimit() {
        return cardLimit;
    }

    public boolean isUseAgreement() {
        return useAgreement;
    }

    public String getAgreementName() {
        return agreementName;
    }

    public boolean isWebForm() {
        return webForm;
    }

    String getMarketCrewId() {
        return marketCrewId;
    }

    /** Gateway page it goes to after a card is bound successfully */
    public String getSuccessUrl() {
        // With url "X" this returns "X/form/done"; an empty url gives just "/form/done".
        return url + "/form/done";
    }

    public String getFailUrl() {
        return url + "/form/fail";
    }

    public void updateCardAgreementText(Context context, Handler handler) {
        updateAgreementText("card", handler);
    }

    public void updatePurseAgreementText(Context context, Handler handler) {
        updateAgreementText("purse", handler);
    }

    /**
     * Agreement text (HTML) or its address; to handler: Bundle "val1", empty on error
     */
    private void updateAgreementText(String type, Handler handler) {
        // Returns at once; the request runs on the io scheduler, and the result reaches the
        // handler's looper thread.
        Schedulers.io().scheduleDirect(() -> {
            String text;
            try {
                text = PayGateAPI.request("GET", "/agreement/" + type, null).optString("text");
            } catch (Exception e) {
                // Any failure still sends a message, so the handler always gets one reply.
                text = "";
            }
            Bundle data = new Bundle();
            data.putString("val1", text);
            Message msg = handler.obtainMessage();
            msg.setData(data);
            handler.sendMessage(msg);
        });
    }
}
