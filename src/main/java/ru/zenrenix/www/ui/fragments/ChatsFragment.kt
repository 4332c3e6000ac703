/*
 * Shows the driver's chat list: a news entry, the system and dispatcher chats, then personal
 * chats, each drawn as a row with its title, time, unread badge, last message and icon. The list
 * is built once when the view is created and rebuilt in update(). The fragment registers itself as
 * the message update listener between onResume and onPause, so refreshes only arrive while it is
 * in the foreground. The add button opens either a new-message screen or a group chat, depending
 * on the server settings.
 */
package ru.zenrenix.www.ui.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.Storage.DriverMessage.Chat
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages
import ru.zenrenix.www.Storage.DriverMessage.SenderKind
import ru.zenrenix.www.Storage.News.News
import ru.zenrenix.www.interfaces.UpdateListener
import ru.zenrenix.www.ui.MainActivity
import ru.zenrenix.www.ui.NewMessageAct
import ru.zenrenix.www.ui.NewsListAct
import ru.zenrenix.www.ui.extensions.renderText
import ru.zenrenix.www.utils.Utils

class ChatsFragment : CommonFragment(), UpdateListener {
  /**
   * Set in onViewCreated; update() relies on it, and onResume (which calls update) runs only after
   * the view exists.
   */
  private lateinit var chatsAdapter: ChatsAdapter

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? =
    inflater.inflate(R.layout.fragment_chats, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val listView = view.findViewById<ListView>(R.id.lv_chats)
    val chats = getChats()

    chatsAdapter = ChatsAdapter(activity as Activity, chats)
    listView.adapter = chatsAdapter

    // When driver messages are enabled, a new message can be written. Otherwise the button opens
    // the shared chat, which is "all" or the dispatcher chat depending on the settings.
    view.findViewById<View>(R.id.simpleButtonAdd).setOnClickListener {
      if (ServerSettings.isDriverMessages()) {
        NewMessageAct.show(activity as Activity)
      } else {
        if (ServerSettings.isAllDriversMessages())
          DrvMessages.showChatByKind(activity as Activity, SenderKind.all)
        else
          DrvMessages.showChatByKind(activity as Activity, SenderKind.disp)
      }
    }

    // The cast assumes the host is MainActivity, which owns the title and menu buttons.
    if (activity != null) {
      (activity as MainActivity).apply {
        setTitle(R.string.btn_messages)
        updateMenuButtons()
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Registering here and clearing in onPause keeps DrvMessages from calling update() on a
    // fragment that is not in the foreground.
    DrvMessages.setUpdateChainListener(this)
    update()
  }

  override fun onPause() {
    super.onPause()
    DrvMessages.setUpdateChainListener(null)
  }

  override fun update() {
    chatsAdapter.list = getChats()
    chatsAdapter.notifyDataSetChanged()
    // The add button is visible only when one of the two messaging modes is allowed, so it is
    // re-checked on every refresh.
    setViewVisibility(R.id.simpleButtonAdd,
      ServerSettings.isDriverMessages() || ServerSettings.isAllDriversMessages())

  }

  // News, system and dispatcher chats always come first, followed by personal chats
  private fun getChats(): ArrayList<Chat> =
    context?.let { it ->
      ArrayList<Chat>(DrvMessages.getChats().size + 3).apply {
        // The capacity leaves room for these three fixed entries ahead of the personal chats.
        // Without a context the result is an empty list.
        add(Chat.news(it, News.getUnreadCount(), News.getLastNews()))
        add(DrvMessages.getSystemChatOrCreate(it))
        add(DrvMessages.getDispChatOrCreate(it))
        addAll(DrvMessages.getChats())
      }
    } ?: ArrayList()

  private fun configure(view: View, chat: Chat) {
    context?.also {
      setChatRow(
        view,
        chat.getTitleRow(it),
        chat.lastText,
        chat.lastTimeStr,
        chat.newCountStr,
        chat.iconByOpponent
      )
    }
  }

  private fun setChatRow(
    view: View,
    title: String,
    info: CharSequence?,
    time: String,
    unreadCount: String,
    drawableId: Int
  ) {
    with(view) {
      findViewById<TextView>(R.id.tv_text).text = title
      findViewById<TextView>(R.id.tv_time).text = time
      findViewById<TextView>(R.id.badge_text).text = Utils.getBigCounterStr(unreadCount)
      // An empty count string hides the badge entirely, not just its text.
      setViewVisibility(findViewById<View>(R.id.badge_text), unreadCount.isNotEmpty())
      // Rows without a last message collapse that block, so the title row takes the space.
      if (info.isNullOrEmpty()) {
        findViewById<View>(R.id.layout_last_message).visibility = View.GONE
      } else {
        findViewById<View>(R.id.layout_last_message).visibility = View.VISIBLE
        this@ChatsFragment.context?.also { context ->
          findViewById<TextView>(R.id.tv_info).renderText(context, info)
        }
      }
      findViewById<ImageView>(R.id.imageView).setImageResource(drawableId)
    }
  }

  inner class ChatsAdapter(val activity: Activity, var list: ArrayList<Chat>?) : BaseAdapter() {

    /**
     * Not reached when the list is null, because getCount then reports 0.
     */
    override fun getItem(position: Int): Any = list!![position]

    override fun getCount(): Int = list?.size ?: 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
      // Recycled rows are rebound and get a fresh click listener, so a row never keeps the chat of
      // its previous position.
      val rowView: View? = convertView ?: activity.layoutInflater.inflate(R.layout.row_chat, null)
      if (rowView != null) {
        val chat = getItem(position) as Chat
        configure(rowView, chat)
        rowView.setOnClickListener {
          // The fixed chats are matched first; any chat that is not dispatcher, system or news
          // opens as a personal conversation with its opponent.
          when {
            chat.isDisp -> DrvMessages.showChatByKind(activity, SenderKind.disp)
            chat.isSystem -> DrvMessages.showChatByKind(activity, SenderKind.system)
            chat.isNews -> NewsListAct.show(activity)
            else -> DrvMessages.showPersonalMessages(activity, chat.opponent)
          }
        }
      }
      return rowView
    }

    override fun getItemId(position: Int): Long = position.toLong()
  }

}
