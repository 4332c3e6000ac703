/*
 * Lists new incoming driver messages through the CommonListAct hooks and reads DrvMessages again
 * for every item and count lookup. While resumed, the screen registers itself as the
 * incoming-update listener. On pause it unregisters and closes itself. A new launch reorders the
 * existing instance to the front, and onNewIntent refreshes it. Each refresh closes the screen
 * once no messages remain, and tapping a row also closes it.
 */
package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages
import ru.zenrenix.www.ui.extensions.renderText

class IncomingMessageAct : CommonListAct() {

    companion object {
        @JvmStatic
        fun show(context: Context): Boolean {
            var result = false
            try {
                val intent = Intent(context, IncomingMessageAct::class.java)
                // Reordering to front reuses a running instance, so the new intent arrives through
                // onNewIntent instead of a second screen being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                context.startActivity(intent)
                result = true
            } catch (e: ActivityNotFoundException) {

            }

            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTranscriptMode()
    }

    override fun getCaptionResource(): Int = R.string.s_new_message

    override fun getContentView(): Int = R.layout.simple_list

    override fun getListItem(position: Int): DrvMessages.NewMessage? {
        var result: DrvMessages.NewMessage? = null
        val allMessages = DrvMessages.getNewMessages()

        // A null list or a position past the end gives null, and configureView then shows the
        // spec_def text for that row.
        if (allMessages != null && position < allMessages.size) {
            result = allMessages[position]
        }

        return result
    }

    override fun getListCount(): Int {
        var result = 0
        val allMessages = DrvMessages.getNewMessages()

        if (allMessages != null) {
            result = allMessages.size
        }

        return result
    }

    override fun configureView(position: Int, row: View) {
        val message = getListItem(position)
        if (message != null) {
            // Message text is capped at 8 lines, and the info view is hidden for every real
            // message row.
            row.findViewById<TextView>(R.id.tv_text).maxLines = 8
            row.findViewById<TextView>(R.id.tv_text).renderText(this, message.text)
            setViewVisibility(row.findViewById(R.id.tv_info), false)
        } else {
            row.findViewById<TextView>(R.id.tv_text).setText(R.string.spec_def)
        }
    }

    override fun onClickItem(position: Int, v: View) {
        val message = getListItem(position)
        // A row without a message or sender (the placeholder) only closes the screen. Only
        // non-system senders open a personal conversation.
        if (message?.sender?.isSystem == false) {
            DrvMessages.showPersonalMessages(this, message.sender)
        }

        finish()
    }

    override fun onResume() {
        super.onResume()
        DrvMessages.setUpdateIncomingListener(this)
    }

    override fun onPause() {
        super.onPause()
        DrvMessages.setUpdateIncomingListener(null)
        // The screen never stays in the background: leaving the foreground unregisters the
        // listener and then finishes the activity.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        update()
    }

    override fun update() {
        super.update()
        // After each refresh, an empty message list closes the screen.
        if (getListCount() <= 0) {
            finish()
        }
    }

}
