/*
 * Binds gas stations to list rows that show name, address, formatted price and a distance text.
 * The reference point comes from the application's last location when the adapter is built, and
 * the two setters can replace it. Rows are recycled. The distance cell stays empty until both
 * coordinates are known.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.util.GeoUtils;

import com.baidu.location.BDLocation;
import com.fenmevia.ClientApp;
import com.fenmevia.R;
import com.fenmevia.data.GasStation;

import java.util.List;

/**
 * Lists stations with name, address, price and the distance from the position set on it, which
 * starts as the app's last fix.
 */
public class StationAdapter extends ArrayAdapter<GasStation> {
	private final int layoutId;
	/**
	 * Boxed so that null can mean no reference point yet. The constructor leaves both null when
	 * the application has no location, and getView then shows no distance.
	 */
	private Double latitude;
	private Double longitude;

	public StationAdapter(Context context, int layoutId, List<GasStation> stations) {
		super(context, layoutId, stations);
		this.layoutId = layoutId;
		BDLocation location = ((ClientApp) context.getApplicationContext()).getLocation();
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given. Otherwise it inflates a new one without
		// attaching it, because the AdapterView attaches rows itself.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		}
		GasStation station = getItem(position);
		((TextView) row.findViewById(R.id.nameTxt)).setText(station.getName());
		((TextView) row.findViewById(R.id.addrTxt)).setText(station.getAddress());
		((TextView) row.findViewById(R.id.priceTxt)).setText(station.getFormatedPrice());
		// An empty text is set rather than skipped, so a recycled row never keeps an earlier
		// station's distance.
		String distance = "";
		if (latitude != null && longitude != null) {
			// GeoUtils takes longitude before latitude for each of the two points.
			distance = GeoUtils.formatDistance(longitude, latitude, station.getLng(), station.getLat());
		}
		((TextView) row.findViewById(R.id.distanceTxt)).setText(distance);
		return row;
	}
}
