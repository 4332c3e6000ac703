/*
 * Shows a taxi meter screen with the fare, trip time, distance, speed and calculation type, plus
 * buttons to start, pause or stop the meter, finish the order, open the map and run a service
 * action. A TaximeterPresenter drives the screen. The fragment attaches itself in onViewCreated
 * and asks for fresh data and state on each resume, and the presenter calls back
 * updateByTaximeterData and updateByState to redraw. The _start flag, set from the latest state,
 * decides how clicks and long presses on the start/stop button are handled. Calculating the order
 * shows either a confirmation dialog or a progress dialog that cannot be cancelled, and showBill
 * closes that dialog before handing over to MainActivity.
 */
package ru.zenrenix.www.ui.fragments

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.core.content.ContextCompat

import ru.zenrenix.www.Core
import ru.zenrenix.www.NavigatorManager
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.misc.TMDriverClasses
import ru.zenrenix.www.misc.TaximeterState
import ru.zenrenix.www.ui.ListAct
import ru.zenrenix.www.ui.MainActivity
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.view.SimpleButton

class TaximeterCalcFragment : CommonFragment, View.OnLongClickListener,
    View.OnClickListener, TaximeterCalcContract {
    private var btnStartOrStopping: SimpleButton? = null
    private var btnMap: SimpleButton? = null
    private var btnService: SimpleButton? = null
    /**
     * True when the last reported state was not started (set in updateByState). onClick and
     * onLongClick read it to decide what the start/stop button does.
     */
    private var _start = false
    /**
     * Kept so updateProgressRoute can change its text and showBill can cancel it.
     */
    private var pDialog: ProgressDialog? = null

    private var presenter: TaximeterPresenter? = null

    /**
     * With this constructor the presenter stays null until onViewCreated creates one.
     */
    constructor() : super()
    constructor(basePresenter: TaximeterPresenter) {
        presenter = basePresenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.taximeter_calc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A presenter passed to the second constructor is reused. It must exist before
        // attachTaximeterCalc so the presenter's callbacks reach this fragment.
        if (presenter == null) {
            presenter = TaximeterPresenter()
        }
        presenter?.attachTaximeterCalc(this)

        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Data is refreshed first, then the button state.
        presenter?.updateByTaximeterData()
        presenter?.updateByTaximeterState(false)
    }

    //Инициализация кнопок и элементов интерфейса
    private fun initViews() {
        // Does nothing if the fragment has no view yet.
        val view = view ?: return
        //кнопка пуск/остановка
        btnStartOrStopping = view.findViewById(R.id.btnStartOrStopping)
        btnStartOrStopping?.setOnClickListener(this)
        // The button starts out click-only; updateByState later switches it between click and long
        // press according to the meter state.
        btnStartOrStopping?.setOnLongClickListener(null)

        // кнопка подведения итогов расчета
        val btnCalc = view.findViewById<SimpleButton>(R.id.btnCalc).apply {
            // This button reacts only to a long press, not to a click.
            setAnimView(view.findViewById(R.id.topmostView))
            setOnLongClickListener(this@TaximeterCalcFragment)
            // The label depends on the use_coorp boolean resource.
            setText(if (resources.getBoolean(R.bool.use_coorp)) R.string.btn_finish else R.string.btn_calc)
        }

        //кнопка открытия карты
        btnMap = view.findViewById(R.id.btnMap)
        btnMap?.setOnClickListener(this)
    }

    //обновление полей данными из таксометра
    override fun updateByTaximeterData(taximeter: TaximeterItems) {
        // Skips the update when the fragment has no view.
        if (view == null) {
            return
        }

        setTextInTextView(R.id.tx_status, taximeter.caption)

        setTextInTextView(
            R.id.typeCalcText,
            if (taximeter.calcSumByFix) Core.getString(R.string.s_typecalc_fix) else Core.getString(
                R.string.s_typecalc_taximeter
            )
        )

        // With use_coorp set, the calculation type row is filled and then hidden.
        if (Core.getBoolean(R.bool.use_coorp)) setViewVisibility(R.id.typeCalcText, false)

        setTextInTextView(R.id.tx_price, taximeter.sumStr)
        setTextInTextView(R.id.tx_way_time_value, taximeter.tripTime)
        setTextInTextView(R.id.tx_way_value, Core.getStringDist(taximeter.tripDistance))
        setTextInTextView(R.id.tx_speed_value, Core.getStringSpeed(taximeter.speed))
        // The service button is looked up on every data update, not in initViews.
        btnService = view?.findViewById(R.id.btnService)
        setViewVisibility(btnService, taximeter.visibilityServiceBtn)
        // With exactly one script item, the button shows that item's name and acts on a long
        // press. With zero or several items, it shows the generic label and acts on a click; both
        // paths end in clickService.
        if (taximeter.scriptList.size == 1) {
            val listItem = taximeter.scriptList[0]
            btnService?.text = listItem.name
            btnService?.setOnLongClickListener(this)
            btnService?.setAnimView(view?.findViewById(R.id.topmostView))
        } else {
            btnService?.setOnClickListener(this)
            btnService?.text = getString(R.string.s_taximeter_service)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnStartOrStopping -> {
                // Only when the meter is not started: the blink is stopped and a long press is
                // armed before the presenter toggles the meter.
                if (_start) {
                    v.clearAnimation()
                    btnStartOrStopping?.setOnLongClickListener(this)
                    btnStartOrStopping?.setAnimView(view?.findViewById(R.id.topmostView))
                }
                presenter?.startOrPause()
            }

            R.id.btnMap -> {
                NavigatorManager.startNavigatorWithOrderRoute(activity)
            }

            R.id.btnService -> {
                presenter?.clickService()
            }
        }
    }

    override fun onLongClick(v: View): Boolean {

        when (v.id) {
            R.id.btnStartOrStopping -> {
                // A long press enters stop mode only while the meter is started (_start false). It
                // always reports the event as consumed.
                if (!_start) {
                    presenter?.setStopMode()
                }
                return true
            }

            R.id.btnCalc -> {
                // Passes false here; the confirmation dialog in showProgressOrDialog passes true.
                presenter?.calcOrder(false)
            }

            R.id.btnService -> {
                presenter?.clickService()
            }
        }
        // Long presses on btnCalc and btnService are not reported as consumed.
        return false
    }

    override fun showProgressOrDialog(isCombinedOrder: Boolean, isCalcRoute: Boolean) {
        // The combined-order warning takes precedence over the progress dialog. calcOrder(true)
        // runs only if the user confirms.
        if (isCombinedOrder) {
            DialogMsg(context).showMessageWithOkAndCancel(
                R.string.warning, getString(R.string.warning_close_combined_order),
                R.string.btn_ok, object : DialogMsg.IDialogQuestionListener {
                    override fun onResult(result: Boolean) {
                        if (result) {
                            presenter?.calcOrder(true)
                        }
                    }
                })
        } else if (isCalcRoute) {
            // Cannot be cancelled, so it stays until showBill cancels it.
            pDialog = ProgressDialog(context).apply {
                setMessage(getString(R.string.waiting_calc_order))
                setCancelable(false)
                show()
            }
        }
    }

    override fun updateProgressRoute(message: String) {
        pDialog?.setMessage(message)
    }

    override fun updateByState(
        state: TaximeterState,
        visibilityPausingBtn: Boolean,
        visibilityStoppingBtn: Boolean,
        stoppingMode: Boolean,
        startPausing: Boolean
    ) {

        // Inverse of isStarted; for example, a started meter gives _start = false.
        _start = !state.isStarted

        val animBlink: Animation =
            AnimationUtils.loadAnimation(activity, R.anim.anim_blink_start_button)

        // The blinking animation runs only in the initial state.
        if (state.isInited) {
            btnStartOrStopping!!.startAnimation(animBlink)
        }

        // stoppingMode on and not stopped gives yellow. Stopped gives red, whatever stoppingMode
        // is. Anything else uses the colour from Preferences.
        val mColorId = if (stoppingMode && !state.isStoped) {
            R.color.c_yellow_price_day
        } else {
            if (state.isStoped) R.color.c_red_price_day else Preferences.getPriceColor()
        }

        view?.findViewById<TextView>(R.id.tx_price)?.apply {
            // Throws if the fragment is detached from its context.
            setTextColor(ContextCompat.getColor(this@TaximeterCalcFragment.context!!, mColorId))
        }

        // Pausing mode means the pause button is visible and the stopping button is not.
        val isPausingMode = visibilityPausingBtn && !visibilityStoppingBtn

        // Checked in order. Inited gives start. Pausing mode and not stopped gives pause. Started
        // and not stopped gives stopping. Anything else gives start.
        btnStartOrStopping?.text = getString(
            if (state.isInited) R.string.btn_start
            else if (isPausingMode && !state.isStoped) R.string.btn_pause
            else if (state.isStarted && !state.isStoped) R.string.btn_stopping
            else R.string.btn_start
        )

        // In pausing mode the existing click listener is kept, and long press and its animation
        // are removed.
        if (isPausingMode) {
            btnStartOrStopping?.setOnLongClickListener(null)
            btnStartOrStopping?.clearAnimView()
        } else {
            // Once started and past init, the button's visibility follows visibilityStoppingBtn,
            // and only a long press acts because the click listener is cleared.
            if (state.isStarted && !state.isInited) {
                setViewVisibility(btnStartOrStopping, visibilityStoppingBtn)
                btnStartOrStopping?.setAnimView(view?.findViewById(R.id.topmostView))
                btnStartOrStopping?.setOnLongClickListener(this)
                btnStartOrStopping?.setOnClickListener(null)
            } else if (!state.isStarted) {
                btnStartOrStopping?.setOnLongClickListener(null)
                btnStartOrStopping?.clearAnimView()
                btnStartOrStopping?.setOnClickListener(this)
            }
        }

        // The map button is shown only when the navigator preference is on.
        setViewVisibility(btnMap, Preferences.isUseNavigator())
    }

    override fun openListTariffButton(scriptBtnsList: ArrayList<TMDriverClasses.ListItem>) {
        // An empty list opens nothing.
        if (scriptBtnsList.size > 0) {
            ListAct.show(
                Core.getString(R.string.taximetr_select_button),
                R.drawable.ic_more,
                activity,
                scriptBtnsList,
                1
            )
        }
    }

    override fun showBill() {
        // The progress dialog from route calculation is closed before the bill opens.
        pDialog?.cancel()
        MainActivity.order()
    }

    override fun update() {
        // Refreshes only the data fields, not the button state.
        updateView()
    }

    override fun updateView() {
        presenter?.updateByTaximeterData()
    }

    override fun navigateToHome() {
        (activity as MainActivity).setNavigationToHome()
    }
}
