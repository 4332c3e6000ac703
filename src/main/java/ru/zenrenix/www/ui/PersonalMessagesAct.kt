/*
 * Shows one chat's messages in a list and lets the user mark messages for deletion, send typed
 * text, templates or map coordinates, and toggle muting. The chat is resolved from the "opponent"
 * extra on create and again on every new intent, and every list and control callback reads that
 * shared chat field. While resumed, the activity is registered with DrvMessages as the
 * personal-update listener, and each update() hands the chat to DrvMessages to clear unread
 * messages. Navigator results carrying MAP_CODE are sent at once as a coordinate message. Other OK
 * results with a "template" extra fill the input field and remember the template, so the template
 * icon stays lit while the field still matches it.
 */
package ru.zenrenix.www.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import io.reactivex.disposables.Disposable

import java.util.Locale

import ru.zenrenix.www.Core
import ru.zenrenix.www.NavigatorManager
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.DriverMessage.Chat
import ru.zenrenix.www.Storage.DriverMessage.ChatMessage
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages
import ru.zenrenix.www.Storage.DriverMessage.Opponent
import ru.zenrenix.www.Storage.DriverMessage.PersonalMessage
import ru.zenrenix.www.consts.IBroadcast
import ru.zenrenix.www.misc.RoutePoint
import ru.zenrenix.www.ui.extensions.renderComplexLinks
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.utils.Logger

/**
 * Экран чата с диспетчеров
 *
 */
class PersonalMessagesAct : CommonListAct(), IBroadcast, View.OnClickListener {
    /**
     * Ссылка что бы получать сообщения
     */
    private var chat: Chat? = null

    /**
     * Сколько выбрано что бы удалить
     */
    private var mCountDel = 0

    /**
     * Код запроса к навигатору
     */
    private var MAP_CODE = 55

