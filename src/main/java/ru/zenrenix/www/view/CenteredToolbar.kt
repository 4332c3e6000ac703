package ru.zenrenix.www.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar

private const val TITLE_TEXT_SIZE = 20f

class CenteredToolbar : Toolbar {

    /**
     * The title is its own TextView centred by layout gravity, instead of the built-in title at
     * the start of the toolbar.
     */
    private val textTitle = TextView(context).apply {
        layoutParams = Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }
        // TextView.setTextSize(float) takes sp units.
        textSize = TITLE_TEXT_SIZE
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.END
        text = "Default title"
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        addView(textTitle)
        // A layout's title came through Toolbar's constructor, before textTitle existed
        super.getTitle()?.let { textTitle.text = it; super.setTitle(null) }
    }

    /**
     * Both setTitle overrides write only to the centred TextView, so the built-in title is set
     * through them only by Toolbar's constructor, while textTitle is still null; init moves it.
     */
    override fun setTitle(resId: Int) {
        textTitle.text = context.getText(resId)
    }

    @Suppress("SENSELESS_COMPARISON")
    override fun setTitle(title: CharSequence?) {
        if (textTitle == null) super.setTitle(title) else textTitle.text = title
    }

    override fun getTitle(): CharSequence {
        return textTitle.text
    }

}
