/*
 * Turns plain text into spanned text for a TextView: regex passes find phone numbers, web
 * addresses and embedded coordinate markers, and each match gets a ClickableSpan whose callback
 * dials, opens a browser or starts navigation. Coordinate markers also get an icon drawn over
 * them, and renderText draws only the icon without making it clickable. Each pass returns the same
 * SpannableString, so passes chain and add spans over independent matches of the original text
 * before the result is set on the view.
 */
package ru.zenrenix.www.ui.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import java.util.regex.Pattern
import ru.zenrenix.www.Core
import ru.zenrenix.www.NavigatorManager
import ru.zenrenix.www.R
import ru.zenrenix.www.misc.RoutePoint

private const val HTTP_PREFIX = "http"

// Matches embedded coordinates of the form ###{"coords":[lat, lon]}###
private val COORDS = Pattern.compile("###\\{\"coords\":\\[(-?\\d+)(\\.\\d+)\\,(\\s?)(-?\\d+)(\\.\\d+)\\]\\}###")


fun TextView.renderLinks(text: String) {
    SpannableString(text)
        .renderLink(Patterns.PHONE) { phone ->
            Core.getMainActivity().call(phone)
        }
        .renderLink(Patterns.WEB_URL) {
            val link = if (!it.contains(HTTP_PREFIX, ignoreCase = true)) {
                "$HTTP_PREFIX://${it.trim()}"
            } else {
                it
            }

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(link)
            context.startActivity(intent)
        }
        .renderLink(Patterns.WEB_URL) {
            val link = if (!it.contains(HTTP_PREFIX, ignoreCase = true)) {
                "$HTTP_PREFIX://${it.trim()}"
            } else {
                it
            }

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(link)
            context.startActivity(intent)
        }
        .also { this.text = it }
    // Without LinkMovementMethod the view would not route taps to the ClickableSpans.
    movementMethod = LinkMovementMethod.getInstance()
}

fun TextView.renderComplexLinks(context: Context, text: CharSequence) {
    SpannableString(text)
        .renderLink(context, COORDS) { point ->
            NavigatorManager.startNavigator(
                Core.getMainActivity(),
                RoutePoint(point),
                false
            )
        }
        .renderLink(Patterns.PHONE) { phone ->
            Core.getMainActivity().call(phone)
        }
        .renderLink(Patterns.WEB_URL) {
            val link = if (!it.contains(HTTP_PREFIX, ignoreCase = true)) {
                "$HTTP_PREFIX://${it.trim()}"
            } else {
                it
            }

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(link)
            // This context is the parameter, which shadows the TextView's own context property
            // used in renderLinks.
            context.startActivity(intent)
        }
        .also { this.text = it }
    movementMethod = LinkMovementMethod.getInstance()
}

fun TextView.renderText(context: Context, text: CharSequence) {
    val spannableText = SpannableString(text)

    val coordsMatcher = COORDS.matcher(spannableText)
    while (coordsMatcher.find()) {
        // The span covers the whole marker, so the icon is drawn in place of the marker text.
        spannableText.setSpan(
            object : ImageSpan(context, R.drawable.arrow_f) {},
            coordsMatcher.start(),
            coordsMatcher.end(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    this.text = spannableText
}

private fun SpannableString.renderLink(pattern: Pattern, onClickListener: (String) -> Unit) =
    apply {
        val matcher = pattern.matcher(this)
        while (matcher.find()) {
            setSpan(object : ClickableSpan() {
                lateinit var text: String

                override fun onClick(widget: View) {
                    onClickListener(text)
                }
            }.apply {
                // The match is copied into the span when it is created because the matcher moves
                // on to the next match before any click happens.
                text = matcher.group()
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

private fun SpannableString.renderLink(
    context: Context,
    pattern: Pattern,
    onClickListener: (String) -> Unit
) =
    apply {
        val matcher = pattern.matcher(this)
        while (matcher.find()) {
            // An icon span and a click span share the same range, so the icon drawn over the
            // marker is what the user taps.
            setSpan(object : ImageSpan(context, R.drawable.arrow_f) {},
                matcher.start(),
                matcher.end(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(object : ClickableSpan() {
                lateinit var text: String

                override fun onClick(widget: View) {
                    onClickListener(text)
                }
            }.apply {
                text = matcher.group()
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
