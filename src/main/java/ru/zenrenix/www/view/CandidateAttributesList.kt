/*
 * Lays out attributes as a grid of toggle buttons inside this TableRow: setList stores the list
 * and rebuilds, update calls create only when no container exists yet, and each row holds colCount
 * buttons. create reads the display rotation, so the column count stays fixed until create runs
 * again, for example after clear(). Taps add or remove the tagged attribute in selectedAttrList,
 * which setList does not reset, so the selection survives a rebuild and each new button's
 * background reflects it.
 */
package ru.zenrenix.www.view

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TableRow
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Attribute

class CandidateAttributesList : TableRow {

    private var items: ArrayList<Attribute>? = null
    private var linearLayout: LinearLayout? = null
    private var colCount = 2
    /**
     * Membership is checked with contains, that is with equals, so a rebuilt button whose
     * attribute equals a selected one starts blue.
     */
    var selectedAttrList: ArrayList<Attribute> = ArrayList()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private fun getTableRowLayoutParams(): TableRow.LayoutParams {
        val layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.FILL_PARENT)
        layoutParams.weight = 1f
        return layoutParams
    }

    private fun getButtonLayoutParams(): TableRow.LayoutParams {
        val layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.FILL_PARENT)
        layoutParams.weight = 1f
        // 8 dp converted to pixels for the margin on every side; at a density of 2.0 that is 16
        // px.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources.displayMetrics)
                .toInt()
        layoutParams.setMargins(px, px, px, px)
        return layoutParams
    }

    fun setList(attrArr: ArrayList<Attribute>) {
        items = attrArr
        update()
    }

    /**
     * Nulling linearLayout makes the next setList run create again and reread the rotation.
     */
    fun clear() {
        items = null
        selectedAttrList!!.clear()
        removeAllViews()
        linearLayout = null
    }


    fun create() {
        setDisplayParams()
        removeAllViews()
        linearLayout = LinearLayout(context)
        linearLayout!!.orientation = LinearLayout.VERTICAL
        val layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT)
        addView(linearLayout, layoutParams)
    }


    private fun setDisplayParams() {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        var orientation = display?.rotation ?: 0

        // portrait rotations get two columns, landscape three
        colCount = if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180)
            2
        else
            3

    }


    private fun update() {
        if (items == null) return

        if (linearLayout == null) {
            create()
        }

        // Empties the container, puts one empty TableRow at its top and resets the current row and
        // the count that addButton relies on.
        startAdding()
        for (a in items!!) {
            val b = createButton(a)
            // Buttons copy this view's enabled state only when built; later setEnabled calls on
            // this view do not reach them.
            b.isEnabled = isEnabled
            addButton(b)
        }
        finishAdding()
    }

    private var btnCount: Int = 0

    private fun startAdding() {
        val tableRow = TableRow(context)
        val layoutParams = TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT)
        layoutParams.weight = 1f
        linearLayout!!.removeAllViews()
        linearLayout!!.addView(tableRow, layoutParams)
        currentRow = null
        btnCount = 0
    }

    // pads the last row with invisible buttons so it keeps the column layout
    private fun finishAdding() {
        // With 5 buttons and 2 columns mod is 1, so one invisible filler is added and the last row
        // holds 2; with 6 buttons and 3 columns mod is 0 and nothing is added.
        val mod = btnCount % colCount
        if (mod != 0 && mod % colCount != 0) {
            val count = colCount - btnCount % colCount
            for (i in 0 until count) {
                val btn = createButton(null)
                btn.visibility = View.INVISIBLE
                addButton(btn)
            }
        }
    }


    private var currentRow: TableRow? = null

    private fun addButton(btn: SimpleButton) {
        // Starts a new row at each multiple of colCount; with 3 columns, rows begin before buttons
        // 0, 3 and 6.
        if (btnCount == 0 || btnCount % colCount == 0) {
            addRow()
        }
        currentRow!!.addView(btn, getButtonLayoutParams())
        btnCount++
    }


    private fun addRow() {
        currentRow = TableRow(context)
        linearLayout!!.addView(currentRow, getTableRowLayoutParams())
    }


    private fun createButton(attr: Attribute?): SimpleButton {
        val btn = SimpleButton(context, null, R.attr.shape_button)
        if (attr != null) {
            btn.tag = attr
            // The label is the record's name, or empty when the record or its name is null.
            btn.text = if (attr.getAttrRecord() == null) "" else attr.getAttrRecord()?.getName()
                    ?: ""
        }

        btn.ellipsize = TextUtils.TruncateAt.END
        btn.setPadding(15, 15, 15, 15)
        btn.setLines(2)
        var background = R.drawable.sel_rounding_button_trans_gray
        // A filler button has a null attribute, so contains is false and it gets the gray
        // background.
        if (selectedAttrList!!.contains(attr)) background = R.drawable.sel_rounding_button_blue
        // From Lollipop the drawable is resolved against the context theme; older versions fall
        // back to setBackgroundResource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btn.background = context.resources.getDrawable(background, context.theme)
        } else {
            btn.setBackgroundResource(background)
        }
        btn.setOnClickListener { view -> addToList(view) }
        return btn
    }


    // toggles the attribute's selection and the button's background
    private fun addToList(v: View) {
        // The tag was set in createButton; only selectedAttrList holds the selection state, and
        // the background just mirrors it.
        val a = v.tag as Attribute

        var background: Int

        if (selectedAttrList!!.contains(a)) {
            selectedAttrList!!.remove(a)
            background = R.drawable.sel_rounding_button_trans_gray
        } else {
            selectedAttrList!!.add(a)
            background = R.drawable.sel_rounding_button_blue
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.background = context.resources.getDrawable(background, context.theme)
        } else {
            v.setBackgroundResource(background)
        }

    }

}
