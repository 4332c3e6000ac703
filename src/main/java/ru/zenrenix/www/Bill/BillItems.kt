package ru.zenrenix.www.Bill

/**
 * Bill for the screen
 */
data class BillItems(
    val cashSum: Float,
    val cashlessSumForBill: String?,
    val bonusSum: Float,
    val bankCardSum: Float,
    val cashlessSum: Float,
    val sumStr: String?,
    val showingPrint: Boolean,
    val printCheckManually: Boolean,
    val isUseAutoPayment: Boolean,
    val needShowCloseDialog: Boolean,
    val tpOrderWasPaid: Boolean,
    val isVisibleBonusRow: Boolean,
    val isVisibleBankCardRow: Boolean,
    val autoPaymentStatus: Bill.AutoPaymentStatus
)
