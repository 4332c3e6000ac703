/*
 * Subscribes once, at construction, to Core's shift list stream, working on an io scheduler and
 * delivering each list on the main thread. A list holding exactly one shift that is working or has
 * ID -1 starts that shift at once. Any other list goes to the view. Lists that arrive before
 * attachView are not shown, and detach ends the subscription but keeps the view reference.
 */
package ru.zenrenix.www.Storage.Shift

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import ru.zenrenix.www.Core

class ShiftListPresenter {
    private var shiftView : ShiftListContract? = null
    private var shiftDisposable : Disposable? = null

    init {
        if (shiftDisposable == null) {
            shiftDisposable = Core.shiftListSubject.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showList(it)
                }
        }
    }

    /**
     * Если в списке одна смена и она работает в данный момент или её ID == -1, то сразу переходим
     * к ней минуя UI
     */
    private fun showList(list: ShiftList) {
        // Example: a single shift with isWork false and ID 5 fails both tests and is shown in the
        // view.
        if ( (list.size == 1) && (list[0].isWork || list[0].shiftID == -1) ) {
            ShiftManager.startShift( list[0].shiftID )
            return
        }

        shiftView?.showList(list)
    }

    fun attachView(view: ShiftListContract) {
        shiftView = view
    }

    fun detach() {
        // After disposal the field is nulled, so further detach calls do nothing.
        if ( shiftDisposable?.isDisposed == false ) {
            shiftDisposable?.dispose()
            shiftDisposable = null
        }
    }
}
