package ru.zenrenix.www.ui.fragments

/**
 * Заказы стоянки selectedParkingId
 */
class ParkOrdersFragment : OrderListFragment() {
    init {
        setParkId(selectedParkingId)
    }

    companion object {
        var selectedParkingId = 0
    }
}
