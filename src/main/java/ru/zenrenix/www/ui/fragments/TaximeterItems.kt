package ru.zenrenix.www.ui.fragments

import ru.zenrenix.www.misc.TMDriverClasses

/**
 * Taximeter readings for the screen
 */
data class TaximeterItems(
    val caption: String?,
    val calcSumByFix: Boolean,
    val sumStr: String?,
    val tripTime: String?,
    val tripDistance: Double,
    val speed: Float,
    val visibilityServiceBtn: Boolean,
    val scriptList: ArrayList<TMDriverClasses.ListItem>
)
