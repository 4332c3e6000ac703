package ru.zenrenix.www.core.presentation.extensions

import moxy.MvpDelegateHolder
import moxy.MvpPresenter
import moxy.ktx.MoxyKtxDelegate

/**
 * Презентер активити или фрагмента из хранилища презентеров Moxy: под именем [name] он переживает
 * пересоздание экрана, [factory] создаёт его только один раз.
 */
fun <P : MvpPresenter<*>> baseMoxyPresenter(holder: MvpDelegateHolder, name: String, factory: () -> P): MoxyKtxDelegate<P> =
    MoxyKtxDelegate(holder.mvpDelegate, name, factory)