    companion object {
        /**
         * Открыть чат по заказу
         *
         * @param context  Контекст приложения
         * @param opponent Диспетчер или Контрагент
         * @return `true`, если экран чата открыт
         */
        @JvmStatic
        fun show(context: Context, opponent: Opponent): Boolean {
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running instance forward, and that
            // instance gets the new opponent through onNewIntent. The method returns false only
            // when no activity resolves; any other exception propagates to the caller.
            return try {
                val intent = Intent(context, PersonalMessagesAct::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra("opponent", opponent)
                context.startActivity(intent)
                true
            } catch (ignored: ActivityNotFoundException) {
                false
            }
        }
    }

    /**
     * Exceptions from super.onCreate or init are logged rather than rethrown, so the screen can
     * stay open with chat still null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            init(intent)
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Текст шаблона
     */
    private var template = ""

    /**
     * Disposed in onPause while it is still active.
     */
    private var chatSubscribe: Disposable? = null
    /**
     * Assumes chat is set and that position is in 0 until getListCount().
     */
    override fun getListItem(position: Int): ChatMessage {
        return chat!![position]!!
    }

    /**
     * Returns 0 until init has resolved a chat, so the list stays empty before that.
     */
    override fun getListCount(): Int {
        return if (chat != null) chat!!.size() else 0
    }

    /**
     * The deletion counter is reset because the new intent can name a different chat. init then
     * swaps chat, and update() redraws the list for it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        mCountDel = 0
        init(intent)
        update()
    }

    /**
     * Unregisters the listener so DrvMessages does not call into a paused screen; onResume
     * registers it again.
     */
    override fun onPause() {
        super.onPause()
        DrvMessages.setUpdatePersonalListener(null)

        if(chatSubscribe?.isDisposed == false){
            chatSubscribe?.dispose()
        }
    }

    override fun onResume() {
        super.onResume()
        DrvMessages.setUpdatePersonalListener(this)
    }

    /**
     * Runs on every refresh, including the one from onNewIntent, so the chat goes to
     * DrvMessages.removeUnreadedMessages each time the list is redrawn. chat may still be null
     * here if no opponent extra was ever received.
     */
    public override fun update() {
        super.update()

        DrvMessages.removeUnreadedMessages(chat)
    }

    /**
     * A MessageSetting is built for each bound row and supplies the alignment, bubble drawable,
     * text colour and status icon, all chosen from the message's incoming, del and delivered
     * flags.
     */
    override fun configureView(position: Int, row: View) {
        val message = getListItem(position)
        val messageSetting = MessageSetting(this, message)

        (row as LinearLayout).gravity = messageSetting.gravity
        // Resource 0 clears any background on the outer row, so only the inner bubble container
        // shows a drawable.
        row.setBackgroundResource(0)

        val containerPm = row.findViewById<LinearLayout>(R.id.rowPersonalMessage)
        containerPm.setBackgroundResource(messageSetting.rowDrawable)
        containerPm.gravity = messageSetting.gravity

        val messageText = row.findViewById<TextView>(R.id.personalMessageText)

        // A row that has not been laid out yet has width 0, which makes appendTextInTextView set
        // the text without wrapping.
        appendTextInTextView(message.text, messageText, row.getWidth())
        messageText.setTextColor(messageSetting.textColor)
        // Links are rendered over the text after the line breaks have been inserted.
        messageText.renderComplexLinks(this, messageText.text)

        val messageTime = row.findViewById<TextView>(R.id.personalMessageTime)

        messageTime.text = message.timeStr
        messageTime.setTextColor(messageSetting.textColor)

        val imageViewStatus = row.findViewById<ImageView>(R.id.imageViewStatus)
        imageViewStatus.setImageResource(messageSetting.statusDrawable)

        val opponentTextView = row.findViewById<TextView>(R.id.opponentName)
        // The sender name is shown only in dispatcher or broadcast-to-all chats, and only when the
        // message carries a non-empty name.
        if (chat!!.isDisp || chat!!.isAll) {
            if (!TextUtils.isEmpty(message.name)) {
                opponentTextView.visibility = View.VISIBLE
                opponentTextView.text = message.name
                opponentTextView.setTextColor(messageSetting.textColor)
            } else {
                opponentTextView.visibility = View.GONE
            }
        } else {
            opponentTextView.visibility = View.GONE
        }
    }

    /**
     * Toggles the message's del flag and keeps mCountDel equal to the number of marked messages,
     * never letting it go below 0. For example, tapping an unmarked message raises the count from
     * 0 to 1, and tapping it again lowers it back to 0. The bubble is then redrawn with the
     * selected or plain drawable.
     */
    override fun onClickItem(position: Int, v: View) {
        if (!chat!!.isEmpty) {
            val mess = chat!![position]
            if (mess != null) {
                if (!mess.del)
                    mCountDel++
                else if (mCountDel > 0)
                    mCountDel--
                mess.del = !mess.del
                val wrap = v.findViewById<LinearLayout>(R.id.rowPersonalMessage)
                wrap.setBackgroundResource(MessageSetting(this,mess).rowDrawable)
            }
        }
    }

    /**
     * Вывести текст по ширинне экрана
     * @param TextMessage Выводимый текст
     * @param messageText Поле куда сообщение вывести
     * @param width Ширина строки списка
     */
    private fun appendTextInTextView(TextMessage: String, messageText: TextView, width: Int) {
        // 20 pixels are kept as a margin. For example, a 300 px row gives w = 280. Any row width
        // of 20 or less falls back to the unwrapped text.
        val w = width - 20

        if (w > 0) {
            val textPaint = Paint()
            textPaint.textSize = messageText.textSize
            textPaint.typeface = messageText.typeface
            val mTextBounds = Rect()
            var txtt: String? = null

            // The text is split on single spaces and measured with a Paint that copies the view's
            // text size and typeface. The view is cleared first because lines are added with
            // append.
            val tk = TextMessage.split(" ".toRegex()).toTypedArray()
            messageText.text = ""

            // Example with w = 280: if "hello world" measures 200 and "hello world foo" measures
            // 290, then "hello world\n" is appended and "foo" starts the next buffered line.
            for (word in tk) {
                val token = (if (txtt == null) "" else "$txtt ") + word
                textPaint.getTextBounds(token, 0, token.length, mTextBounds)
                // A word that would push the line to w or wider closes the buffered line and
                // starts a new one. The first word is always taken, even if it alone is wider than
                // w. Each line ends with a line break.
                if (mTextBounds.width() >= w && txtt != null) {
                    messageText.append("$txtt\n")
                    txtt = word
                } else {
                    txtt = token
                }
            }
            // The last buffered line is appended without a trailing line break.
            messageText.append(txtt ?: "")
        } else {
            messageText.text = TextMessage
        }
    }

    /**
     * Инициализация
     * @param intent Интент
     */
    private fun init(intent: Intent?) {
        // Without an "opponent" extra nothing changes, so chat keeps its previous value, which is
        // null on first create. A key that is present but holds null closes the screen instead.
        if (intent != null && intent.extras != null && intent.extras!!.containsKey("opponent")) {
            val o = intent.extras!!.getSerializable("opponent") as Opponent?
            if (o == null) {
                finish() //Если неправильно задан сообщение чата то закрываем чат
                return
            }

            // chat must be set before the caption and controls are configured, because both read
            // its flags.
            chat = DrvMessages.getChatOrCreate(this, o)

            setCaption(chat!!.getTitleRow(this))
            templateImage(false) //скрываем признак шаблона
            initControl()
        }
    }

    /**
     * Нажатие на элемент управления
     * @param v Элемент управления
     */
    override fun onClick(v: View) {
        // Mute flips the flag stored on the chat object and then redraws the icon. The navigator
        // is started with MAP_CODE, and its result is handled in onActivityResult.
        when (v.id) {
            R.id.iv_delete -> delete()
            R.id.mute -> {
                chat!!.mute = !chat!!.mute
                muteImage()
            }
            R.id.sendBtn -> send()
            R.id.templates -> TemplatesListAct.show(this)
            R.id.navigationPoint -> NavigatorManager.startTMNavigator(this, MAP_CODE)
        }
    }

    /**
     * Отрисовать элементы упровления
     */
    private fun initControl() {
        // Выссылаем сообщение
        findViewById<View>(R.id.sendBtn).setOnClickListener(this)
        // Удаляем сообщение
        findViewById<View>(R.id.iv_delete).setOnClickListener(this)
        // Показать шяблоны сообщений
        findViewById<View>(R.id.templates).setOnClickListener(this)
        // Навигация
        findViewById<View>(R.id.navigationPoint).setOnClickListener(this)
        // mute
        findViewById<View>(R.id.mute).setOnClickListener(this)

        // The mute button is hidden for dispatcher, system and history chats.
        val visMute = !chat!!.isDisp && !chat!!.isSystem && !chat!!.isHistory
        setViewVisibility(R.id.mute, visMute)

        // Always-scroll transcript mode together with stacking from the bottom keeps the newest
        // messages at the bottom and scrolls to them when the data changes.
        val alv = findViewById<ListView>(R.id.linearLayout)
        alv.transcriptMode = ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL
        alv.isStackFromBottom = true
        // Слушаем скроллинг для закачки новых данных при пролистывании
        alv.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (visibleItemCount > 0) {
                    // Loading triggers only while the first row is visible and not every row fits
                    // on screen, that is, when a scrollable list has reached its top.
                    if (firstVisibleItem == 0 &&
                        totalItemCount > visibleItemCount) {
                        // Если доскрол до верху
                        // проверяем если еще есть еще какие то сообщения для закачки и если да то
                        // то закачиваем
                        if (hasNextMessage()) {
                            DrvMessages.loadNextHistoryMessage(chat!!.opponent.orderId)
                        }
                    }
                }
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
        })

