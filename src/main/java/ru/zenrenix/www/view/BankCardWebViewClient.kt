package ru.zenrenix.www.view

import android.webkit.WebView
import android.webkit.WebViewClient
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.BankCard.BankCardStorage

/**
 * Страница привязки карты в шлюзе: убирает строку ожидания; на странице успеха отмечает
 * добавленную карту и обновляет список, на странице ошибки сообщает о ней; затем закрывает экран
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
