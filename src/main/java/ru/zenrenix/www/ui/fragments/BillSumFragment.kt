/*
 * Shows a ride bill: cash, cashless, bonus and bank card amounts plus a total coloured from
 * Preferences. Once the view exists, the fragment creates a BillPresenter, hides the optional
 * rows, then asks the presenter to load data. updatePrices, the BillSumContract callback, writes
 * the amounts and decides which rows to show. When auto-payment has not succeeded or a close
 * dialog is pending, the price and cash rows get an animated gradient background with their
 * children hidden; a later call can stop it and show the children again. The presenter is detached
 * in onDetach.
 */
package ru.zenrenix.www.ui.fragments

import android.annotation.SuppressLint
import android.animation.LayoutTransition
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import ru.zenrenix.www.Bill.BillItems
import ru.zenrenix.www.Bill.BillPresenter
import ru.zenrenix.www.Bill.BillSumContract
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.utils.Utils

class BillSumFragment : CommonFragment(), BillSumContract {

    /**
     * Null until onViewCreated, so the calls through it are null-safe.
     */
    private var presenter: BillPresenter? = null

    /**
     * Intentionally empty; all screen updates come through updatePrices.
     */
    override fun update() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bill_sum, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is built before the rows are hidden and data is requested, so the optional
        // rows start hidden and updatePrices only shows the ones it needs.
        presenter = BillPresenter(this)
        setInvisibleViews()
        presenter?.loadDataAndUpdate()
    }

    override fun onDetach() {
        super.onDetach()
        presenter?.detach()
    }

    /**
     * Sets the initial state: the cashless, cash amount, bonus and bank card rows stay invisible
     * until updatePrices decides on them.
     */
    private fun setInvisibleViews() {
        view?.run {
            findViewById<TextView>(R.id.cashlessText).run {
                visibility = View.INVISIBLE
            }
            findViewById<TextView>(R.id.cashlessAmntText).run {
                visibility = View.INVISIBLE
            }
            findViewById<TextView>(R.id.cashAmntText).run {
                visibility = View.INVISIBLE
            }
            findViewById<TextView>(R.id.bonusText).run {
                visibility = View.INVISIBLE
            }
            findViewById<TextView>(R.id.bonusAmntText).run {
                visibility = View.INVISIBLE
            }
            findViewById<TextView>(R.id.bankcardText).run {
                visibility = View.INVISIBLE
            }
            findViewById<TextView>(R.id.bankCardAmntText).run {
                visibility = View.INVISIBLE
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun updatePrices(items: BillItems) {
        view?.run {
            setTextInTextView(R.id.cashAmntText, Utils.amnt2Str(items.cashSum))
            setTextInTextView(R.id.cashlessAmntText, items.cashlessSumForBill)
            setTextInTextView(R.id.bonusAmntText, Utils.amnt2Str(items.bonusSum))
            setTextInTextView(R.id.bankCardAmntText, Utils.amnt2Str(items.bankCardSum))
            setTextInTextView(R.id.totalAmntText, items.sumStr)
            // One colour resource from Preferences is applied to the total, its label, the cash
            // amount and the info text.
            val currentColor = resources.getColor(Preferences.getPriceColor())
            findViewById<TextView>(R.id.totalAmntText).run {
                setTextColor(currentColor)
            }
            findViewById<TextView>(R.id.totalText).run {
                setTextColor(currentColor)
            }
            findViewById<TextView>(R.id.cashAmntText).run {
                setTextColor(currentColor)
            }
            findViewById<TextView>(R.id.infoText).run {
                setTextColor(currentColor)
            }
            // Records whether this call started the pay-row animation; if it did, the row
            // visibility below is left alone so the animated rows keep their children hidden.
            var hasButtonAnimation = false
            // While the print view is showing, the checkbox and animation state are left exactly
            // as they were.
            if (!items.showingPrint) {
                // enableTransitionType exists from API 16. CHANGING lets the two rows animate
                // their size as child visibility changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById<ConstraintLayout>(R.id.constraintLayoutPrice)?.run {
                        layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)
                    }
                    findViewById<ConstraintLayout>(R.id.constraintLayoutCash)?.run {
                        layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)
                    }
                }
                setViewVisibility(R.id.need_print_check, ServerSettings.usePrintCheckManually())

                setCheckBoxChecked(R.id.need_print_check, items.printCheckManually)

                if (items.isUseAutoPayment) {
                    val status = items.autoPaymentStatus
                    // Animation runs unless payment succeeded, or the status is none with nothing
                    // owed in cash. For example, a none status with cashSum 0f stops it, while a
                    // none status with cashSum 150f starts it.
                    if (!status.isSuccess && !(status.isNone && items.cashSum == 0f)) {
                        setAnimStateForPayRow(true)
                        hasButtonAnimation = true
                    } else {
                        setAnimStateForPayRow(false)
                    }
                } else if (items.needShowCloseDialog) {
                    setAnimStateForPayRow(true)
                    hasButtonAnimation = true
                } else {
                    // With no auto-payment and no pending dialog, the animation is only stopped
                    // once the order is paid; otherwise the previous state remains.
                    if (items.tpOrderWasPaid) {
                        setAnimStateForPayRow(false)
                    }
                }
            }

            if (!hasButtonAnimation) {

                // A row shows only for a positive amount, and bonus and bank card also need their
                // visibility flag. For example, bonusSum 50f with isVisibleBonusRow false stays
                // hidden.
                setViewVisibility(R.id.cashlessText, items.cashlessSum > 0f)
                setViewVisibility(R.id.cashlessAmntText, items.cashlessSum > 0f)
                setViewVisibility(R.id.cashAmntText, true)

                setViewVisibility(R.id.bonusText, items.isVisibleBonusRow && items.bonusSum > 0f)
                setViewVisibility(R.id.bonusAmntText, items.isVisibleBonusRow && items.bonusSum > 0f)

                setViewVisibility(R.id.bankcardText, items.isVisibleBankCardRow && items.bankCardSum > 0f)
                setViewVisibility(R.id.bankCardAmntText, items.isVisibleBankCardRow && items.bankCardSum > 0f)

                // The separator line appears if at least one of the optional rows above is
                // visible.
                setViewVisibility(R.id.viewLineTop, items.cashlessSum > 0f
                        || (items.isVisibleBonusRow && items.bonusSum > 0f)
                        || (items.isVisibleBankCardRow && items.bankCardSum > 0f))
            }
        }
    }

    private fun setAnimStateForPayRow(isStart: Boolean) {
        view?.run {
            val mainPayRow = findViewById<ConstraintLayout>(R.id.constraintLayoutPrice)
            val modeRow = findViewById<ConstraintLayout>(R.id.constraintLayoutCash)

            startOrStopAnimForConstraintLayout(isStart, mainPayRow)
            startOrStopAnimForConstraintLayout(isStart, modeRow)
        }
    }

    /**
     * This is used for both starting and stopping, and it may call itself once to start a newly
     * set background.
     */
    private fun startOrStopAnimForConstraintLayout(isStart: Boolean, layout: ConstraintLayout) {
        // Children are hidden so only the animated background shows, and shown again when it stops.
        if (isStart) {
            run {
                var i = 0
                val n = layout.childCount
                while (i < n) {
                    layout.getChildAt(i)?.visibility = View.INVISIBLE
                    i++
                }
            }
        } else {
            for (i in 0 until layout.childCount) layout.getChildAt(i)?.visibility = View.VISIBLE
        }

        val drawable = layout.background
        if (drawable is AnimationDrawable) {
            if (isStart) {
                drawable.run {
                    setEnterFadeDuration(500)
                    setExitFadeDuration(500)
                    start()
                }
            } else {
                drawable.run {
                    stop()
                    // Clearing the background means the next start goes through the else branch
                    // and installs a fresh animated drawable.
                    layout.setBackgroundResource(0)
                }
            }
        } else {
            if (isStart) {
                // Set the animated background, then start it on the next pass
                layout.setBackgroundResource(R.drawable.anim_rect_gradient)
                // The second pass hides the children again and, with the new background, takes the
                // AnimationDrawable branch to set the fade durations and start.
                startOrStopAnimForConstraintLayout(isStart, layout)
            } else {
                // A non-animated background is simply cleared when stopping.
                layout.setBackgroundResource(0)
            }
        }
    }

}
