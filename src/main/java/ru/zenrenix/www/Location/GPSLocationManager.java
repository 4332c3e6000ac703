/*
 * Tracks the device position through either a Google-services listener or a standard listener,
 * filters each incoming fix, forwards accepted fixes to the taximeter and to the osmdroid map
 * consumer, and reports the latest fix to the server. Two timers drive it. The send timer pushes
 * coordinates when a time, turn or distance threshold is met. The 30-second timer detects loss of
 * fixes, clears the stored location and schedules the loss sound. They share the wasNewLocation
 * flag, which onLocationChanged sets and the loss timer clears on each tick.
 */
package ru.zenrenix.www.Location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.ChangeLocationListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.LocationProvider;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Utils;

public class GPSLocationManager implements ChangeLocationListener, IMyLocationProvider {
	/**
	 * Fixes whose reported accuracy exceeds this value are dropped in onLocationChanged.
	 */
	private static final int RANGE_ACCURACY = 1000;

	/**
	 * Also the tick period of the send timer, so sending is re-evaluated on every tick.
	 */
	private static final int MIN_SEND_GPS_TIME = 1000;
	private static final int MAX_SEND_GPS_TIME = 10000;
	private static final double MAX_SEND_RANGE = 0.02;
	/**
	 * A bearing change counts as a turn only if strictly between these bounds, which handles
	 * wrap-around: 350 and 5 differ by 345, so that is not a turn.
	 */
	private static final int MIN_ANGLE = 20;
	private static final int MAX_ANGLE = 340;

	/**
	 * Fixed send interval used when the server does not accept the new coordinate mode or the
	 * server connection is down.
	 */
	private static final int SEND_GPS_TIME = 15000;// ms old server value 15000
	private static final int LOSE_LOCATION_TIME = 30000;

	private long lastResetTime;
	private Location lastLocation;

	private Location lastTaximeterLocation;
	private Context context;
	private Location lastSendLocation;
	private int usedSatellitesCount = 0;

	private long sendTime;
	private UpdateValueListener gpsConnectListener;
	private CommonLocationListener locationListener;
	private IMyLocationConsumer iMyLocationConsumer;
	private TaximeterData taximeterData;

	private boolean wasNewLocation = false;
	/**
	 * Set when the loss sound plays, so the next timer tick that sees a fresh fix plays the
	 * new-location sound instead of onLocationChanged.
	 */
	private boolean needSoundNewLoacation = false;

