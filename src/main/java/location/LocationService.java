/*
 * Turns Android platform location updates into BDLocation objects. Each fix gets its time
 * formatted, a GPS or network type, and an address from the platform Geocoder when one is found.
 * It is then stored as the latest fix and pushed to every registered callback. Callers check
 * hasPermission before startLocating, or use requestLocationUpdates, which does both. This one
 * listener is registered for each provider, so stopLocating ends all subscriptions at once.
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import app.util.AppLog;
import callback.LocationCallback;

import com.baidu.location.BDLocation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes fixes from Android's LocationManager, keeps the last one as a BDLocation and hands each
 * one, with the address found for it, to the registered callbacks.
 */
public class LocationService implements LocationListener {
	private final Context context;
	private final LocationManager locationManager;
	private final Geocoder geocoder;
	/**
	 * Copy-on-write, so a callback may register while a fix is being delivered; the delivery loop
	 * iterates over a snapshot.
	 */
	private final List<LocationCallback> callbacks = new CopyOnWriteArrayList<LocationCallback>();
	/**
	 * Volatile so that readers on other threads see the newest fix. Each BDLocation is fully
	 * filled before it is assigned.
	 */
	private volatile BDLocation lastLocation;

	public LocationService(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.geocoder = new Geocoder(context);
	}

	public void register(LocationCallback callback) {
		// Registering the same callback twice is ignored, so it gets each fix once.
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	/**
	 * Both permissions must be granted; having only coarse access returns false.
	 */
	public boolean hasPermission() {
		return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Listens on every enabled provider; callers check the permission first.
	 */
	public void startLocating() {
		for (String provider : locationManager.getProviders(true)) {
			// Each provider sends at most one update per 5000 ms, and only after 10 metres of
			// movement. Updates are delivered on the main looper whatever thread called this.
			locationManager.requestLocationUpdates(provider, 5000, 10, this, Looper.getMainLooper());
		}
	}

	/**
	 * Does nothing without the permissions, instead of letting the platform's
	 * requestLocationUpdates throw SecurityException.
	 */
	public void requestLocationUpdates() {
		if (hasPermission()) {
			startLocating();
		}
	}

	public void stopLocating() {
		locationManager.removeUpdates(this);
	}

	public BDLocation getLastLocation() {
		return lastLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		BDLocation bd = new BDLocation();
		bd.setLatitude(location.getLatitude());
		bd.setLongitude(location.getLongitude());
		bd.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime())));
		// Any provider other than gps, such as network or passive, is labelled a network fix.
		bd.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? BDLocation.TypeGpsLocation
				: BDLocation.TypeNetWorkLocation);
		// Geocoding runs synchronously on the main looper, before the fix is stored or any
		// callback runs.
		Address address = findAddress(location);
		if (address != null) {
			bd.setAddrStr(address.getAddressLine(0));
		}
		// Stored before the callbacks run, so a callback that calls getLastLocation sees this fix.
		lastLocation = bd;

		for (LocationCallback callback : callbacks) {
			callback.onLocationChanged(bd.getTime(), bd.getLocType(), bd.getAddrStr(), bd.getLatitude(),
					bd.getLongitude());
			// Without an address, callbacks get only onLocationChanged, with a null address
			// string.
			if (address != null) {
				callback.onGetAddrResult(address.getAdminArea(), address.getLocality(),
						address.getSubLocality(), address.getThoroughfare(),
						address.getSubThoroughfare(), address.getAddressLine(0));
			}
		}
	}

	/**
	 * Returns null when no geocoder backend exists, when nothing is found, or when the lookup
	 * throws IOException. Only the first match is requested.
	 */
	private Address findAddress(Location location) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			return found == null || found.isEmpty() ? null : found.get(0);
		} catch (IOException e) {
			AppLog.warn(e.getMessage(), e);
			return null;
		}
	}
}
