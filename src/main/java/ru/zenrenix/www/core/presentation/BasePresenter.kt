package ru.zenrenix.www.core.presentation

import moxy.MvpPresenter
import ru.zenrenix.www.core.domain.Interactor

/**
 * Базовый презентер.
 *
 * @param V вью, которой управляет презентер.
 * @param S тип состояния модели.
 * @param I [Interactor] с бизнес-логикой этого состояния.
 */
abstract class BasePresenter<V : BaseView, S, I : Interactor<S>> : MvpPresenter<V>()
