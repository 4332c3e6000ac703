/*
 * Hosts a map view with a location marker, route markers, a drawn route path and floating button
 * panels, and keeps them in step with the current order's route. The constructors run init, which
 * builds the map, restores the saved center and zoom, builds three button panels, and calls update
 * to install the tile layer chosen from preferences and server settings. setRoute feeds route
 * points to the marker overlay and shows or hides the route buttons. Routing requests go through
 * RouteManager, and their results are drawn as a RoutePath on the UI thread. Taps reported by the
 * marker overlay come back through the IOsmMapListener methods and are passed to the outer
 * listener or the road-event listener. The marker overlay exists only after setOsmMapListener, so
 * that call must come before setRoute with points, updateEvents or clearItems.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.RouteManager;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.RoadEvent.IRoadEventManagerListener;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventInfo;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventManager;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.ui.Preferences.TMNavigatorPreferencesAct;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.tmnavigator.MyTileSource;
import ru.zenrenix.www.view.tmnavigator.misc.NavDB;
import ru.zenrenix.www.view.tmnavigator.overlays.MyOsmOverlay;
import ru.zenrenix.www.view.tmnavigator.overlays.MyOverlayItem;
import ru.zenrenix.www.view.tmnavigator.overlays.ResourceProxyImpl;
import ru.zenrenix.www.view.tmnavigator.overlays.YandexTilesOverlay;
import ru.zenrenix.www.view.tmnavigator.routing.RoutePath;

public class TMNavigatorView extends RelativeLayout implements IOsmMapListener, RoadEventManager.UpdateRoadEvents {
    /**
     * Base tile edge in pixels. The custom tile source uses it unscaled, and tileSize starts from
     * it until calcTileSize replaces it.
     */
    private static final int DEFAULT_TILE_SIZE = 256;
    /**
     * Used twice: as the zoom-in limit when the yandex layer is active, and as the maximum zoom
     * handed to the yandex tile source.
     */
    public static final int MAX_ZOOM_LVL_YANDEX_MAP = 17;

    /**
     * Текущая карта
     *
     */
    private MapType mCurrentMap = MapType.none;

    private IMapController mMapController;
    private MapView mMap;
    private MyLocationNewOverlay mMyLocationNewOverlay;

    private RoutePoints mRoutePoints; // Точки маршрута
    private RoutePath mRoutePath; // Отрисованный на карте путь маршрута
    /**
     * Optional outer listener; every use checks it for null first.
     */
    private IOsmMapListener osmMapListener;
    /**
     * Marker overlay for route points and road events; stays null until setOsmMapListener creates
     * it.
     */
    private MyOsmOverlay myOsmOverlay;
    /**
     * GPS location manager from the service; it feeds the location overlay and getCurrentPoint.
     */
    private IMyLocationProvider myLocationProvider;

    /**
     * Receives long taps that the outer listener does not consume, and taps on road-event markers.
     */
    private IRoadEventManagerListener roadEventListener;

    private AppCompatImageView mBtnRoute; // Кнопка построения маршрута
    private AppCompatImageView mBtnOrderInfo; // Кнопка списка точек маршрута текущего заказа

    /**
     * Both buttons are created in createTopRightPanel during init, so they are non-null once
     * construction finishes.
     */
    private AppCompatImageView btnHelp = null;
    private ImgButton btnAtPlace = null;

    /**
     * Tile edge in physical pixels after calcTileSize; the google and yandex sources are built
     * with it.
     */
    private int tileSize = DEFAULT_TILE_SIZE;
    /**
     * An empty text keeps the help button hidden and makes its click do nothing.
     */
    private String helpText = "";
    /**
     * Its onTick re-evaluates the at-place button. It is started in createTopRightPanel and
     * stopped in onDetachedFromWindow.
     */
    private EverySecTimer atPlaceTimer;

    /**
     * Every constructor runs init, so the map and panels exist whether the view is created in code
     * or inflated from a layout.
     */
    public TMNavigatorView(Context context) {
        super(context);
        init();
    }

    public TMNavigatorView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TMNavigatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The help button is visible only for a non-empty text, and the text is kept for the button's
     * click handler. For example, passing "" hides the button.
     */
    public void setHelpText(String s) {
        if (TextUtils.isEmpty(s)) {
            btnHelp.setVisibility(GONE);
        } else {
            btnHelp.setVisibility(VISIBLE);
        }
        helpText = s;
    }

    /**
     * Each call creates a new marker overlay bound to this view and adds it on top of the overlays
     * already present. Taps on its items come back to this class, which forwards them to the given
     * listener.
     */
    public void setOsmMapListener(IOsmMapListener osmMapListener) {
        this.osmMapListener = osmMapListener;
        myOsmOverlay = new MyOsmOverlay(this, getContext());
        mMap.getOverlays().add(myOsmOverlay);
    }

    public void setRoadEventListener(IRoadEventManagerListener roadEventListener) {
        this.roadEventListener = roadEventListener;
    }

    /**
     * A null route is ignored, so the previous points stay in place. Otherwise markers are placed,
     * and the route, order-info and at-place buttons are refreshed against the new points.
     */
    public void setRoute(RoutePoints routePoints) {
        if (routePoints == null) return;
        this.mRoutePoints = routePoints;
        createRoutePointsOnMap(mRoutePoints);
        mBtnRoute.setVisibility(getVisibleBtnRouteAndOrderInfo());
        mBtnOrderInfo.setVisibility(getVisibleBtnRouteAndOrderInfo());
        btnAtPlace.setVisibility(isAtPlaceButtonVisible() ? VISIBLE : GONE);
    }

    /**
     * The point under the screen center, which is where the arrow from addCenterScreenPoint sits;
     * its name is empty.
     */
    public RoutePoint getCenterMapPoint() {
        return new RoutePoint(mMap.getMapCenter(), "");
    }

    /**
     * Returns null until the provider has a last known location. goToMyLocation polls on this
     * value.
     */
    public RoutePoint getCurrentPoint(){
        if (myLocationProvider.getLastKnownLocation() != null) {
            return new RoutePoint(new GeoPoint(myLocationProvider.getLastKnownLocation()), "");
        }
        return null;
    }

    private LinearLayout.LayoutParams getLinearLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds wrap-content parameters carrying two RelativeLayout rules, used to pin each panel to
     * a corner or the center.
     */
    private RelativeLayout.LayoutParams getRelativeLayoutParams(final int rule1, final int rule2) {
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(rule1);
        layoutParams.addRule(rule2);
        return layoutParams;
    }

    /**
     * Функция определяет показывать ли кнопку "Маршрут" или "Информация о заказе"
     *
     * @return видимый/невидимый вью
     */
    private int getVisibleBtnRouteAndOrderInfo() {
        // For example, a route with three points gives VISIBLE; a null or empty route gives GONE.
        return mRoutePoints != null && mRoutePoints.size() > 0 ? VISIBLE : GONE;
    }

    /**
     * The map center and zoom are saved so the next init restores them. Location updates and the
     * at-place timer are stopped so they no longer run for a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        saveLastLocation();
        if (mMyLocationNewOverlay != null && mMyLocationNewOverlay.isMyLocationEnabled()) {
            mMyLocationNewOverlay.disableMyLocation();
        }
        atPlaceTimer.stop();
    }

    @Override
    public boolean onLongTap(GeoPoint geoPoint) {
        if (osmMapListener != null) {
            if (osmMapListener.onLongTap(geoPoint))
                return true;
        }
        return roadEventListener.createRoadEvent(getContext(), new RoutePoint(geoPoint, ""));
    }

    @Override
    public boolean onItemSingleTapUp(int position, MyOverlayItem item) {
        if (item.isRoadEvent())
            return roadEventListener.showRoadEvent(getContext(), item.getRoadEvent());
        return osmMapListener != null && osmMapListener.onItemSingleTapUp(position, item);
    }

    @Override
    public boolean onItemLongPress(int position, MyOverlayItem item) {
        return osmMapListener != null && osmMapListener.onItemLongPress(position, item);
    }

    @Override
    public void updateEvents(ArrayList<RoadEventInfo> roadEvents) {
        myOsmOverlay.setRoadEvents(getContext(), roadEvents);
        mMap.invalidate();
    }

    /**
     * Инициализация карты
     */
    private void init() {
        // Holds the center and zoom written by saveLastLocation on the last detach.
        NavDB db = new NavDB(getContext());

        mMap = new MapView(getContext());

        // Tiles are drawn scaled to screen density, matching the density-based tileSize computed
        // next.
        mMap.setTilesScaledToDpi(true);

        calcTileSize();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(mMap, layoutParams);

        mMapController = mMap.getController();

        myLocationProvider = Core.getTMService().getGPSLocationManager();

        mMap.setMultiTouchControls(true);
        mMap.setClickable(true);

        mMyLocationNewOverlay = new MyLocationNewOverlay(myLocationProvider, mMap, new ResourceProxyImpl(getContext()));
        mMap.getOverlays().add(mMyLocationNewOverlay);
        mMyLocationNewOverlay.enableMyLocation();

        // Any touch on the map switches off follow mode, so the user can pan without the map
        // snapping back to the GPS position. Returning false lets the MapView still handle the
        // gesture.
        mMap.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mMyLocationNewOverlay.disableFollowLocation();
                return false;
            }
        });

        // Restores the saved zoom and center before any GPS-driven move, so the map shows the last
        // view until a fix arrives.
        mMapController.setZoom(db.getDefZoom());

        mMapController.setCenter(db.getGeoPoint());

        // This preference defaults to true, so a fresh install starts by moving to the current
        // position and following it.
        if (getUseGoToMyPosition()) {
            goToMyLocation();
            mMyLocationNewOverlay.enableFollowLocation();
        }

        OpenStreetMapTileProviderConstants.setUserAgentValue("ru.taxi.id2788");
        createTopLeftPanel();
        createTopRightPanel();
        createBottomRightPanel();

        // Installs the first tile layer and makes sure location updates are on.
        update();
    }

    /**
     * Defaults to false; showRoutePath reads it after drawing a path.
     */
    private boolean getGoToEndPoint() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("gotoEndPoint", false);
    }

    private boolean getUseGoToMyPosition() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("useGoToMyPosition", true);
    }


    /**
     * The Handler re-posts itself every 100 ms while the controller or current point is missing,
     * and stops as soon as the useGoToMyPosition preference is off. Once a point exists, it
     * animates to the overlay's position after the overlay's first fix.
     */
    private void goToMyLocation() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mMapController == null || getCurrentPoint() == null) {
                    if (getUseGoToMyPosition())
                        if (mMapController != null)
                            sendEmptyMessageDelayed(0, 100);
                    return;
                }
                mMyLocationNewOverlay.runOnFirstFix(new Runnable() {
                    public void run() {
                        mMapController.animateTo(mMyLocationNewOverlay.getMyLocation());
                    }
                });
            }
        }.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Waits 100 ms, then animates to loc once the location overlay has its first fix. A null loc
     * is ignored.
     */
    public void goToLocation(GeoPoint loc) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mMapController == null || loc == null) return;
                mMyLocationNewOverlay.runOnFirstFix(new Runnable() {
                    public void run() {
                        mMapController.animateTo(loc);
                    }
                });
            }
        }.sendEmptyMessageDelayed(0, 100);
    }


    /**
     * Adds a full-size transparent layer above the map with an arrow at its center, marking the
     * point that getCenterMapPoint returns. Each call adds another layer.
     */
    public void addCenterScreenPoint() {
        RelativeLayout originLayout = new RelativeLayout(getContext());

        AppCompatImageView ivArrow = new AppCompatImageView(getContext());
        ivArrow.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.arrow_f));

        originLayout.addView(ivArrow, getRelativeLayoutParams(RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_HORIZONTAL));

        addView(originLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes every marker from the marker overlay, both route points and road events, and
     * redraws.
     */
    public void clearItems(){
        myOsmOverlay.removeAllItems();
        mMap.invalidate();
    }

    /**
     * Функция добавляет на слой с метками точки маршрута
     */
    private void createRoutePointsOnMap(RoutePoints routePoints) {
        if (routePoints == null || routePoints.size() == 0)
            return;
        myOsmOverlay.setRoutePointsOnMap(getContext(), routePoints);
        mMap.invalidate();
    }

    /**
     * Builds a vertical column of zoom-in, zoom-out and locate buttons, pinned top-left with
     * 16-pixel margins. The margins are raw pixels, not dp.
     */
    private void createTopLeftPanel() {
        RelativeLayout originLayout = new RelativeLayout(getContext());
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        AppCompatImageView btnZoomIn = new AppCompatImageView(getContext());
        btnZoomIn.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.z_in));
        ll.addView(btnZoomIn, getLinearLayoutParams());
        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the yandex layer, zoom-in works only below the cap. For example, at zoom 16
                // it zooms to 17, and at 17 the click is ignored. Other layers have no limit here.
                if (!mCurrentMap.equals(MapType.yandex) || mMap.getZoomLevel() < MAX_ZOOM_LVL_YANDEX_MAP)
                    mMapController.zoomIn();
            }
        });

        AppCompatImageView btnZoomOut = new AppCompatImageView(getContext());
        btnZoomOut.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.z_out));
        ll.addView(btnZoomOut, getLinearLayoutParams());
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapController.zoomOut();
            }
        });

        AppCompatImageView btnTarget = new AppCompatImageView(getContext());
        btnTarget.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.target));
        ll.addView(btnTarget, getLinearLayoutParams());
        originLayout.addView(ll);

        LayoutParams layoutParams = getRelativeLayoutParams(RelativeLayout.ALIGN_TOP, RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.leftMargin = 16;
        layoutParams.topMargin = 16;
        addView(originLayout, layoutParams);

        btnTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waits for a fix, centers on it, then toggles follow mode. A first press turns
                // following on after a touch has turned it off.
                mMyLocationNewOverlay.runOnFirstFix(new Runnable() {
                    public void run() {
                        mMapController.animateTo(mMyLocationNewOverlay.getMyLocation());
                        if (mMyLocationNewOverlay.isFollowLocationEnabled())
                            mMyLocationNewOverlay.disableFollowLocation();
                        else
                            mMyLocationNewOverlay.enableFollowLocation();
                    }
                });
            }
        });
    }

    /**
     * Builds the top-right column: an optional alarm button, the help button and the at-place
     * button.
     */
    private void createTopRightPanel() {
        RelativeLayout originLayout = new RelativeLayout(getContext());
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        // The alarm button exists only when the server allows it. The server also decides whether
        // a long press or a plain click triggers it; for a long press, the result of Core.alarm
        // tells whether the press was consumed.
        if (ServerSettings.isAccessAlarmButton()) {
            AppCompatImageView imgBtnAlarm = new AppCompatImageView(getContext());
            imgBtnAlarm.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_nav_alarm));
            ll.addView(imgBtnAlarm, getLinearLayoutParams());


            if (ServerSettings.isUseLongPressAlarm()) {
                imgBtnAlarm.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return Core.alarm();
                    }
                });
            } else {
                imgBtnAlarm.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Core.alarm();
                    }
                });
            }
        }

        btnHelp = new AppCompatImageView(getContext());
        btnHelp.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.r_help));
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!helpText.equals(""))
                    Core.showMessage(helpText);
            }
        });
        // Stays hidden until setHelpText receives a non-empty text.
        btnHelp.setVisibility(GONE);
        ll.addView(btnHelp, getLinearLayoutParams());

        // Reports arrival at the pickup point for the current order.
        btnAtPlace = new ImgButton(getContext());
        btnAtPlace.setText(R.string.s_im_here);
        btnAtPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Orders.atPlace(Core.getApplication());
            }
        });
        ll.addView(btnAtPlace, getLinearLayoutParams());

        // The timer starts now, so the at-place button's visibility is updated on each tick even
        // before a route is set.
        setAtPlaceTimerSettings();

        originLayout.addView(ll);

        LayoutParams layoutParams = getRelativeLayoutParams(RelativeLayout.ALIGN_TOP, RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.rightMargin = 16;
        layoutParams.topMargin = 16;
        addView(originLayout, layoutParams);
    }

    private void setAtPlaceTimerSettings() {
        atPlaceTimer = new EverySecTimer() {
            @Override
            public void onTick() {
                btnAtPlace.setVisibility(isAtPlaceButtonVisible() ? VISIBLE : GONE);
            }
        };
        atPlaceTimer.startNow();
    }

    /**
     * Visible only when the current order is accepted, a route is set, and the radius check
     * passes.
     */
    private boolean isAtPlaceButtonVisible() {
        return Core.getTaximeterData().getOrderState().isAccepted() && mRoutePoints != null && isAtPlaceButtonEnable();
    }

    /**
     * When the server does not enable the radius rule, this is false, so the at-place button is
     * never shown.
     */
    private boolean isAtPlaceButtonEnable() {
        return ServerSettings.isUseEnableButtonAtPlaceInRadius() && checkEnableButtonAtPlaceInRadius();
    }

    /**
     * Compares the distance from the current GPS position to the first route point against the
     * server radius. The result is false when there is no first point or no current coordinates.
     */
    private boolean checkEnableButtonAtPlaceInRadius() {
        if(mRoutePoints.get(0) == null)
            return false;
        if (Core.getTMService() != null && !Core.isNotCurrentCoords()) {
            // The distance comes back in kilometers: the code converts it to meters by multiplying
            // by 1000, or to feet with km2Feet.
            double length = Utils.segmentLength(Core.getTMService().getGPSLocationManager().getLon(), Core.getTMService().getGPSLocationManager().getLat(), mRoutePoints.get(0).lon, mRoutePoints.get(0).lat);
            int currentLength = 0;
            // The cast truncates toward zero. For example, 0.3999 km becomes 399 m, and with a
            // radius of 400 the button is enabled.
            if (ServerSettings.isUseMilesAndFeet())
                currentLength = (int) Utils.km2Feet(length);
            else
                currentLength = (int) (length * 1000);
            if (ServerSettings.getEnableButtonAtPlaceInRadius() >= currentLength)
                return true;
        }

        return false;
    }

    /**
     * Builds a horizontal row of route, order-info and settings buttons, pinned bottom-right with
     * 16-pixel margins.
     */
    private void createBottomRightPanel() {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.HORIZONTAL);

        mBtnRoute = new AppCompatImageView(getContext());
        mBtnRoute.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.r_route));
        ll.addView(mBtnRoute, getLinearLayoutParams());
        mBtnRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter and the dialog need getContext to be an Activity. With a single
                // point the route goes to that point. With several points, position 0 builds the
                // full route and any other position routes to the first point.
                final RoutePoints.RouteAdapter adapter = mRoutePoints.getRouteAdapter((Activity) getContext());
                DialogMsg dialog = new DialogMsg(getContext());
                dialog.showSpinner(getContext().getString(R.string.route_title_text), adapter, new DialogMsg.IDialogSpinnerListener() {
                    @Override
                    public boolean onResult(boolean sel_button, int position) {
                        if (sel_button) {
                            // Following is switched off first, so the GPS position does not pull
                            // the view away while the new route is shown.
                            mMyLocationNewOverlay.disableFollowLocation();
                            if (mRoutePoints.size() == 1)
                                createRoutingTaskTo(mRoutePoints.get(0));
                            else if (position == 0)
                                createFullRoutingTask();
                            else
                                createRoutingTaskTo(mRoutePoints.get(0));
                        }
                        return true;
                    }
                });
            }
        });

        mBtnOrderInfo = new AppCompatImageView(getContext());
        mBtnOrderInfo.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.r_order_info));
        ll.addView(mBtnOrderInfo, getLinearLayoutParams());
        mBtnOrderInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without route points the user gets a toast instead of an empty list.
                if (mRoutePoints == null || mRoutePoints.size() == 0){
                    Core.showToast(R.string.no_route_order_data);
                    return;
                }
                final RoutePoints.PointsAdapter adapter = mRoutePoints.getPointsAdapter((Activity) getContext());
                DialogMsg dialog = new DialogMsg(getContext());
                dialog.showSpinner("", adapter, (sel_button, position) -> {
                    // Positions past the end of the route are ignored. A point without coordinates
                    // is selected but the map does not move.
                    if (sel_button && position < mRoutePoints.size()) {
                        mMyLocationNewOverlay.disableFollowLocation();
                        RoutePoint routePoint = mRoutePoints.get(position);
                        if (!routePoint.isEmptyCoords()) {
                            mMapController.animateTo(routePoint.getGeoPoint());
                        }
                    }
                    return true;
                });
            }
        });

        // At init mRoutePoints is still null, so both buttons start hidden until setRoute supplies
        // points.
        mBtnRoute.setVisibility(getVisibleBtnRouteAndOrderInfo());
        mBtnOrderInfo.setVisibility(getVisibleBtnRouteAndOrderInfo());

        AppCompatImageView imgBtnSettings = new AppCompatImageView(getContext());
        imgBtnSettings.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_nav_settings));
        ll.addView(imgBtnSettings, getLinearLayoutParams());
        imgBtnSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Following is stopped before the map preference screen opens over this view.
                mMyLocationNewOverlay.disableFollowLocation();
                Intent intent = new Intent(getContext(), TMNavigatorPreferencesAct.class);
                getContext().startActivity(intent);
            }
        });

        RelativeLayout originLayout = new RelativeLayout(getContext());
        originLayout.addView(ll);
        RelativeLayout.LayoutParams layoutParams = getRelativeLayoutParams(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.rightMargin = 16;
        layoutParams.bottomMargin = 16;
        addView(originLayout, layoutParams);
    }

    /**
     * With a custom host, tiles come from that host at the unscaled default size. Otherwise the
     * layer falls back to standard OSM Mapnik tiles.
     */
    private TilesOverlay getCustomTilesOverlay() {
        String customHost = getCustomTile();
        if (!Utils.isEmpty(customHost)) {
            ITileSource tileSource = MyTileSource.createCustomTileSource(customHost, DEFAULT_TILE_SIZE);
            final MapTileProviderBasic tileProvider = createTileProvider(tileSource);
            return new TilesOverlay(tileProvider, getContext());
        }
        return getOSMTilesOverlay();
    }

    /**
     * Returns the configured host only when it is non-empty and either allowed before
     * authorization or the server has already been reached once. Otherwise it returns "", which
     * update and getCustomTilesOverlay read as "no custom layer".
     */
    private String getCustomTile() {

        String host = getContext().getString(R.string.custom_tile_host);
        boolean useBeforeAuth = getResources().getBoolean(R.bool.use_custom_tile_before_auth);
        return !Utils.isEmpty(host) && (useBeforeAuth || Network.getInstance().isWasConnectedServer()) ? host : "";
    }

    /**
     * Google tiles use the density-scaled tileSize.
     */
    private TilesOverlay getGoogleTilesOverlay() {
        ITileSource tileSource = MyTileSource.createGoogleTileSource(tileSize);
        final MapTileProviderBasic tileProvider = createTileProvider(tileSource);
        return new TilesOverlay(tileProvider, getContext());
    }

    private TilesOverlay getOSMTilesOverlay() {
        return new TilesOverlay(createTileProvider(TileSourceFactory.MAPNIK), getContext());
    }

    /**
     * Yandex tiles use their own overlay subclass and the density-scaled size, with the zoom
     * capped at the same limit the zoom-in button enforces.
     */
    private TilesOverlay getYandexTilesOverlay() {
        ITileSource tileSource = MyTileSource.createYandexTileSource(MAX_ZOOM_LVL_YANDEX_MAP, tileSize);
        return new YandexTilesOverlay(createTileProvider(tileSource), getContext(), tileSize);
    }

    /**
     * The provider reports finished tiles to the map's handler, which is what makes the map redraw
     * as tiles arrive; setting a source alone would not.
     */
    private MapTileProviderBasic createTileProvider(ITileSource tileSource) {
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(getContext());
        tileProvider.setTileRequestCompleteHandler(mMap.getTileRequestCompleteHandler());
        tileProvider.setTileSource(tileSource);
        return tileProvider;
    }

    /**
     * Picks the layer in this order: a custom host wins over the preference, then the mapnik and
     * google strings are matched, and anything else, including an empty or unknown value, gives
     * yandex. It also re-enables location updates if they are off, for example after a detach.
     */
    public void update() {
        String custom_tile_new = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        custom_tile_new = getCustomTile();
        String mapType = prefs.getString("mapType", "");

        Logger.info("update " + mapType + " " + custom_tile_new);

        if (!Utils.isEmpty(custom_tile_new)) {
            setCurrentMap(MapType.custom);
        } else if (mapType.equals(getContext().getString(R.string.nav_str_mapnik))) {
            setCurrentMap(MapType.mapnik);
        } else if (mapType.equals(getContext().getString(R.string.nav_str_google))) {
            setCurrentMap(MapType.google);
        } else {
            setCurrentMap(MapType.yandex);
        }

        if (mMyLocationNewOverlay != null && !mMyLocationNewOverlay.isMyLocationEnabled())
            mMyLocationNewOverlay.enableMyLocation();
    }

    /**
     * Устанавливает новый слой карты
     *
     * @param type тип карты
     */
    private void setCurrentMap(MapType type) {
        // Skips rebuilding when the type has not changed and a tile layer is installed. For
        // example, two update calls with the google preference build the google layer only once.
        Logger.info("mCurrentMap: " + type + " = " + mCurrentMap);
        if (mCurrentMap == type && mMap.getOverlayManager().getTilesOverlay() != null)
            return;
        mCurrentMap = type;
        mMap.getOverlayManager().setTilesOverlay(getTilesOverlay(type));
        mMap.invalidate();

    }

    /**
     * Создает и инизиализирует слой карты
     *
     * @param type тип карты
     * @return слой карты
     */
    private TilesOverlay getTilesOverlay(MapType type) {
        TilesOverlay result;
        // The default branch covers both yandex and none.
        switch (type) {
            case custom:
                result = getCustomTilesOverlay();
                break;
            case google:
                result = getGoogleTilesOverlay();
                break;
            case mapnik:
                result = getOSMTilesOverlay();
                break;
            default:
                result = getYandexTilesOverlay();
                break;
        }
        return result;
    }

    /**
     * Строит путь по всем точкам маршрута, у которых есть координаты
     */
    public void createFullRoutingTask() {
        createRoutingTaskTo(null);
    }

    /**
     * Строит путь от текущей GPS позиции до переданной точки.
     * Если точка не передана, строится путь по всему маршруту
     *
     * @param rp - конечная точка маршрута
     */
    public boolean createRoutingTaskTo(final RoutePoint rp) {
        try {
            RoutePoints routePoints = new RoutePoints();
            if (rp == null) // значит надо строить весь маршрут
                routePoints.addAll(mRoutePoints.getRouteWithOutNullCoords());
            else {
                if (rp.isEmptyCoords()) {
                    Core.showToast(R.string.route_not_enough_coordinate);
                    return false;
                }
                //GPS позиция
                GeoPoint geoTmp = mMyLocationNewOverlay.getMyLocation();
                if (geoTmp == null) {
                    Core.showToast(R.string.route_no_my_location);
                    return false;
                }
                routePoints.add(new RoutePoint(geoTmp, ""));
                routePoints.add(rp);
            }

            // Both callbacks post their work through runOnUiThread so view changes happen on the
            // UI thread; this needs getContext to be an Activity.
            createRoutingTask(routePoints, new RouteManager.IRouteReceiver() {
                @Override
                public void success(final RoutePoints route) {
                    if (getContext() == null) return;
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (route == null || route.size() == 0) return;
                            showRoutePath(route);
                            Core.showToast(R.string.route_completed);
                            // Brings back the route button hidden by createRoutingTask while the
                            // request was pending; failed does the same.
                            mBtnRoute.setVisibility(getVisibleBtnRouteAndOrderInfo());
                        }
                    });
                }

                @Override
                public void failed() {
                    if (getContext() == null) return;
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Core.showToast(R.string.route_request_error);
                            mBtnRoute.setVisibility(getVisibleBtnRouteAndOrderInfo());
                        }
                    });
                }
            });
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }

        return true;
    }

    /**
     * Расчет маршрута по переданным точкам (не соединенные точки)
     *
     * @param routePoints точки, для которых нужно построить соединяющий их путь
     * @param receiver получатель построенного маршрута
     */
    public void createRoutingTask(RoutePoints routePoints, RouteManager.IRouteReceiver receiver) {

        // A route needs at least two points; with fewer, only a toast is shown and nothing is
        // sent. Otherwise the old path is cleared and the route button is hidden until a callback
        // restores it.
        if (routePoints == null || routePoints.size() <= 1) {
            Core.showToast(R.string.route_not_enough_coordinate);
            return;
        }
        clearRoutePath();
        mBtnRoute.setVisibility(INVISIBLE);
        Core.showToast(R.string.route_request_send);

        RouteManager.getInstance().calcFullRoute(getContext(), routePoints, receiver);

    }

    /**
     * Показывает на карте маршрут
     *
     * @param routePoints точки полного маршрута для разрисовки
     */
    public void showRoutePath(RoutePoints routePoints) {
        // Each call adds a new path overlay, and mRoutePath keeps only the latest one, so
        // clearRoutePath acts on that one.
        if (routePoints == null || routePoints.size() == 0) return;
        List<IGeoPoint> points = routePoints.getIGeoPoints();
        mRoutePath = new RoutePath(0, getContext());
        mRoutePath.setPoints(points);
        mMap.getOverlays().add(mRoutePath);
        mMap.invalidate();
        // With "gotoEndPoint" on, the camera moves to the last point of the drawn path.
        if (getGoToEndPoint() && routePoints.get(0) != null) {
            mMapController.animateTo(points.get(points.size() - 1));
        }
    }

    /**
     * Чистит путь маршрут на слое карты
     */
    public void clearRoutePath() {
        // Does nothing before the first path is drawn.
        if (mRoutePath != null)
            mRoutePath.clearPath();
    }

    /**
     * Тип карты
     */
    private enum MapType {
        custom,
        yandex,
        google,
        mapnik,
        none
    }

    // Сохраняет центр и масштаб карты для следующего запуска
    private void saveLastLocation() {
        // Coordinates are stored as floats, and the zoom is restored by init on the next
        // construction.
        IGeoPoint gp = mMap.getMapCenter();
        NavDB nb = new NavDB(getContext());
        nb.saveDefaultLat((float) gp.getLatitude());
        nb.saveDefaultLon((float) gp.getLongitude());
        nb.saveDefZoom(mMap.getZoomLevel());
    }

    // Размер тайла в пикселях с учётом плотности экрана
    private void calcTileSize() {
        float scale = getResources().getDisplayMetrics().density;
        // Tile size in physical pixels is the source's base size times the screen density: 256 px
        // at density 2.0 gives 512. It reads the source the new MapView starts with, so this must
        // run after mMap is created.
        tileSize = (int) (mMap.getTileProvider().getTileSource().getTileSizePixels() * scale);
    }
}
