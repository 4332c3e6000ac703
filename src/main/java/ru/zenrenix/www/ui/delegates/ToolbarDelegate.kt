/*
 * Installs a layout Toolbar as the activity's support action bar and forwards title and navigation
 * calls to it; the toolbar must already be inflated when the constructor runs, and the back arrow
 * starts enabled and routes to onBackPressed.
 */
package ru.zenrenix.www.ui.delegates

import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class ToolbarDelegate(private val activity: AppCompatActivity, @IdRes toolbarId: Int) {

    private val toolbar: Toolbar = activity.findViewById(toolbarId)

    init {
        activity.setSupportActionBar(toolbar)

        // Must follow setSupportActionBar, since supportActionBar is null before it and the safe
        // call would then do nothing.
        setShowBackButton(true)
        setNavigationOnClickListener(View.OnClickListener { activity.onBackPressed() })
    }

    fun setTitle(title: String) {
        toolbar.title = title
    }

    fun setTitle(@StringRes titleId: Int) {
        toolbar.setTitle(titleId)
    }

    fun getTitle(): CharSequence {
        return toolbar.title
    }

    fun setNavigationOnClickListener(listener: View.OnClickListener) {
        toolbar.setNavigationOnClickListener(listener)
    }

    fun setShowBackButton(show: Boolean) {
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(show)
    }

}
