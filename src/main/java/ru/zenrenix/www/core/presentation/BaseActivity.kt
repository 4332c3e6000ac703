/*
 * Base for activities that get a typed Moxy presenter from the subclass's providePresenter factory
 * and apply the theme from Preferences on creation.
 */
package ru.zenrenix.www.core.presentation

import android.os.Bundle

import moxy.MvpAppCompatActivity

import ru.zenrenix.www.Preferences
import ru.zenrenix.www.core.presentation.extensions.baseMoxyPresenter

/**
 * Базовая активити.
 *
 * @param P тип используемого в активити [BasePresenter].
 */
abstract class BaseActivity<P : BasePresenter<*, *, *>> : MvpAppCompatActivity() {
    protected val presenter: P by baseMoxyPresenter(this, javaClass.name) { providePresenter() }

    abstract fun providePresenter(): P

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so the activity's views are built with it.
        setTheme(Preferences.getTheme())
        super.onCreate(savedInstanceState)
    }
}
