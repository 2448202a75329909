/*
 * Keeps one lazily created GPSUtils that reads positions from the LocationManager and passes each
 * one as a latitude/longitude map to the single listener set by setYGLocationListener.
 * registerLocationClient must run before startLocationClient or stopLocationClient, because those
 * use the manager it stores. Until a listener is set, fixes are dropped.
 */
package cn.valmevex.mydoctor.framework;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's position from Android's LocationManager, reported to one YGLocationListener until
 * stopLocationClient.
 */
public class GPSUtils implements LocationListener {

    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    private static GPSUtils instance;

    private LocationManager locationManager;
    private YGLocationListener ygLocationListener;

    public static synchronized GPSUtils getInstance() {
        if (instance == null) {
            instance = new GPSUtils();
        }
        return instance;
    }

    public void registerLocationClient(Context context) {
        // Uses the application context, so the stored manager is not tied to the passed context.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks every enabled provider for updates, delivered on the main thread.
     */
    public void startLocationClient() {
        for (String provider : locationManager.getProviders(true)) {
            // A minimum time and distance of 0 ask for every fix; only providers enabled at this
            // moment are asked.
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
    }

    public void stopLocationClient() {
        // One call stops all providers, since each one was registered with this same listener
        // object.
        locationManager.removeUpdates(this);
    }

    public void setYGLocationListener(YGLocationListener listener) {
        // Replaces any earlier listener; null stops delivery but leaves the updates running.
        ygLocationListener = listener;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (ygLocationListener != null) {
            Map<String, Double> map = new HashMap<String, Double>();
            map.put(KEY_LATITUDE, location.getLatitude());
            map.put(KEY_LONGITUDE, location.getLongitude());
            ygLocationListener.pushLocation(map);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public interface YGLocationListener {
        void pushLocation(Map<String, Double> location);
    }
}
