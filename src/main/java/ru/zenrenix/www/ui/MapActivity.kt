/*
 * Hosts the navigator map in two modes. In one it shows a passed route and, if asked, builds a
 * route to the route's first point. In the other the user picks a location and the map centre is
 * returned as the activity result. onCreate inflates the layout and stores the view in tmNavigator
 * before init reads the extras. While resumed, the navigator and RoadEventManager are linked both
 * ways, and onPause clears both links. Tapping a marker shows its text, and a long press builds a
 * route to that marker's point.
 */
package ru.zenrenix.www.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import java.io.Serializable
import java.util.ArrayList

import org.osmdroid.util.GeoPoint

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.RoadEvent.RoadEventManager
import ru.zenrenix.www.interfaces.IOsmMapListener
import ru.zenrenix.www.misc.RoutePoint
import ru.zenrenix.www.misc.RoutePoints
import ru.zenrenix.www.utils.Logger
import ru.zenrenix.www.view.SimpleButton
import ru.zenrenix.www.view.TMNavigatorView
import ru.zenrenix.www.view.tmnavigator.overlays.MyOverlayItem

class MapActivity : CommonAct(), IOsmMapListener, View.OnClickListener {

    var tmNavigator: TMNavigatorView? = null

    companion object {
        /**
         * These are the intent extra keys that the show overloads write and that init reads back.
         */
        private const val ROUTE = "route"
        private const val CALC_ROUTE = "calcRoute"
        private const val READ_RESULT = "readResult"

        @JvmStatic
        fun show(activity: Activity, routePoints: RoutePoints?, calcRoute: Boolean) {
            val intent = Intent(activity, MapActivity::class.java)
            if (routePoints != null) {
                // init reads this extra back as an ArrayList of RoutePoint, so the stored value
                // must deserialize as that list.
                intent.putExtra(ROUTE, routePoints)
            }
            intent.putExtra(CALC_ROUTE, calcRoute)
            activity.startActivity(intent)

        }

        @JvmStatic
        fun show(activity: Activity, code: Int) {
            val intent = Intent(activity, MapActivity::class.java)
            intent.putExtra(READ_RESULT, true)
            // The caller gets the picked point through onActivityResult with this request code.
            activity.startActivityForResult(intent, code)
        }

    }


    /**
     * The run block executes after super.onCreate returns. tmNavigator must be assigned before
     * init, and the later lifecycle methods dereference it with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) = super.onCreate(savedInstanceState).run {
        setContentView(R.layout.map_activity)
        tmNavigator = findViewById(R.id.map)
            init()
        }

        override fun onResume() {
            super.onResume()
            tmNavigator!!.update()

            // The links go both ways: the manager sends events to the navigator, and the navigator
            // reports to the manager.
            RoadEventManager.getInstance().setEventListener(tmNavigator)
            tmNavigator!!.setRoadEventListener(RoadEventManager.getInstance())
        }

        override fun onPause() {
            super.onPause()
            RoadEventManager.getInstance().setEventListener(null)
            tmNavigator!!.setRoadEventListener(null)
        }

        override fun onItemSingleTapUp(index: Int, item: MyOverlayItem): Boolean {
            Core.showToast(item.textInfo)
            return false
        }

        override fun onItemLongPress(index: Int, item: MyOverlayItem): Boolean {
        return tmNavigator!!.createRoutingTaskTo(item.routePoint)
    }

    private fun init() {
        try {
            tmNavigator!!.setOsmMapListener(this)

            // маршрут вначале !!!
            val intent = intent
            if (intent.hasExtra(ROUTE)) {
                val list = intent.getSerializableExtra(ROUTE) as ArrayList<RoutePoint>?
                if (list != null) {
                    tmNavigator!!.setRoute(RoutePoints(list))
                    // Routing starts only when calcRoute is true, and it targets the first point
                    // of the list.
                    if (intent.hasExtra(CALC_ROUTE) && intent.getBooleanExtra(CALC_ROUTE, false)) {
                        tmNavigator!!.createRoutingTaskTo(list[0])
                    }
                }
            }

            // затем параметр readResult !!!
            val bundle = intent.extras
            if (bundle != null) {
                if (bundle.containsKey(READ_RESULT)) {
                    setViewVisibility(findViewById(R.id.btnConfirm), true)
                    setViewVisibility(findViewById(R.id.tvMapHint), true)
                    findViewById<SimpleButton>(R.id.btnConfirm).setOnClickListener(this)
                    tmNavigator!!.addCenterScreenPoint()
                    // A CANCELED result with an empty intent is set up front, so leaving without
                    // pressing confirm reports a cancel.
                    setResult(Activity.RESULT_CANCELED, Intent())
                }
            }
        } catch (ex: Exception) {
            // Any exception during setup is printed and logged, and the activity stays open with
            // whatever was configured before the failure.
            ex.printStackTrace()
            Logger.error(ex)
        }

    }

    override fun onClick(v: View?) {
        if (v != null) {
            if (R.id.btnConfirm == v.id) {
                val i = Intent()
                // The result carries the current map centre under the key "point", cast to
                // Serializable, with RESULT_OK.
                i.putExtra("point", tmNavigator?.centerMapPoint as Serializable?)
                setResult(Activity.RESULT_OK, i)
                finish()
            }
        }
    }

    /**
     * Long taps on empty map areas are not handled here.
     */
    override fun onLongTap(geoPoint: GeoPoint): Boolean = false

}