	/**
	 * Fires one loss period after a tick found no fresh fix, unless a later tick that sees a fix
	 * removes the message first.
	 */
	private Handler loseLocationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			needSoundNewLoacation = true;
			SoundWrapper.getInstance().playEvent(SoundEvents.LoseLocation);
			if (gpsConnectListener != null)
				gpsConnectListener.update(isGPSConnect());
		}
	};

	/**
	 * Recreates the listener if disconnect left none, then tries to send; without both location
	 * permissions the tick does nothing.
	 */
	private EverySecTimer sendTimer = new EverySecTimer(MIN_SEND_GPS_TIME) {
		@Override
		public void onTick() {
			if (!Core.notPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					&& !Core.notPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				if (locationListener == null) {
					connect();
				}

				sendLocationInServer();
			}
		}
	};

	private EverySecTimer locationManagerTimer = new EverySecTimer(LOSE_LOCATION_TIME) {

		@Override
		public void onTick() {

			if (!Core.notPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					&& !Core.notPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				if (isNeedResetAGPS()) {
					resetAGPS();
				}

				if (wasNewLocation) { // если данные о локации пришли за последние 30 сек
					wasNewLocation = false;

					if (loseLocationHandler.hasMessages(0)) {
						loseLocationHandler.removeMessages(0);
					}

					if (needSoundNewLoacation) {
						needSoundNewLoacation = false;
						playNewLocation();

						if (gpsConnectListener != null)
							gpsConnectListener.update(isGPSConnect());
					}

				} else {
					// если в течении 30 сек данных о локации не получали
					if (taximeterData != null) {
						// Passing null as the new location tells the taximeter the fix is lost.
						taximeterData.updateLocation(lastLocation, null);
					}

					// Only the first silent tick after a fix schedules the loss message, because
					// lastLocation is null on later silent ticks.
					if (lastLocation != null) {
						loseLocationHandler.sendEmptyMessageDelayed(0, LOSE_LOCATION_TIME);
					}

					lastLocation = null;
					lastTaximeterLocation = null;
				}
			}
		}
	};

	public GPSLocationManager(Context context, TaximeterData taximeterData) {
		this.context = context;
		this.taximeterData = taximeterData;
		this.lastResetTime = 0;
		sendTimer.start();
		locationManagerTimer.start();
		// A location-preference change reconnects, so switching between Google and standard
		// services takes effect.
		Preferences.setLocationPrefWasChangedHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				connect();
			}
		});
		connect();
	}

	public void setGPSConnectListener(UpdateValueListener gpsConnectListener) {
		this.gpsConnectListener = gpsConnectListener;
		if (gpsConnectListener != null)
			gpsConnectListener.update(isGPSConnect());
	}

	/**
	 * Returns 0 when there is no fix; isExistLocation likewise treats a zero coordinate as no
	 * location.
	 */
	public float getLat() {
		return lastLocation == null ? 0 : (float) lastLocation.getLatitude();
	}

	public float getLon() {
		return lastLocation == null ? 0 : (float) lastLocation.getLongitude();
	}

	public GeoPoint getGeoPoint() {
		return lastLocation == null ? new GeoPoint(0, 0) : new GeoPoint(lastLocation);
	}

	public boolean isGpsOnline() {
		return locationListener != null && locationListener.isGPSProviderEnabled();
	}

	private boolean isExistLocation(Location location) {
		return location != null && location.getLatitude() != 0 && location.getLongitude() != 0;
	}

	/**
	 * A standard listener with a network fix gives standardNetwork, otherwise standardGPS. A
	 * Google listener counts as GPS only with at least three satellites in use.
	 */
	private LocationProvider getProvider() {
		if (locationListener instanceof StandartLocationService && isNetworkProvider(lastLocation))
			return LocationProvider.standardNetwork;

		else if (locationListener instanceof StandartLocationService)
			return LocationProvider.standardGPS;

		else if (usedSatellitesCount >= 3)
			return LocationProvider.googleApiGPS;

		else
			return LocationProvider.googleApiUnknown;
	}

	/**
	 * True exactly when getProvider would return standardGPS or googleApiGPS.
	 */
	private boolean isGPSConnect() {
		return !(locationListener instanceof StandartLocationService && isNetworkProvider(lastLocation))
				&& ((locationListener instanceof StandartLocationService) || usedSatellitesCount >= 3);
	}

	/**
	 * Without an active order any non-null fix may be sent; during an order, network fixes need
	 * the server's AGPS-in-taximeter setting.
	 */
	private boolean checkProvider(Location loc) {
		return loc != null && (!taximeterData.isExistOrder() || isCanUseLocationInOrder(loc));
	}

	private boolean isCanUseLocationInOrder(Location loc) {
		return !isNetworkProvider(loc) || (isNetworkProvider(loc) && ServerSettings.isUseAGPSInTaximeter());
	}

	private boolean isNetworkProvider(Location location) {
		return location != null && "network".equals(location.getProvider());
	}

	private boolean isOldServer() {
		return ServerSettings.isNewCoords() == false;
	}

	/**
	 * The delay is in minutes. The first call only starts the clock. With delay 5 and the last
	 * reset at t, a call at t+6 min gives 6 >= 5, returns true and restarts the clock. A delay of
	 * 0 or less clears the clock.
	 */
	private boolean isNeedResetAGPS() {
		if (Preferences.getDelayResetAGPS() > 0) {

			if (lastResetTime == 0) {
				lastResetTime = Core.getServerCurrentTimeMillis();
				return false;
			} else {
				boolean res = (Core.getServerCurrentTimeMillis() - lastResetTime) / (1000 * 60)
						>= Preferences.getDelayResetAGPS();
				if (res)
					lastResetTime = Core.getServerCurrentTimeMillis();
				return res;
			}

		} else {
			lastResetTime = 0;
			return false;
		}
	}

	@Override
	public void onLocationChanged(Location location, boolean isNewLocation) {
		// The map consumer gets every fix, including old ones and those the filters below reject.
		if (iMyLocationConsumer != null)
			iMyLocationConsumer.onLocationChanged(location, this);

		// Отбрасываем локацию, если она не новая, получена из сети при отключенном AGPS,
		// имеет высокую погрешность или получена из сети при достаточном числе спутников.
		if (!isNewLocation)
			return;
		if (isNetworkProvider(location) && !ServerSettings.isUseAGPS())
			return;

		if (location != null && location.getAccuracy() > RANGE_ACCURACY)
			return;

		if (isNetworkProvider(location) && usedSatellitesCount >= 3)
			return;

		wasNewLocation = true;

		// This is true for null and for non-network fixes, so network fixes reach the taximeter
		// only if the server allows AGPS in the taximeter.
		if (taximeterData != null && isCanUseLocationInOrder(location)) {
			taximeterData.updateLocation(lastTaximeterLocation, location);
			lastTaximeterLocation = location;
		} else if (taximeterData != null && location == null) {
			taximeterData.updateLocation(lastTaximeterLocation, null);
			lastTaximeterLocation = null;
		}

		// The new-location sound plays only on the transition from no location to a location;
		// after the loss sound, the timer's next tick plays it.
		if (lastLocation == null && location != null && !needSoundNewLoacation)
			playNewLocation();

		// Stored even when the taximeter skipped it, so getters, the map and server sends still
		// use it.
		lastLocation = location;
	}

	@Override
	public void onChangedSatellitesCount(int count) {
		// This count also drives getProvider, isGPSConnect and the network-fix rejection in
		// onLocationChanged.
		usedSatellitesCount = count;
		taximeterData.setSatellitesCount(count);
	}

	@Override
	public void onConnectionFailed(boolean isNeedUpdate) {
		if (isNeedUpdate)
			Core.needUpdateGoogleService = true;
		else {
			connectAfterFailed();
		}
	}

	@Override
	public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
		iMyLocationConsumer = myLocationConsumer;
		return true;
	}

	@Override
	public void stopLocationProvider() {
		iMyLocationConsumer = null;
	}

	@Override
	public Location getLastKnownLocation() {
		return lastLocation;
	}

	private void playNewLocation() {
		SoundWrapper.getInstance().playEvent(SoundEvents.NewLocation);
	}

	public void connect() {
		if (Core.notPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				|| Core.notPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			return;
		}

		// Tearing down the previous listener keeps only one listener active.
		disconnect();

		if (Preferences.isUseGoogleService()) {
			locationListener = new MyGoogleApiService(context, this);
		} else {
			locationListener = new StandartLocationService(context, this);
		}

		locationListener.connect(context);
	}

	private void connectAfterFailed() {
		disconnect();
		locationListener = new StandartLocationService(context, this);
		locationListener.connect(context);

		if (!sendTimer.isLaunched()) {
			sendTimer.start();
		}
	}

	private void disconnect() {
		if (locationListener != null) {
			locationListener.destroy();
			locationListener = null;
		}
	}

	/**
	 * checkNeedSend returns true only for a non-null, non-zero lastLocation, so the dereferences
	 * below do not see null.
	 */
	private void sendLocationInServer() {
		if (!checkNeedSend()) {
			return;
		}

		float course = (lastLocation.hasBearing()) ?
				lastLocation.getBearing() : -1f;
		// A missing or out-of-range bearing is sent as -1.
		course = (course < 0 || course > 360) ? -1f : Math.round(course);

		float speed = (lastLocation.hasSpeed()) ?
				lastLocation.getSpeed() : 0;
		// Speed is in m/s; negative values or values above 343 become 0. After rounding it is
		// multiplied by 3.6 for km/h, so 10.4 m/s gives 10, which is sent as 36.0.
		speed = (speed < 0 || speed > 343) ? 0f : Math.round(speed);

		Network.getInstance().sendGPS(
				(float) lastLocation.getLongitude(),
				(float) lastLocation.getLatitude(),
				(float) (speed * 3.6), course,
				getProvider().constantValue
		);

		lastSendLocation = lastLocation;
		sendTime = Core.getServerCurrentTimeMillis();

		if (gpsConnectListener != null) {
			// Parsed as (lastLocation != null && isExistOrder()) ?
			// isCanUseLocationInOrder(lastLocation) : lastLocation != null.
			boolean isConnectGps = lastLocation != null && taximeterData.isExistOrder()
					? isCanUseLocationInOrder(lastLocation) : lastLocation != null;

			gpsConnectListener.update(isConnectGps);
		}
	}

	private boolean checkNeedSend() {
		if (isExistLocation(lastLocation) && checkProvider(lastLocation)) {
			long curTime = Core.getServerCurrentTimeMillis();

			// In the new coordinate mode a send happens after 10 s, on a turn between two non-zero
			// bearings, or once the segment from the last sent fix exceeds MAX_SEND_RANGE.
			if (!isOldServer() && Network.getInstance().isConnectionServer()) {
				if (curTime - sendTime > MAX_SEND_GPS_TIME)
					return true;

				else if (lastLocation.getBearing() != 0 && lastSendLocation.getBearing() != 0 &&
						Math.abs(lastLocation.getBearing() - lastSendLocation.getBearing()) > MIN_ANGLE &&
						Math.abs(lastLocation.getBearing() - lastSendLocation.getBearing()) < MAX_ANGLE)
					return true;

				else if (Utils.segmentLength(lastLocation.getLongitude(), lastLocation.getLatitude(),
						lastSendLocation.getLongitude(), lastSendLocation.getLatitude()) > MAX_SEND_RANGE)
					return true;

			} else {
				if (curTime - sendTime > SEND_GPS_TIME)
					return true;
			}
		}

		return false;
	}

	/**
	 * Asks the Android GPS provider to delete its aiding data, with "all" set to true. This
	 * happens only when the current listener exposes a location manager.
	 */
	private void resetAGPS() {
		if (locationListener != null && locationListener.locationManager != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("all", true);
			locationListener.locationManager.sendExtraCommand("gps", "delete_aiding_data", bundle);
		}
	}

}
