/*
 * Pages parking buttons through a ViewPager, with colCount × rowCount buttons per page.
 * instantiateItem builds a ConstraintLayout of stacked TableRows for one page and pads a short
 * last page with invisible buttons and empty rows, so its cells match full pages. Every created
 * button is kept in parkButtonsList until its page is destroyed, and updateParkButtons pushes
 * fresh parking data into those buttons by id.
 */
package ru.zenrenix.www.ui.fragments

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import kotlin.math.ceil
import kotlin.math.min
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.view.ParkButton

class ParkingAdapter(parentContext: Context?, parkRowCount: Int, parkColCount: Int, clickListener: View.OnClickListener) : PagerAdapter() {

  var parkButtonsList: ArrayList<ParkButton>? = ArrayList(Core.getParkingList().size)

  private var context = parentContext
  private var colCount = parkColCount
  private var rowCount = parkRowCount

  private var onClickListener = clickListener

  private var layoutInflater: LayoutInflater? = null
  private var parkLayout: ConstraintLayout? = null

  /**
   * Numbering for generated rows. It is reset to 1 for each page, so ids repeat across pages but
   * are unique within one layout.
   */
  private var rowCounter = 1
  private var prevCurrentRow: TableRow? = null
  private var currentRow: TableRow? = null

  /**
   * Example: 14 parkings on a 3×2 grid give ceil(14/6) = 3 pages, and the last page holds items 12
   * and 13.
   */
  override fun getCount(): Int = if (Core.getParkingList() != null)
    ceil(Core.getParkingList().size.toFloat() / (colCount * rowCount)).toInt()
  else
    0

  override fun isViewFromObject(view: View, `object`: Any): Boolean = (view == `object` as ConstraintLayout)

  fun updateParkButtons() {
    // Only parkings that have a live button get needUpdate cleared; items on pages not currently
    // instantiated keep their flag.
    for (parkingItem in Core.getParkingList()!!) {
      for (parkButton in parkButtonsList!!) {
        if (parkButton.parkingItem!!.id == parkingItem.id) {
          parkButton.updateParkingItem(parkingItem)
          parkingItem.needUpdate = false
        }
      }
    }
  }

  private fun addRow() {
    currentRow = TableRow(context)
    parkLayout!!.addView(currentRow, tableRowLayoutParams)
    // The new row becomes the anchor that the next row's topToBottom constraint points to.
    prevCurrentRow = currentRow
    currentRow!!.id = rowCounter
    rowCounter++
  }

  private val tableRowLayoutParams: ConstraintLayout.LayoutParams
    get() {
      val lp = ConstraintLayout.LayoutParams(
        ConstraintLayout.LayoutParams.MATCH_PARENT, 0)
      // The first generated row has no top constraint; each later row is placed below the previous
      // one by id.
      if (rowCounter > 1) {
        lp.topToBottom = prevCurrentRow!!.id
      }
      // With one or two rows, each row takes 35% of the height instead of 100% or 50%.
      lp.matchConstraintPercentHeight = if (rowCount <= 2) 0.35f else 1f / rowCount
      return lp
    }

  private val buttonLayoutParams: TableRow.LayoutParams
    get() {
      val lp =
        TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
      lp.weight = 1f
      val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context!!.resources.displayMetrics).toInt()
      lp.leftMargin = margin
      lp.rightMargin = margin
      lp.bottomMargin = margin
      lp.topMargin = margin
      return lp
    }

  private fun addButton(btn: ParkButton, btnCount: Int) {
    // Starts a new layout when a page boundary is reached. From the padding path the count is
    // never a multiple of the page size, so the current layout is kept.
    if (btnCount == 0 || btnCount % (rowCount * colCount) == 0) {
      parkLayout = ConstraintLayout(context!!)
    }

    if (btnCount == 0 || btnCount % colCount == 0) {
      addRow()
    }

    if (currentRow != null) {
      currentRow!!.addView(btn, buttonLayoutParams)
    }
  }

  override fun instantiateItem(container: ViewGroup, position: Int): Any {

    // Reset so this page's rows get ids starting at 1 and the first row is not constrained to a
    // row of another page.
    rowCounter = 1
    val buttonCount: Int

    layoutInflater =
      (context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)

    val view = layoutInflater!!.inflate(R.layout.activity_park_buttons, container, false)
    parkLayout = view.findViewById(R.id.parkLayout)

    val parkingItemList = Core.getParkingList()

    val row = view.findViewById<TableRow>(R.id.parkButtonRow)
    val lp =
      TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)

    lp.weight = 10f
    // Clears the inflated content and puts the layout's own row back as the first child before the
    // button rows are added.
    parkLayout!!.removeAllViews()
    parkLayout!!.addView(row, lp)

    val btnPerSlide = colCount * rowCount
    val endIndex = min((position + 1) * btnPerSlide, parkingItemList.size)

    buttonCount = run {
      var btnCount = 0
      for (i in position * btnPerSlide until endIndex) {
        val parkButton = ParkButton(context, parkingItemList[i], parkingItemList[i].id == Core.getCurrentParkingId())
        parkButton.setOnClickListener(onClickListener)
        parkButton.setOnLongClickListener(onClickListener as? View.OnLongClickListener)
        // Buttons of every instantiated page collect here so updateParkButtons can reach them;
        // destroyItem drops a page's own.
        parkButtonsList!!.add(parkButton)

        // A new row starts at every multiple of colCount, so each row holds exactly colCount
        // buttons.
        if (btnCount == 0 || btnCount % colCount == 0) {
          addRow()
        }

        if (currentRow != null) {
          currentRow!!.addView(parkButton, buttonLayoutParams)
        }
        btnCount++
      }
      btnCount
    }

    // Fill an incomplete page with invisible buttons and empty rows
    if (buttonCount % (rowCount * colCount) != 0) {
      // Example: 3 columns, 2 rows, 4 buttons: 2 − 4/3 = 1, and the partial row lowers it to 0, so
      // two invisible buttons fill row 2. With 3 buttons, one empty row is added instead.
      var spaceBtnCount = rowCount - buttonCount / colCount
      if (buttonCount % colCount != 0) {
        spaceBtnCount--
        for (i in 0 until colCount - (buttonCount % colCount)) {
          val button = ParkButton(context)
          button.visibility = View.INVISIBLE
          // The same count is passed for each filler, so no new row or layout starts and all
          // fillers go into the current partial row.
          addButton(button, buttonCount)
        }
      }
      for (i in 0 until spaceBtnCount) {
        addRow()
      }
    }

    container.addView(view)
    return view
  }

  override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    container.removeView(`object` as ConstraintLayout)
    // button -> row -> parkLayout -> the page's root
    parkButtonsList!!.removeAll { it.parent?.parent?.parent === `object` }
  }

}
