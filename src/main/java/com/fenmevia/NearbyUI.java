/*
 * Lists gas stations near the device's current location, paged from a server search, and lets the
 * user open one. On creation it reads the saved gas type and radius, builds the list footer and
 * then opens the inquiry screen. The radius and type that screen returns reset paging and start
 * StationSearchTask. Each search task bumps the page, posts a bounding box built from the location
 * held by ClientApp, and appends the returned stations to the adapter. The list grows page by page
 * until a page comes back empty, and location callbacks only update the two location labels.
 */
package com.fenmevia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.sync.ApiResponse;

import com.baidu.location.BDLocation;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.GasStation;
import com.fenmevia.data.GasType;

import adapter.StationAdapter;

import app.util.AppLog;
import app.util.GeoUtils;
import app.util.NumberFormatter;

import callback.LocationCallback;

import session.UserSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NearbyUI extends OrmLiteBaseActivity<DatabaseHelper> implements //
		OnClickListener, OnItemClickListener, LocationCallback {

	private TextView statusText = null;
	private ImageButton returnButton;
	private TextView crText = null;
	private TextView locText = null;
	private ImageButton refreshButton;
	private TextView gasTypeText = null;
	private TextView distanceText = null;
	private ListView listView;
	private Button showMoreButton;
	private ProgressBar progressBar;

	/**
	 * Created in initListFooter and kept for the activity's life; it holds every station fetched
	 * since the last new inquiry, not just the latest page.
	 */
	private StationAdapter adapter = null;

	/**
	 * Gas type code sent as "gas_type"; starts from the "oilType" preference (default 92) and is
	 * replaced by the inquiry screen's result.
	 */
	private int gasType;
	/**
	 * Search radius in kilometres; starts from the "around" preference (default 5). The inquiry
	 * screen returns it in metres, which onActivityResult divides by 1000.
	 */
	private int distance;

	/**
	 * Last page requested; 0 means none yet. StationSearchTask increments it before sending, so
	 * the first request carries page 1, and a new inquiry resets it to 0.
	 */
	private int page = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.nearby);

		statusText = (TextView) this.findViewById(R.id.statusTxt);

		crText = (TextView) this.findViewById(R.id.crTxt);
		crText.setOnClickListener(this);

		locText = (TextView) this.findViewById(R.id.locTxt);
		locText.setOnClickListener(this);

		gasTypeText = (TextView) this.findViewById(R.id.gasTypeTxt);
		distanceText = (TextView) this.findViewById(R.id.distanceTxt);

		refreshButton = (ImageButton) this.findViewById(R.id.refreshBtn);
		refreshButton.setOnClickListener(this);

		returnButton = (ImageButton) this.findViewById(R.id.nearbyReturn);
		returnButton.setOnClickListener(this);

		listView = (ListView) this.findViewById(R.id.nearbyList);
		listView.setOnItemClickListener(this);
		((ClientApp) getApplication()).registerLocationCallback(this);

		SharedPreferences preferences = this.getSharedPreferences(
				"fenmevia", Activity.MODE_PRIVATE);
		gasType = preferences.getInt("oilType", 92);
		distance = preferences.getInt("around", 5);

		// Must run before any search task, since it creates the adapter, progress bar and "show
		// more" button that the tasks touch.
		initListFooter();

		(new OpenInquiryTask()).execute();
	}

	/**
	 * Appends the page to the adapter rather than replacing it, so the status count is the total
	 * across pages; a null page adds nothing. The adapter also gets the current coordinates, when
	 * known, before it refreshes.
	 */
	private void displayStations(List<GasStation> response) {
		if (response != null) {
			for (GasStation station : response) {
				adapter.add(station);
			}
		}

		String formatter = this
				.getString(R.string.number_of_gas_station);
		statusText.setText(String.format(formatter, adapter.getCount()));

		BDLocation location = this.getCurrentLocation();
		if (location != null) {
			adapter.setLatitude(location.getLatitude());
			adapter.setLongitude(location.getLongitude());
		}

		adapter.notifyDataSetChanged();
	}

	private void openStation(GasStation station) {
		Intent intent = new Intent(NearbyUI.this, StationUI.class);
		intent.putExtra("station", station);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		ClientApp app = (ClientApp) this.getApplication();
		// Until location use is agreed, this asks for it instead of starting updates.
		if (!app.isLocationAgreed()) {
			app.requestLocationPermission(this);
		} else {
			app.startLocationIfAgreed();
		}
	}

	/**
	 * Builds the search request: a box around the current position whose half-width is the radius,
	 * plus page, gas type and session fields. Without a location fix the box is centred on 0,0.
	 */
	private HashMap<String, Object> buildInquiryParams() {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("rid", "101");
		params.put("sort", "A");
		params.put("loc_type", "B");
		params.put("gas_type", gasType);

		double latitude = 0, longitude = 0;
		BDLocation location = this.getCurrentLocation();
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		AppLog.debug("formatInqVal location: "
				+ NumberFormatter.format(latitude) + ","
				+ NumberFormatter.format(longitude));

		// 距离单位为米
		double stepLng = GeoUtils.distanceToLongitudeDegrees(distance * 1000,
				latitude);
		// Both conversions are given the latitude; the kilometre radius times 1000 is metres, e.g.
		// the default 5 becomes 5000 m on each side of the centre.
		double stepLat = GeoUtils.metersToDegrees(distance * 1000, latitude);

		params.put("lng_min", String.valueOf(longitude - stepLng));
		params.put("lng_max", String.valueOf(longitude + stepLng));
		params.put("lat_min", String.valueOf(latitude - stepLat));
		params.put("lat_max", String.valueOf(latitude + stepLat));

		params.put("capacity", "10");
		// This is the page already incremented by StationSearchTask.onPreExecute.
		params.put("page", page);

		UserSession session = UserSession.getInstance();
		params.put("username", session.getUsername());
		params.put("login_time", session.getLoginTime());

		params.put("version", session.getVersion());
		params.put("checksum", "0");

		return params;
	}

	/**
	 * Looks up the display name of gasType in the local GasType table. A negative code or a
	 * database error gives "", a code with no row gives "N/A", and several matching rows give the
	 * first one.
	 */
	private String getGasTypeName() {
		if (gasType < 0) {
			return "";
		}

		try {
			Dao<GasType, Integer> gasTypeDao = this.getHelper()
					.getGasTypeDao();
			final List<GasType> gasTypes = gasTypeDao.queryForEq("type",
					gasType);
			if (gasTypes != null && !gasTypes.isEmpty()) {
				return gasTypes.get(0).getLongName();
			}
			return "N/A";
		} catch (SQLException e) {
			Log.e("FP_YLP", e.getMessage(), e);
		}
		return "";
	}

	private BDLocation getCurrentLocation() {
		return ((ClientApp) getApplication()).getLocation();
	}

	/**
	 * The inquiry task.
	 * 
	 */
	class StationSearchTask extends
			AsyncTask<String, String, List<GasStation>> {

		protected StationSearchTask() {
		}

		/**
		 * Disables refresh and hides "show more" so the footer shows only the spinner while the
		 * request runs; also moves to the next page.
		 */
		@Override
		protected void onPreExecute() {
			NearbyUI.this.statusText.setText(R.string.inqprogress);
			NearbyUI.this.refreshButton.setEnabled(false);
			NearbyUI.this.showMoreButton.setVisibility(View.GONE);
			NearbyUI.this.progressBar.setVisibility(View.VISIBLE);

			NearbyUI.this.page++;
		}

		@Override
		protected List<GasStation> doInBackground(String... params) {
			// Runs off the main thread; a null or unsuccessful response publishes the failure text
			// and returns null.
			ApiResponse response = ((ClientApp) NearbyUI.this.getApplication())
					.getApiClient().postJson("/service/gs-nearby.html", //
							NearbyUI.this.buildInquiryParams());
			if (response != null && response.isSuccess()) {
				return response.getObjectList("stations",
						new GasStation());
			} else {
				this.publishProgress(NearbyUI.this
						.getString(R.string.inqfailed));
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			NearbyUI.this.statusText.setText(values[0]);
		}

		/**
		 * Restores the footer controls as if the task had ended, without adding stations.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			NearbyUI.this.refreshButton.setEnabled(true);
			NearbyUI.this.showMoreButton.setVisibility(View.VISIBLE);
			NearbyUI.this.progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(List<GasStation> response) {
			NearbyUI.this.displayStations(response);
			NearbyUI.this.refreshButton.setEnabled(true);
			// An empty or failed page hides "show more", which ends paging until a new inquiry.
			if (response != null && !response.isEmpty()) {
				NearbyUI.this.showMoreButton.setVisibility(View.VISIBLE);
			} else {
				NearbyUI.this.showMoreButton.setVisibility(View.GONE);
			}
			NearbyUI.this.progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the inquiry screen once the task has run.
	 * 
	 */
	class OpenInquiryTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String response) {
			NearbyUI.this.startInquiryActivity();
		}
	}

	/**
	 * Opens the inquiry screen with request code 10, passing the current type and radius only when
	 * they are positive; onActivityResult handles its answer.
	 */
	private void startInquiryActivity() {
		Intent intent = new Intent(NearbyUI.this, NearbyInqUI.class);
		if (gasType > 0) {
			intent.putExtra("gas_type", gasType);
		}
		if (distance > 0) {
			intent.putExtra("distance", distance);
		}
		startActivityForResult(intent, 10);
	}

	/**
	 * Builds the footer: a centred row with a hidden spinner and a hidden "show more" button,
	 * which runs the next-page search.
	 */
	private void initListFooter() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		LinearLayout innerLayout = new LinearLayout(this);
		innerLayout.setOrientation(LinearLayout.HORIZONTAL);

		progressBar = new ProgressBar(this);
		progressBar.setPadding(0, 0, 15, 0);
		innerLayout.addView(progressBar, params);
		progressBar.setVisibility(View.GONE);

		showMoreButton = new Button(this);
		showMoreButton.setText(R.string.show_more);
		showMoreButton.setGravity(Gravity.CENTER_VERTICAL);
		showMoreButton.setVisibility(View.GONE);
		innerLayout.addView(showMoreButton, params);

		innerLayout.setGravity(Gravity.CENTER);
		LinearLayout outerLayout = new LinearLayout(this);
		outerLayout.addView(innerLayout, params);

		outerLayout.setGravity(Gravity.CENTER);

		List<GasStation> dataList = new ArrayList<GasStation>();
		adapter = new StationAdapter(NearbyUI.this, R.layout.inqresitem,
				dataList);

		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(outerLayout);
		showMoreButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				(new StationSearchTask()).execute();
			}
		});
		listView.setAdapter(adapter);
	}

	/**
	 * Updates the type and radius labels, then searches for the next page.
	 */
	private void startSearch() {
		Log.d("FP_YLP", gasType + "," + distance + "," + this.getGasTypeName());
		gasTypeText.setText(this.getGasTypeName());
		distanceText.setText("" + distance);
		(new StationSearchTask()).execute();
	}

	/**
	 * Request code 10 with both extras clears the list, resets paging to 0 and searches again. Any
	 * other answer to request 10 (cancel, no data, missing extras) shows a message and closes this
	 * screen, and other request codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean hasInq = false;
		switch (requestCode) {
		case 10:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle bundle = data.getExtras();
				if (bundle.containsKey("gas_type")
						&& bundle.containsKey("distance")) {

					adapter.clear();
					adapter.notifyDataSetChanged();
					page = 0;

					gasType = bundle.getInt("gas_type");
					// Converts metres to kilometres with integer division, e.g. 5000 gives 5 and
					// 1500 gives 1.
					distance = bundle.getInt("distance") / 1000;
					startSearch();
					hasInq = true;
				}
			}
			break;
		default:
			return;
		}
		if (!hasInq) {
			this.statusText.setText(R.string.no_inquire_request);
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onLocationChanged(String time, int locType, String address,
			double latitude, double longitude) {
		this.locText.setText(time + "/" + locType + ":" + address);
	}

	@Override
	public void onGetAddrResult(String province, String city, String district,
			String street, String streetNumber, String address) {
		this.crText.setText(address);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Refresh does not search directly; it reopens the inquiry screen, and the search follows
		// from its result.
		case R.id.refreshBtn:
			this.startInquiryActivity();
			break;
		case R.id.crTxt:
		case R.id.locTxt:
			// Shows "longitude,latitude" of the last fix, or an empty toast when there is none.
			BDLocation location = this.getCurrentLocation();
			String msg = "";
			if (location != null) {
				msg = NumberFormatter.format(location.getLongitude()) + ","
						+ NumberFormatter.format(location.getLatitude());
			}
			Toast.makeText(NearbyUI.this, msg, Toast.LENGTH_SHORT).show();
			break;
		case R.id.nearbyReturn:
			finish();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.inquire_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// After this the superclass handles the item, and its result is returned.
		case R.id.inquire:
			this.startInquiryActivity();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		GasStation station = (GasStation) parent
				.getItemAtPosition(position);
		// The footer row with "show more" holds no station.
		if (station != null) {
			openStation(station);
		}
	}
}