        // The send panel and the templates button depend on whether the chat allows sending for
        // the current taximeter order id. Delete is hidden for history chats, and navigation is
        // hidden for both history and system chats.
        val curOrderId = Core.getTaximeterData().orderId
        setViewVisibility(R.id.bottomPanel, chat!!.isCanSendMessage(curOrderId))
        setViewVisibility(R.id.templates, chat!!.isCanSendMessage(curOrderId))
        setViewVisibility(R.id.iv_delete, chat!!.isHistory.not())
        setViewVisibility(R.id.navigationPoint, chat!!.isHistory.not() && chat!!.isSystem.not())
        muteImage()

        // Скрываем и показываем признак шаблона
        val templateEditText = findViewById<EditText>(R.id.editText)
        templateEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The icon lights only while the field exactly equals the last chosen template, so
                // any edit dims it. Empty text never lights it, even though template starts empty.
                templateImage(!s.isNullOrEmpty() && s.toString() == template)
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }

    /**
     * Есть ли еще сообщения для просмотра
     * @return Если все данные загружены и нет нечего боле то false;
     */
    private fun hasNextMessage(): Boolean {
        // Only history chats page in older messages; every other chat returns false, so scrolling
        // to the top never loads anything for them.
        if (chat!!.opponent.isHistory) {
            return DrvMessages.isHasHistoryMoreMessage(chat!!.opponent.orderId)
        }
        return false
    }

    /**
     * Отослать сообщение
     */
    private fun send() {
        val textBox = findViewById<EditText>(R.id.editText)
        val st = textBox.text

        // The field is cleared and the remembered template dropped only when the text was
        // non-empty and handed to DrvMessages.
        if (send(st)) {
            textBox.setText("")
            template = ""
        }
    }

    /**
     * Послать сообщение
     *
     * @param st Посылаемо сообщение
     * @return `true` если посылка выполнилась
     */
    private fun send(st: CharSequence): Boolean {
        // Empty text returns false without calling DrvMessages. True means the text was passed to
        // DrvMessages.send, not that it was delivered.
        if (!TextUtils.isEmpty(st)) {
            DrvMessages.send(this, chat!!.getOpponent(), st.toString())
            return true
        }
        return false
    }

    /**
     * Удаление сообщений в цепи
     */
    private fun delete() {
        // Если выбрано то спрашиваем об этом
        val str =
            getString(if (mCountDel > 0) R.string.s_delete_chedked_msg else R.string.s_delete_all_msg)

        // The prompt asks about the marked messages when any are marked, otherwise about all of
        // them. On confirmation, the screen finishes when every message is marked or when none
        // are. finish() does not return early, so deleteMessageInChain still runs, with its flag
        // set to true when nothing was marked. For example, with 3 messages: 3 marked closes the
        // chat, 1 marked keeps it open, and 0 marked closes it and deletes all.
        DialogMsg(this).showMessageWithOkAndCancel(R.string.s_del_request, str, R.string.btn_del, object : DialogMsg.IDialogQuestionListener {
            override fun onResult(result: Boolean) {
                if (result) {
                    if (mCountDel > 0 && mCountDel == chat!!.size())
                        finish() // Все пометили на удаление, закрываем чат
                    else if (mCountDel <= 0) //Удаляем все
                        finish()

                    DrvMessages.deleteMessageInChain(chat, mCountDel <= 0)
                    mCountDel = 0
                }
            }
        })
    }

    /**
     * Обработка результата навигации и выбора шаблона
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results that carry data are handled.
        if (data != null && resultCode == Activity.RESULT_OK) {
            // Возврат с навигации, вставляем координаты
            if (requestCode == MAP_CODE && data.extras != null && data.extras!!.containsKey("point")) {
                val point = data.extras!!.getSerializable("point") as RoutePoint
                if (!point.isEmptyCoords) {
                    val formateMessage = Core.getString(R.string.message_coords_formate)

                    // Locale.ENGLISH keeps a decimal point in the coordinates regardless of the
                    // device locale. The message is sent directly without passing through the
                    // input field.
                    val message = String.format(Locale.ENGLISH, formateMessage, point.lat, point.lon) +" "
                    send(message)
                }
            } else {
                //Возврат с шаблонов, вставляем шаблон
                val st = data.getStringExtra("template")
                if (st != null) {
                    // Remembered so that the TextWatcher can compare the field text against it.
                    template = st
                    val et = findViewById<EditText>(R.id.editText)
                    et.setText(st)
                }
            }
        }
    }

    /**
     * Отрисовка заглушить - включить звук
     */
    private fun muteImage() {
        val iv = findViewById<ImageView>(R.id.mute)
        // The icon reflects the chat's current isMute value.
        iv.setImageResource(if (chat!!.isMute) R.drawable.ic_sound_off else R.drawable.ic_sound_on)
    }

    /**
     * Записан ли шаблон в поле ввода
     *
     * @param visible Если `true` то да записан шаблон
     */
    private fun templateImage(visible: Boolean) {
        val iv = findViewById<AppCompatImageView>(R.id.templates)
        iv.setImageResource(if (visible) R.drawable.ic_template_enable else R.drawable.ic_template_disable)
    }

    /**
     * The content layout must contain every view id looked up by initControl and the click
     * handlers.
     */
    override fun getContentView(): Int {
        return R.layout.personal_messages
    }

    /**
     * Each row must contain rowPersonalMessage, personalMessageText, personalMessageTime,
     * imageViewStatus and opponentName.
     */
    override fun getRowLayoutResource(): Int {
        return R.layout.row_personal_message
    }

    /**
     * Класс для установки настроек отображения сообщения
     */
    private class MessageSetting(context: Context, message: PersonalMessage) {
        /**
         * All four values are computed once in init and read by configureView or onClickItem.
         */
        var rowDrawable: Int
        var textColor: Int
        var statusDrawable: Int
        var gravity: Int

        init {
            textColor = getTextColor(context, message)
            rowDrawable = getRowDrawable(message)
            statusDrawable = getStatusDrawable(message)
            // Incoming messages align to START, all others to END.
            gravity= if (message.incoming) Gravity.START else Gravity.END
        }

        /**
         * Расчет фона
         */
        private fun getRowDrawable(message: PersonalMessage): Int {
            // A marked message gets a select variant. Incoming messages map to the chat_my
            // drawables and outgoing ones to chat_opponent.
            return if (message.del && message.incoming)
                R.drawable.chat_my_select
            else if (message.del)
                R.drawable.chat_opponent_select
            else if (message.incoming)
                R.drawable.chat_my
            else
                R.drawable.chat_opponent
        }

        /**
         * Расчет цвета текста сообщения
         * @param context контекст Activity приложения
         * @param message Сообщение чата
         * @return int
         */
        private fun getTextColor(context: Context, message: PersonalMessage): Int {
            // Black text for incoming messages, white for all others.
            return context.resources.getColor(if (message.incoming) R.color.black else R.color.white)
        }

        /**
         * Расчет иконки статуса
         */
        private fun getStatusDrawable(message: PersonalMessage): Int {
            // The icon depends only on the delivered flag.
            return if (message.delivered) R.drawable.ic_message_send else R.drawable.ic_message_not_delivered
        }
    }
}
