/*
 * Displays the current order in an OrderInfoView, using a compact layout for bundled orders and
 * the full layout otherwise.
 */
package ru.zenrenix.www.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ru.zenrenix.www.OrderListItem
import ru.zenrenix.www.Orders
import ru.zenrenix.www.R
import ru.zenrenix.www.misc.Enums
import ru.zenrenix.www.service.TaximeterData
import ru.zenrenix.www.view.OrderInfoView

class OrderInfoFragment : CommonFragment() {

  private var order: OrderListItem? = null

  var taximeter: TaximeterData? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.taximeter_order, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    update()
  }

  /**
   * Re-reads the current order on each call, so the view always reflects Orders rather than a
   * cached copy. Calls made before the view exists are ignored.
   */
  override fun update() {
    if (view != null) {
      order = Orders.getCurrentOrder()
      val currentOrder = this@OrderInfoFragment.order
      view!!.findViewById<OrderInfoView>(R.id.order_info).apply {
        setActivity(this@OrderInfoFragment.activity)
        // The layout mode is chosen from the order's bundle id.
        setTypeInfo(if (currentOrder?.orderBundleId ?: 0 > 0) OrderInfoView.SPECIAL_INFO else OrderInfoView.FULL_INFO, true)
        setOrder(currentOrder, Enums.OrderState.Inside, false)
      }
    }
  }

}
