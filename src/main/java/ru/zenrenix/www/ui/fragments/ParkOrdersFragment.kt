package ru.zenrenix.www.ui.fragments

/**
 * Orders of the parking selectedParkingId
 */
class ParkOrdersFragment : OrderListFragment() {
    init {
        setParkId(selectedParkingId)
    }

    companion object {
        var selectedParkingId = 0
    }
}
