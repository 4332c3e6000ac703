/*
 * Calls that TaximeterPresenter makes on the calculation screen; readings and state updates come
 * from BaseTaximeterContract.
 */
package ru.zenrenix.www.ui.fragments

import ru.zenrenix.www.misc.TMDriverClasses

/**
 * Taximeter calculation screen
 */
interface TaximeterCalcContract : BaseTaximeterContract {
    fun showProgressOrDialog(isCombinedOrder: Boolean, isCalcRoute: Boolean)
    fun updateProgressRoute(message: String)
    fun openListTariffButton(scriptBtnsList: ArrayList<TMDriverClasses.ListItem>)
    fun showBill()
    fun navigateToHome()
}
