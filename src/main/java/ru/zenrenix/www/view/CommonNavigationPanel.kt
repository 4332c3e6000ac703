/*
 * Builds a row of navigation buttons from the item list a subclass supplies, and recolors them as
 * the selection, enabled state or blink state changes. Construction calls createItems, then
 * inflates one badge button per item, wraps it in its own container and adds the containers in
 * list order. After that, the protected update methods look items up by id and change the stored
 * button, badge or container. Every recolor goes through setColorAndIcon, which tints the top icon
 * and the text with the same color resource.
 */
package ru.zenrenix.www.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import kotlin.math.roundToInt

abstract class CommonNavigationPanel : LinearLayout {
    /**
     * Holds an item id, not a list index; updateBackground compares against it to decide which
     * color to restore after a blink.
     */
    var selectedItem: Int = 0
    protected var items: ArrayList<Item>? = null

    /**
     * Runs inside the base constructor, before a subclass's own property initializers, so an
     * implementation should not rely on its own fields here.
     */
    abstract fun createItems(): ArrayList<Item>

    constructor(context: Context) : super(context) {
        create()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        create()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        create()
    }

    private fun create() {
        items = createItems()
        createItem()
    }

    private fun createItem() {
        val textSize = resources.getDimension(Preferences.getMenuNavTextSize())
        val bgRes = Preferences.getPanelBackgroundColor()
        // Every button view and every container share this one params object with weight 0.25, so
        // four items split the row evenly.
        val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.25f)
        // The theme must be set on the context before inflating, so the inflated buttons pick up
        // its attributes.
        context.setTheme(Preferences.getTheme())
        items?.forEachIndexed { i, item ->
            val viewItem = LayoutInflater.from(context)
                    .inflate(R.layout.badge_simple_button, this, false)

            viewItem.setBackgroundResource(bgRes)
            viewItem.layoutParams = lp

            item.textBadge = viewItem.findViewById(R.id.textCounter)
            item.textBadge!!.visibility = View.GONE

            item.button = viewItem.findViewById<SimpleButton>(R.id.buttonCounter).apply {
                isAllCaps = false
                val textPaddingPx = resources.getDimension(R.dimen.nav_menu_text_padding).roundToInt()
                setPadding(textPaddingPx, textPaddingPx, textPaddingPx, textPaddingPx)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                setSingleLine(true)
                setText(item.text)
                setFlagTopPadding(false)
                // With base and pbase both 1, the fraction comes back as written; for example, 90%
                // gives 0.9 on both axes.
                val scale = resources.getFraction(R.fraction.nav_menu_button_scale, 1, 1)
                scaleX = scale
                scaleY = scale
                setOnClickListener(item.onClickListener)
                setOnLongClickListener(item.onLongClickListener)
            }

            val layoutParent = LinearLayout(context)
            layoutParent.setBackgroundResource(bgRes)
            layoutParent.layoutParams = lp
            // A tap on the container around the button is forwarded to the item's click listener
            // only while the button is enabled. The listener is read at tap time, and long presses
            // are not forwarded.
            layoutParent.setOnClickListener { if (item.button!!.isEnabled) item.onClickListener?.onClick(it) }
            layoutParent.addView(viewItem)
            addView(layoutParent, i)
        }

