/*
 * Shows a bank card page in a WebView: show() starts this activity with the URL under the extra
 * "bankCardUrl", and onCreate loads it with JavaScript on and BankCardWebViewClient as the client.
 * Before loading, a one-row layout holding the wait message is added inside the WebView. The
 * companion flag successAddedCard is shared by all instances and reset to false on each onCreate,
 * so a reader sees false until other code sets it.
 */
package ru.zenrenix.www.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import ru.zenrenix.www.Core
import ru.zenrenix.www.PayGate.PayGateAPI
import ru.zenrenix.www.PayGate.PayGateSettings
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.utils.Logger

class BankCardWebAct : AppCompatActivity(), View.OnClickListener {

    var settings: PayGateSettings? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Preferences.getTheme())
        delegate.localNightMode = Preferences.getThemeMode()

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.hide()

        setContentView(R.layout.activity_bank_card_web_view)

        settings = PayGateAPI.getSettings()
        successAddedCard = false

        // With no extras the URL is empty, which sends control to the else branch: an error toast
        // and finish() instead of loading a page.
        val bankCardUrl = if (intent?.extras == null) "" else intent.extras!!.getString("bankCardUrl")
        val url: String = bankCardUrl!!
        if (url.isNotEmpty()) {
            Logger.info("onPageStarted isNotEmpty")
            findViewById<WebView>(R.id.bankCardView).addView(View.inflate(this, R.layout.simple_list_1row, null))
            findViewById<WebView>(R.id.bankCardView).findViewById<TextView>(R.id.text).text = getString(R.string.waitMessage)

            findViewById<AppCompatImageView>(R.id.imageViewBack).setOnClickListener(this)

            findViewById<WebView>(R.id.bankCardView).webViewClient = BankCardWebViewClient(this)
            findViewById<WebView>(R.id.bankCardView).settings?.javaScriptEnabled = true
            findViewById<WebView>(R.id.bankCardView).loadUrl(url)
        } else {
            Core.showToast(R.string.s_pay_system_error)
            finish()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imageViewBack -> {
                finish()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    companion object {
        var successAddedCard = false
        @JvmStatic
        fun show(context: Context, bankUrl: String): Boolean {
            var result = false
            try {
                val intent = Intent(context, BankCardWebAct::class.java)
                intent.putExtra("bankCardUrl", bankUrl)
                context.startActivity(intent)
                result = true

            } catch (e: ActivityNotFoundException) {
            }
            return result
        }
    }

}
