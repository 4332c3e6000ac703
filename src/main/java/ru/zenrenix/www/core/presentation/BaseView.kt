package ru.zenrenix.www.core.presentation

import moxy.MvpView

/**
 * Базовая вью.
 */
interface BaseView : MvpView