        // Nothing is highlighted until updateSelectedItem is called.
        makeAllInactive()
    }

    /**
     * Only disabling recolors the button; a re-enabled button keeps the disabled colors until a
     * later selection or background update repaints it.
     */
    fun setEnabled(id: Int, value: Boolean) {
        items?.forEach { item -> if (item.id == id) {
                item.button!!.isEnabled = value
                if (!value) {
                    item.button?.let { setDisableButton(it, item.icon) }
                }
            }
        }
    }

    /**
     * An unknown id leaves every button inactive but still becomes selectedItem.
     */
    open fun updateSelectedItem(id: Int) {
        makeAllInactive()
        selectedItem = id

        items?.forEach { item ->
            if (item.id == id) {
                item.button?.let { setActiveButton(it, item.icon) }
            }
        }
    }

    protected fun setTextBadge(id: Int, text: String, visibility: Int) {
        items?.forEach { item ->
            if (item.id == id && item.textBadge != null) {
                item.textBadge!!.text = text
                item.textBadge!!.visibility = visibility
            }
        }
    }

    /**
     * The call always re-enables the button, and a null animView leaves any earlier one in place.
     */
    protected fun updateButton(id: Int, animView: AnimLongClickView?, visibility: Int) {
        items?.forEach { item -> if (item.id == id && item.button != null) {
                item.button!!.visibility = visibility
                item.button!!.isEnabled = true

                // Устанавливаем видимость контейнера для кнопки также
                // (контейнер кнопки находится по индексу id - 1)
                val idx = id - 1
                if (childCount > 0 && idx <= childCount - 1) getChildAt(idx)?.let { child -> child.visibility = visibility }

                if (animView != null) {
                    item.button!!.setAnimView(animView)
                }
            }
        }
    }

    /**
     * The new icon id is stored but not drawn; it appears at the next recolor.
     */
    protected fun updateButton(id: Int, text: Int, icon: Int) {
        items?.forEach { item -> if (item.id == id && item.button != null) {
                item.text = text
                item.icon = icon
                item.button!!.text = Core.getString(text)
            }
        }
    }

    /**
     * With isBlink true the button turns green. With false it returns to the active or inactive
     * color depending on selectedItem, so alternating calls make it blink.
     */
    protected fun updateBackground(id: Int, isBlink: Boolean) {
        items?.forEach { item -> if (item.id == id && item.button != null) {
                if (isBlink) {
                    setBlinkButton(item.button!!, item.icon)
                } else {
                    if (selectedItem == id) {
                        setActiveButton(item.button!!, item.icon)
                    } else {
                        setNotActiveButton(item.button!!, item.icon)
                    }
                }
            }
        }
    }

    private fun makeAllInactive() {
        items?.forEach { item -> item.button?.let { setNotActiveButton(it, item.icon) } }
    }

    private fun setActiveButton(button: SimpleButton, icon: Int) {
        setColorAndIcon(button, icon, Preferences.getMenuNavActiveButtonColor())
    }

    private fun setBlinkButton(button: SimpleButton, icon: Int) {
        setColorAndIcon(button, icon, R.color.green_main)
    }

    private fun setNotActiveButton(button: SimpleButton, icon: Int) {
        // Disabled buttons are skipped, so makeAllInactive keeps their disabled coloring.
        if (button.isEnabled) {
            setColorAndIcon(button, icon, Preferences.getMenuNavInactiveButtonColor())
        }
    }

    private fun setDisableButton(button: SimpleButton, icon: Int) {
        setColorAndIcon(button, icon, Preferences.getDisabledButtonBackgroundColor())
    }

    private fun setColorAndIcon(button: SimpleButton, icon: Int, color: Int) {
        button.setCompoundDrawablesWithIntrinsicBounds(null, getDrawableTintColored(icon, color), null, null)
        button.setTextColor(ContextCompat.getColor(Core.getApplication(), color))
    }

    private fun getDrawableTintColored(imageId: Int, colorId: Int): Drawable {
        // The non-null assertion throws if imageId resolves to no drawable.
        val drawable = AppCompatResources.getDrawable(context, imageId)

        return DrawableCompat.wrap(drawable!!).apply {
            DrawableCompat.setTint(this, ContextCompat.getColor(Core.getApplication(), colorId))
        }
    }

    /**
     * button and textBadge stay null until createItem inflates the views.
     */
    data class Item (
        var id: Int = 0,
        var text: Int = 0,
        var icon: Int = 0,
        var button: SimpleButton?,
        var textBadge: TextView?,
        var onClickListener: View.OnClickListener?,
        var onLongClickListener: View.OnLongClickListener?
    ) {
        /**
         * This constructor is for items that react to a tap; the next one is for items that react
         * only to a long press.
         */
        constructor(id: Int = 0, text: Int = 0, icon: Int = 0, onClickListener: View.OnClickListener) :
                this(id, text, icon, null, null, onClickListener, null)
        constructor(id: Int = 0, text: Int = 0, icon: Int = 0, onLongClickListener: View.OnLongClickListener) :
                this(id, text, icon, null, null, null, onLongClickListener)
    }
}
