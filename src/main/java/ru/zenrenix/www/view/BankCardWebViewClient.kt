package ru.zenrenix.www.view

import android.webkit.WebView
import android.webkit.WebViewClient
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.BankCard.BankCardStorage

/**
 * Card binding page in the gateway: removes the waiting line; on the success page marks
 * the added card and updates the list, on the error page reports it; then closes the screen
 */
class BankCardWebViewClient(private val act: BankCardWebAct) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        view.removeAllViews()
        val settings = act.settings ?: return
        if (url.startsWith(settings.successUrl)) {
            BankCardWebAct.successAddedCard = true
            BankCardStorage.getInstance().requestBankCards()
            act.finish()
        } else if (url.startsWith(settings.failUrl)) {
            Core.showToast(R.string.s_bank_card_error_create)
            act.finish()
        }
    }
}
