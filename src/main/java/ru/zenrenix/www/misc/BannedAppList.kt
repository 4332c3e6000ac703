/*
 * Keeps a list of banned entries, each either "packageId" or "packageId;displayName", which set()
 * replaces. showBannedAppName scans the installed apps off the main thread. It skips apps with no
 * launch intent and this app itself, and takes the first match in the package manager's order. On
 * a match it stores a display name in Core and refreshes the main activity.
 */
package ru.zenrenix.www.misc

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.zenrenix.www.Core

class BannedAppList {

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    private var bannedApps = ArrayList<BannedApp>()

    fun set (apps: ArrayList<String>) {
        // The whole list is replaced rather than appended to.
        bannedApps = ArrayList(apps.size)
        for (v in apps) bannedApps.add(BannedApp(v))
    }

    /**
     * задаём имя первого найденного установленного приложения из списка запрещённых
     * и посылаем сигнал updateMainActivity, если такое приложение найдено
     */
    suspend fun showBannedAppName(): Job? {
        // An empty list returns null and launches no job.
        if (bannedApps.isEmpty()) return null
        val mainActivity = Core.getMainActivity()
        val app = mainActivity.application
        return scope.launch {
            // The package scan runs on Dispatchers.Default, and the result is applied back on the
            // Main scope.
            val name = withContext(Dispatchers.Default) { checkApp(app) }
            if (name != null) {
                Core.firstBannedApplicationName = name
                Core.updateMainActivity()
            }
        }
    }

    /**
     * ищем bannedApp из списка в установленных приложениях
     * вернём имя найденного приложения или null
     */
    @Suppress("DEPRECATION")
    internal fun checkApp (app: Application): String? {
        val pManager = app.packageManager
        val appList = pManager.getInstalledApplications(PackageManager.GET_META_DATA)
        for (appInfo in appList) {
            // Запускаемое приложение
            if (pManager.getLaunchIntentForPackage(appInfo.packageName) != null) {
                // Не само это приложение
                if (appInfo.packageName != app.packageName) {
                    // get is a linear search by package name.
                    if (get(appInfo) != null)
                        return get(appInfo)!!.getAppNameVal(appInfo.loadLabel(pManager).toString())
                }
            }
        }
        return null
    }

    private operator fun get(applicationInfo: ApplicationInfo): BannedApp? {
        return bannedApps.firstOrNull { it.equal(applicationInfo.packageName) }
    }

    private class BannedApp(app: String) {
        val appId: String
        private var appName: String? = null

        init {
            // Example: "a.b;Foo" gives appId "a.b" and name "Foo". "a.b;" gives name "". "a.b"
            // gives name null. A ';' at index 0 makes the whole string the appId.
            var i = app.indexOf(";")
            appId = if (i > 0) app.substring(0, i) else app
            appName = if (i > 0) {
                i++
                val l = app.length
                if ( i < l ) app.substring(i) else ""
            }
            else null
        }

        fun getAppNameVal(defaultName: String): String {
            // A null name falls back to the label, as " Label". A set name gives " Foo". An empty
            // name gives "", which hides it.
            return if (appName == null) " " + defaultName else if (appName!!.isNotEmpty()) " $appName" else ""
        }
        fun equal(to: String): Boolean = to == appId
    }
}
