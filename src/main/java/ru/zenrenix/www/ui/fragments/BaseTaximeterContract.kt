/*
 * Contract a taximeter screen implements, beyond BaseView, to receive meter data, state with pause
 * and stop button flags, and refresh requests.
 */
package ru.zenrenix.www.ui.fragments

import ru.zenrenix.www.core.presentation.BaseView
import ru.zenrenix.www.misc.TaximeterState

interface BaseTaximeterContract : BaseView {
    fun updateByTaximeterData(taximeter: TaximeterItems)
    fun updateByState(state: TaximeterState, visibilityPausingBtn: Boolean, visibilityStoppingBtn: Boolean,
                      stoppingMode: Boolean, startPausing: Boolean)

    fun updateView()
}
