/*
 * Obtains one location fix for an ad layout. requestUpdate starts a BetterLocationManager
 * subclass, and the first non-null fix is written into the layout's mad latitude and longitude,
 * after which updates stop. A timeout also stops updates and sets beTimeout. The layout is held
 * weakly, so a fix that arrives after the layout is gone is dropped.
 */
package jp.co.quatevan.smartphone.sdk.logic;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.lang.ref.WeakReference;

import jp.co.quatevan.smartphone.sdk.QuateVanLayout;
import jp.co.quatevan.smartphone.sdk.common.log.MLog;
import jp.co.quatevan.smartphone.sdk.common.logic.BetterLocationManager;

public class LocationLogic {

	/**
	 * Set only by the timeout callback and never reset in this class.
	 */
	public boolean beTimeout = false;
	/**
	 * True while updates are requested, which keeps requestUpdate from starting a second request.
	 */
	public Boolean requested = false;
	public MLocationManager locationManager;
	public WeakReference<QuateVanLayout> layoutRef;

	public LocationLogic(QuateVanLayout layout) {
		this.layoutRef = new WeakReference<QuateVanLayout>(layout);
	}

	public void updateLocation(Location location) {
		if (location == null) {
			MLog.d("location == null");
			return;
		}

		QuateVanLayout layout = layoutRef.get();
		if (layout == null) {
			MLog.d("QuateVanLayoutが取得できませんでした");
			return;
		}

		layout.mad.latitude = location.getLatitude();
		layout.mad.longitude = location.getLongitude();
		MLog.d("latitude=" + layout.mad.latitude + " longitude=" + layout.mad.longitude);

		// Stopping after the first fix means only one location is recorded per request.
		removeUpdate();
	}

	public void removeUpdate() {
		MLog.d("removeUpdates");
		synchronized (requested) {
			// Cleared before stopping, so a later requestUpdate can start a new request.
			this.requested = false;
		}
		try {
			if (locationManager == null) return;
			locationManager.stop();
		} catch (Exception ex) {
			MLog.e("failed to removeUpdate. " + ex.getMessage());
			MLog.d(" stacktrace", ex);
		}
	}

	public void requestUpdate(Context context) {
		MLog.d("requestUpdate");
		synchronized (requested) {
			if (requested) {
				return;
			}
			this.requested = true;
		}
		try {
			// The manager is created on the first request and reused by later ones.
			if (locationManager == null) {
				locationManager = new MLocationManager((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
				locationManager.setUseLastKnownLocation(false);
			}
			locationManager.start();
		} catch (Exception ex) {
			MLog.e("failed to requestUpdate. " + ex.getMessage());
			MLog.d(" stacktrace", ex);
		}
	}

	/**
	 * Forwards BetterLocationManager callbacks to the enclosing LocationLogic.
	 */
	class MLocationManager extends BetterLocationManager {

		public MLocationManager(LocationManager locationManager) {
			super(locationManager);
		}

		@Override
		public void onLocationProgress(long elapsed) {
			MLog.d("location progress... " + elapsed);
		}

		@Override
		public void onLocationUpdate(Location location, int status) {
			MLog.d("update location.");
			updateLocation(location);
		}

		@Override
		public void onLocationStart() {
		}

		@Override
		public void onLocationTimeout() {
			MLog.d("location timeout.");
			removeUpdate();
			beTimeout = true;
		}

	}

}
