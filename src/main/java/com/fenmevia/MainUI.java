/*
 * Serves as the app's home screen: a grid of actions, a greeting, the chosen city, network and
 * server status, and a sync indicator. On each resume it redraws the status lines, runs a
 * throttled server check and rebuilds the grid, so the login item reads as logout while the
 * session is logged in. The server check runs in a background task that compares server
 * reference-data versions with versions kept in shared preferences. The first time, it seeds the
 * city and gas type tables from bundled raw resources, and later it replaces them from the server
 * when the server's versions are newer. Grid taps go through one dispatcher that gates actions on
 * login, initialization and location permissions, while menu options start a full sync, a forced
 * check or an update download whose progress comes back through the listener callbacks.
 */
package com.fenmevia;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import session.UserSession;
import app.sync.ApiClient;
import app.sync.ApiResponse;
import app.sync.SyncTask;
import update.UpdateManager;
import update.UpdateManager.UpdateListener;
import app.util.AppLog;
import view.LinkClickMovement;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.fenmevia.car.CarListUI;
import com.fenmevia.data.Car;
import com.fenmevia.data.City;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.FuelLog;
import com.fenmevia.data.GasType;
import com.fenmevia.data.User;
import com.fenmevia.fuel.ConsumptionUI;
import com.fenmevia.fuel.FuelLogListUI;
import com.fenmevia.update.FireUpdate;

import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Views are found once in onCreate, and the database helper comes from the OrmLite base activity.
 * The session is the shared singleton read by every status and menu decision.
 */
public class MainUI extends OrmLiteBaseActivity<DatabaseHelper> implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		UpdateListener {

	/**
	 * Request code passed to requestPermissions in onPermissionConfirmed and matched in
	 * onRequestPermissionsResult; results that carry any other code are ignored.
	 */
	final private int permissionRequestCode = 127;
	private TextView syncStatusView;
	private TextView greetingsView;
	private TextView cityView;
	private TextView statusView = null;
	private TextView connStatusView = null;
	private GridView gridView = null;
	private UserSession session = UserSession.getInstance();
	/**
	 * Kept between checks so that a check still running is not started a second time. It is
	 * replaced once finished, because an AsyncTask instance can be executed only once.
	 */
	private StatusCheckTask checkTask = null;
	/**
	 * Created lazily when the first update link reaches onActivityResult, then reused for later
	 * links.
	 */
	private UpdateManager updateManager = null;

	/**
	 * Flat list of pairs, a text resource followed by an icon resource; refreshMenu consumes two
	 * entries per item, so the length must stay even. The text id doubles as the action id in
	 * handleMenuAction, so a new pair needs a matching case there.
	 */
	private int[] gridItems = {R.string.favorites, R.drawable.icon_favorites,
			R.string.nearby, R.drawable.icon_nearby, R.string.inquire,
			R.drawable.icon_inquiry, R.string.car, R.drawable.icon_car,
			R.string.fuelLog, R.drawable.icon_fuel_log, R.string.consumption,
			R.drawable.icon_fuel_stats, R.string.login, R.drawable.icon_login,
			R.string.conf, R.drawable.icon_settings, R.string.about,
			R.drawable.icon_about };
	/**
	 * Start time in ms of the last server check; it stays -1 until one starts, which makes the
	 * first elapsed time larger than the five-minute window.
	 */
	private long lastCheckTime = -1;

	public MainUI() {
	}

	private void openFavorites() {
		Intent intent = new Intent(this, FavUI.class);
		startActivity(intent);
	}

	private void openFuelLogList() {
		Intent intent = new Intent(this, FuelLogListUI.class);
		startActivity(intent);
	}

	/**
	 * Runs the shared sync with the application's ApiClient and this activity's database helper,
	 * reporting progress and outcome in statusView. A successful result recounts pending changes
	 * through refreshStatus.
	 */
	class FullSyncTask extends SyncTask {

		protected FullSyncTask() {
			super(((ClientApp) getApplication()).getApiClient(), getHelper());
		}

		@Override
		protected void onPreExecute() {
			statusView.setText(R.string.inqprogress);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				statusView.setText(R.string.succeed);
				refreshStatus();
			} else {
				statusView.setText(R.string.inqfailed);
			}
		}

		@Override
		protected void onProgressUpdate(String... msgs) {
			// Only the first message of each progress batch is shown.
			statusView.setText(msgs[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private void openInquiryResult() {
		Intent intent = new Intent(this, InqResultUI.class);
		startActivity(intent);
	}

	private void openLogin() {
		Intent intent = new Intent(this, LoginUI.class);
		startActivity(intent);
	}

	/**
	 * Logging out removes the stored username and timestamp, wipes gas station and fuel data, and
	 * nulls the matching update times on the user row so the next sync starts from scratch. When the
	 * data can't be cleared, the user stays logged in and is told so.
	 */
	private void logout() {
		// clear data
		try {
			// The user row is read before the tables are cleared and written back only after both
			// clears, so a clear that throws leaves the stored update times untouched.
			User user = getHelper().getUser();
			getHelper().clearGasStationData();
			user.setFavUpdateTime(null);

			getHelper().clearFuelData();
			user.setCarUpdateTime(null);
			user.setFuelLogUpdateTime(null);

			getHelper().getUserDao().update(user);
		} catch (SQLException e) {
			Log.e("FP_YLP", e.getMessage(), e);
			showToast(getString(R.string.logout_failed));
			return;
		}

		// The same preferences file also holds the reference-data versions, the city choice and
		// the privacy flag; only the two login keys are removed, so cached cities and gas types
		// survive a logout.
		SharedPreferences sharedPrefs = getSharedPreferences("fenmevia", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove("username");
		editor.remove("user_timestamp");
		editor.commit();

		session.clear();

		// Runs after session.clear so the grid label flips from logout back to login.
		refreshMenu();
		refreshStatus();
	}

	private void openNearby() {
		Intent intent = new Intent(this, NearbyUI.class);
		startActivity(intent);
	}

	private void openUpdate() {
		Intent intent = new Intent(this, FireUpdate.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Rebuilds the grid from gridItems on every call. While logged in, the login entry is swapped
	 * for logout, so a tap then reaches the logout case. Example: 18 entries give 9 items, with k
	 * starting at 0, 2, 4 and so on up to 16.
	 */
	private void refreshMenu() {
		// ArrayList into which we will put HashMaps
		ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();

		// HashMap to put into ArrayList
		HashMap<String, Object> map;
		int textId = 0;
		int imageId = 0;
		int recordIndex = 0;

		for (int k = 0; k < gridItems.length; k = recordIndex) {
			map = new HashMap<String, Object>();

			textId = gridItems[k++];
			if (textId == R.string.login && this.session.isLoggedIn()) {
				textId = R.string.logout;
			}
			// ItemID carries the action id that onItemClick reads back; only ItemImage and
			// ItemText are bound to the item layout.
			map.put("ItemID", textId);
			map.put("ItemText", getText(textId));

			imageId = gridItems[k++];
			map.put("ItemImage", imageId);

			recordIndex = k;
			menuItems.add(map);
		}
		// Instantiate a generic SimpleAdapter with a layout and bind it to
		// the GridView.
		SimpleAdapter adapter = new SimpleAdapter(this, menuItems,
				R.layout.main_item, new String[] { "ItemImage", "ItemText" },
				new int[] { R.id.ItemImage, R.id.ItemText });
		gridView.setAdapter(adapter);
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void showAbout() {
		// The about text is a format string whose placeholder receives the session's version.
		String msg = getString(R.string.about_content);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(String.format(msg, session.getVersion()));
		dialog.setTitle(R.string.prompt);

		dialog.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		dialog.create().show();
	}

	/**
	 * Writes the greeting and the sync line. While logged in, the sync line is highlighted when
	 * any car or fuel log has a non-null date field or a deleted status. Otherwise it shows the
	 * user row's fuel log update time, or the not-synchronized text when that time is null.
	 */
	private void refreshStatus() {
		if (this.session.isLoggedIn()) {
			greetingsView.setText(this.session.getUsername());
		} else {
			greetingsView.setText(R.string.welcome);
		}

		User user = null;
		Date lastSync = null;
		int cnt = 0;
		// Normal colour by default; only the pending case switches it to highlight.
		int color = getResources().getColor(R.color.normal);
		if (this.session.isLoggedIn()) {
			try {
				// count records not yet synchronized, then read the last sync date
				List<Car> carList = getHelper().getCarDao()
						.queryBuilder().where()
						.isNotNull(Car.DATE_FIELD_NAME).query();
				if (carList != null && !carList.isEmpty()) {
					cnt += carList.size();
				}

				// A record that matches both queries is counted twice; the count is only tested
				// for being above zero.
				carList = getHelper().getCarDao().queryForEq(
						Car.STATUS_FIELD_NAME, Car.STATUS_DELETED);
				if (carList != null && !carList.isEmpty()) {
					cnt += carList.size();
				}

				List<FuelLog> list = getHelper().getFuelLogDao()
						.queryBuilder().where()
						.isNotNull(FuelLog.DATE_FIELD_NAME).query();
				if (list != null && !list.isEmpty()) {
					cnt += list.size();
				}

				list = getHelper().getFuelLogDao().queryForEq(FuelLog.STATUS_FIELD_NAME, FuelLog.STATUS_DELETED);
				if (list != null && !list.isEmpty()) {
					cnt += list.size();
				}

				user = getHelper().getUser();
				// If a query throws, the count collected so far is still used and lastSync stays
				// null, which shows the "not synchronized" text when nothing is pending.
				lastSync = user.getFuelLogUpdateTime();
			} catch (SQLException e) {
				Log.w("FP_YLP", e.getMessage(), e);
			}

			if (cnt > 0) {
				syncStatusView.setText(R.string.synchronize_needed);
				color = getResources().getColor(R.color.highlight);
			} else {
				String template = getString(R.string.last_sync_time);
				if (lastSync != null) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							getString(R.string.date_format_cn));
					syncStatusView.setText(String.format(template, sdf.format(lastSync)));
				} else {
					syncStatusView.setText(R.string.have_not_synchronized);
				}
			}
		} else {
			syncStatusView.setText(R.string.not_login);
		}
		syncStatusView.setTextColor(color);
	}

	/**
	 * force forces a check. Without it, once the session is initialized, a check within five
	 * minutes of the last one is skipped: 1000 * 60 * 5 = 300000 ms.
	 */
	private void checkServerStatus(boolean force) {
		// An unreachable network ends the check before any throttling, so lastCheckTime is not
		// updated.
		if (checkNetwork() == false) {
			statusView.setText(R.string.connect_fail);
			return;
		}

		// Example: a last check at 1,000,000 ms and a current time of 1,200,000 ms give 200,000,
		// which falls inside the window, so nothing runs.
		if (!force && session.isInitialized()) {
			long sinceLastCheck = System.currentTimeMillis() - this.lastCheckTime;
			if (sinceLastCheck < 1000 * 60 * 5) {
				return;
			}
		}
		if (checkTask == null) {
			checkTask = new StatusCheckTask();
		}

		// A PENDING task, created but never executed, falls through to execute; a RUNNING one is
		// left alone.
		AsyncTask.Status taskStatus = checkTask.getStatus();
		if (taskStatus == AsyncTask.Status.RUNNING) {
			AppLog.debug("CheckStatusTask is running");
			return;
		} else if (taskStatus == AsyncTask.Status.FINISHED) {
			checkTask = new StatusCheckTask();
		}
		checkTask.execute();
		// The window is measured from when a check starts, not from when it ends.
		this.lastCheckTime = System.currentTimeMillis();
	}

	private void openCarList() {
		Intent intent = new Intent(this, CarListUI.class);
		startActivity(intent);
	}

	private void openConfig() {
		Intent i = new Intent(this, ConfigUI.class);
		startActivity(i);
	}

	private void openConsumption() {
		Intent i = new Intent(this, ConsumptionUI.class);
		startActivity(i);
	}

	/**
	 * Background check that posts a status request, then refreshes the city and gas type tables
	 * when the server reports newer versions than those stored. onPostExecute marks the session
	 * initialized only on a result of 4.
	 */
	class StatusCheckTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			ApiClient apiClient = ((ClientApp) getApplication())
					.getApiClient();
			// Starting result; it is kept when the request fails, when version_status is 3, or
			// when both versions end above zero.
			int status = 4;
			HashMap<String, Object> requestParams = buildStatusParams();
			ApiResponse response = apiClient.postJson("/service/ref-status.html", requestParams);
			if (response != null && response.isSuccess()) {
				int versionStatus = response.getIntField("version_status");
				if (versionStatus == 3) {
					publishProgress(getString(R.string.versionNotSupport));
					return status;
				}
				publishProgress(getString(R.string.connected));

				int cityVersion = response.getIntField("cversion");
				int gasVersion = response.getIntField("gversion");

				// Both loaders seed from bundled raw data when no version is stored, so a fresh
				// install gets local tables before any server download.
				int cityCurrVersion = loadCityVersion();
				int gasCurrVersion = loadGasVersion();
				// Example: a stored city version of 2 and a server cversion of 5 fetch and store
				// the city list; equal versions skip the request.
				if (cityCurrVersion < cityVersion) {
					publishProgress("更新城市数据");
					requestParams = buildCityParams();
					ApiResponse cityResponse = apiClient.postJson(
							"/service/ref-city.html", requestParams);
					// saveCities returns the stored version or -1, so a failed download turns the
					// result into 3 below.
					cityCurrVersion = saveCities(cityResponse);
				}
				// gas
				if (gasCurrVersion < gasVersion) {
					publishProgress("更新油牌号数据");
					requestParams = buildGasParams();
					ApiResponse gasResponse = apiClient.postJson(
							"/service/ref-gas.html", requestParams);
					gasCurrVersion = saveGasTypes(gasResponse);
				}

				// Zero or below means a table was never loaded, either from the bundle or from the
				// server.
				if (cityCurrVersion <= 0 || gasCurrVersion <= 0) {
					status = 3;
				}
			} else {
				publishProgress(getString(R.string.connect_fail));
			}
			return status;
		}

		/**
		 * The three builders differ only in rid. Each one reads the session on the background
		 * thread and sends the same identity and device fields.
		 */
		private HashMap<String, Object> buildStatusParams() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			UserSession session = UserSession.getInstance();
			params.put("rid", "12");
			params.put("username", session.getUsername());
			params.put("login_time", session.getLoginTime());
			params.put("version", session.getVersion());
			params.put("system_info", ((ClientApp) getApplication())
					.getDeviceInfo());
			params.put("checksum", "0");

			return params;
		}

		private HashMap<String, Object> buildCityParams() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			UserSession session = UserSession.getInstance();
			params.put("rid", "10");
			params.put("username", session.getUsername());
			params.put("login_time", session.getLoginTime());
			params.put("version", session.getVersion());
			params.put("system_info", ((ClientApp) getApplication())
					.getDeviceInfo());
			params.put("checksum", "0");

			return params;
		}
		
		private HashMap<String, Object> buildGasParams() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			UserSession session = UserSession.getInstance();
			params.put("rid", "11");
			params.put("username", session.getUsername());
			params.put("login_time", session.getLoginTime());
			params.put("version", session.getVersion());
			params.put("system_info", ((ClientApp) getApplication())
					.getDeviceInfo());
			params.put("checksum", "0");

			return params;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Any other result leaves the session uninitialized, so the next non-forced resume
			// checks again regardless of the five-minute window.
			if (result == 4) {
				session.markInitialized();
				statusView.setText("您好，达人");
			} else {
				statusView.setText("数据未初始化");
			}
		}

		@Override
		protected void onProgressUpdate(String... msgs) {
			statusView.setText(msgs[0]);
		}

		@Override
		protected void onCancelled() {
			statusView.setText("数据初始化过程被取消");
		}

		@Override
		protected void onPreExecute() {
			// Clears a leftover initializing flag before the request; the connecting text stays
			// until the first progress message.
			if (session.isInitializing()) {
				session.resetInitializing();
			}
			statusView.setText(R.string.connecting);
		}
	}

	@Override
	public void onClick(View v) {
		// Only syncStatusView registers this listener, so its view id is what reaches
		// handleMenuAction.
		int viewId = v.getId();
		handleMenuAction(viewId);
	}

	/**
	 * Grid items pass their text resource id and the sync status text passes its view id, so both
	 * id kinds share this switch. notLoggedIn is reported in preference to initializing.
	 */
	private void handleMenuAction(int viewId) {
		boolean initializing = false;
		boolean notLoggedIn = false;
		switch (viewId) {
		case R.id.syncStatusTxt:
			// A new task is created for each tap, since an AsyncTask instance runs only once.
			FullSyncTask sync = new FullSyncTask();
			sync.execute();
			break;
		case R.string.favorites:
			if (session.isInitializing()) {
				initializing = true;
				break;
			}
			if (session.isLoggedIn() == true) {
				openFavorites();
			} else {
				notLoggedIn = true;
			}
			break;
		case R.string.nearby:
			// Returns at once when permissions are missing, so neither toast shows; the permission
			// dialog is the feedback instead.
			if (!hasPermissions()) {
				return;
			}
			if (session.isInitializing()) {
				initializing = true;
				break;
			}
			openNearby();
			break;
		case R.string.inquire:
			if (!hasPermissions()) {
				return;
			}
			if (session.isInitializing()) {
				initializing = true;
				break;
			}
			openInquiryResult();
			break;
		case R.string.car:
			if (session.isInitializing()) {
				initializing = true;
				break;
			}
			if (session.isLoggedIn() == true) {
				openCarList();
			} else {
				notLoggedIn = true;
				break;
			}
			break;
		case R.string.fuelLog:
			if (session.isInitializing()) {
				initializing = true;
				break;
			}
			if (session.isLoggedIn() == true) {
				openFuelLogList();
			} else {
				notLoggedIn = true;
				break;
			}
			break;
		case R.string.consumption:
			if (session.isInitializing()) {
				initializing = true;
				break;
			}
			if (session.isLoggedIn() == true) {
				openConsumption();
			} else {
				notLoggedIn = true;
				break;
			}
			break;
		case R.string.login:
			if (session.isInitializing()) {
				initializing = true;
				break;
			}
			openLogin();
			break;
		// Reached only while logged in, because refreshMenu substitutes this id for login in that
		// state.
		case R.string.logout:
			confirmLogout();
			break;
		case R.string.conf:
			openConfig();
			break;
		case R.string.about:
			showAbout();
			break;
		default:
			break;
		}
		if (notLoggedIn) {
			Toast.makeText(this, R.string.not_login, Toast.LENGTH_SHORT)
					.show();
		} else if (initializing) {
			Toast.makeText(this, R.string.initializing, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void confirmLogout() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.logout_confirm);
		dialog.setTitle(R.string.prompt);

		dialog.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainUI.this.logout();
						dialog.dismiss();
					}
				});
		dialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.create().show();
	}

	/**
	 * The window feature has to be requested before setContentView, which is why it comes first.
	 * The privacy dialog appears on every creation while the accepted key is absent; the key's
	 * value is not checked.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.main);
		syncStatusView = (TextView) findViewById(R.id.syncStatusTxt);
		syncStatusView.setOnClickListener(this);
		greetingsView = (TextView) findViewById(R.id.greetingsTxt);

		cityView = (TextView) findViewById(R.id.cityTxt);
		statusView = (TextView) findViewById(R.id.statusTxt);
		connStatusView = (TextView)findViewById(R.id.connStatusTxt);

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(this);

		if(!getSharedPreferences("fenmevia", Context.MODE_PRIVATE).contains("privacy_accepted")) {
			showPrivacyDialog();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		@SuppressWarnings("unchecked")
		HashMap<String, Integer> map = (HashMap<String, Integer>) parent
				.getItemAtPosition(position);

		// Only ItemID is read, and it holds an Integer, so the unchecked cast does not touch the
		// CharSequence stored under ItemText.
		int itemId = map.get("ItemID");
		handleMenuAction(itemId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.update:
			openUpdate();
			break;
		case R.id.synchronize:
			// Starts the same sync as tapping the sync status line.
			FullSyncTask sync = new FullSyncTask();
			sync.execute();
			break;
		case R.id.checkNetwork:
			// force bypasses the five-minute throttle but not the network check.
			checkServerStatus(true);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		AppLog.debug(requestCode + "," + permissions.length);
		// Only denied location permissions raise a toast; other denials are just logged.
		if (requestCode == this.permissionRequestCode) {
			for (int i = 0; i < permissions.length; i++) {
				AppLog.debug(requestCode + "," + permissions[i] + ","
						+ grantResults[i]);
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					// 权限没有被授予
					if (isLocationPermission(permissions[i])) {
						showToast("请提供必要的定位权限");
					}
				}
			}
		}
	}

	// request update resource
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// request app update link
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			// Request code 1 matches openUpdate, and the update screen returns the download link
			// in the updateLink extra.
			String link = data.getStringExtra("updateLink");
			if (link != null) {
				if (updateManager == null) {
					updateManager = new UpdateManager();
				}
				// Registered for each link so that download callbacks reach onDownloadProgress,
				// onDownloadFailed and onDownloadFinished.
				updateManager.registerListener(this);
				updateManager.download(link);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns false only when a dialog was shown because at least one location permission is
	 * missing. A missing storage permission on its own returns true and lets the action proceed.
	 */
	private boolean hasPermissions() {
		boolean granted = true;
		int requested = requestLocationPermissions();
		if (requested > 0) {
			granted = false;
		}
		return granted;
	}

	/**
	 * Adds both location permissions when they are not granted, and adds storage through
	 * checkAndAddPermission when it is missing and needs no rationale. The dialog, and a non-zero
	 * return equal to the list size, happen only when a location permission is in the list.
	 * Example: fine location missing plus storage missing gives a list of 2 and returns 2.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private int requestLocationPermissions() {
		int requested = 0;
		ArrayList<String> permissionsList = new ArrayList<String>();

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		StringBuffer sb = new StringBuffer();
		boolean storageGrantedOrExplained = checkAndAddPermission(permissionsList,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (storageGrantedOrExplained) {
			sb.append("Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n");
		}

		AppLog.debug(sb.toString());

		int permissionSize = permissionsList.size();
		if (permissionSize > 0) {
			if (containsLocationPermission(permissionsList)) {
				// 请求权限方法
				showPermissionDialog(permissionsList);
				requested = permissionsList.size();
			}
		}

		return requested;
	}

	private boolean containsLocationPermission(List<String> permissionsList) {
		boolean found = false;
		for (String permission : permissionsList) {
			if (isLocationPermission(permission)) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Either location permission counts; this decides both whether to ask and which denials get a
	 * toast.
	 */
	private boolean isLocationPermission(String permission) {
		return Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)
				|| Manifest.permission.ACCESS_FINE_LOCATION.equals(permission);
	}

	private void showPermissionDialog(
			final ArrayList<String> permissionsList) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.request_permission_confirm);
		dialog.setTitle(R.string.prompt);

		dialog.setPositiveButton(R.string.confirm,
				(dialog1, which) -> onPermissionConfirmed(permissionsList, dialog1, which));
		dialog.setNegativeButton(R.string.cancel,
				(dialog1, which) -> dialog1.dismiss());
		dialog.create().show();
	}

	/**
	 * The system reports the outcome asynchronously in onRequestPermissionsResult. The tapped
	 * action is not retried, so the user taps again after granting.
	 */
	private void onPermissionConfirmed(ArrayList<String> permissionsList, DialogInterface dialog, int which) {
		String[] arrPermissionsList = permissionsList
				.toArray(new String[permissionsList.size()]);
		requestPermissions(
				arrPermissionsList, permissionRequestCode);
		dialog.dismiss();
	}

	/**
	 * Adds the permission to the list when it is neither granted nor in need
	 * of a rationale.
	 *
	 * @return true if the permission is granted or a rationale should be shown
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkAndAddPermission(ArrayList<String> permissionsList,
			String permissionName) {
		boolean grantedOrExplained = true;
		if (checkSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED) {
			// 进入到这里代表没有权限.
			if (shouldShowRequestPermissionRationale(permissionName)) {

			} else {
				permissionsList.add(permissionName);
				grantedOrExplained = false;
			}
		}
		return grantedOrExplained;
	}

	/**
	 * Also writes connStatusView: the unavailable text when there is no active network, type and
	 * reason when the network is not available, and otherwise the type name.
	 */
	private boolean checkNetwork() {
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		if (info == null) {
			connStatusView.setText(R.string.network_na);
			return false;
		} else {
			if (!info.isAvailable()) {
				connStatusView.setText(info.getTypeName() + "," + info.getReason());
				return false;
			}
		}

		connStatusView.setText(info.getTypeName());
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			getHelper().getUser();
		} catch (SQLException e) {
			Log.e("FP_YLP", e.getMessage(), e);
		}

		SharedPreferences prefs = getSharedPreferences("fenmevia", Context.MODE_PRIVATE);
		// Province and city fall back to string resources until the user has chosen them.
		String province = prefs.getString("province",
				getString(R.string.default_province));
		String city = prefs.getString("city", getString(R.string.default_city));
		cityView.setText(province + "->" + city);

		// Runs before the server check, so the sync line reflects local data even when the network
		// is down.
		refreshStatus();

		checkServerStatus(false);

		refreshMenu();
	}

	/**
	 * Reads the whole resource in one call sized by available() and decodes it as UTF-8. Any
	 * exception is logged, and the content assigned so far is returned.
	 */
	private String readRawResource(int resource) {
		AppLog.debug("getFromRaw: " + resource);
		String content = "";
		try {
			InputStream is = getResources().openRawResource(resource);

			int size = is.available();
			byte[] buffer = new byte[size];

			is.read(buffer);
			content = new String(buffer, "UTF-8");

			is.close();
		} catch (Exception e) {
			AppLog.warn(e.getMessage(), e);
		}

		return content;
	}

	/**
	 * Replaces the city table with the response's city_list and stores cversion as city_version
	 * only after every insert succeeds. Returns that version, or -1 for a null or unsuccessful
	 * response or a database error. Example: a cversion of 5 with three cities clears the table,
	 * inserts three rows and returns 5.
	 */
	private int saveCities(ApiResponse r) {
		int version = -1;
		if (r == null)
			return version;

		if (r.isSuccess()) {
			int newVersion = r.getIntField("cversion");
			List<City> newCities = r.getObjectList("city_list", new City());
			try {
				// A failed insert after this clear leaves city_version unchanged, so the next
				// check still sees an older version and downloads again.
				getHelper().clearCity();
				Dao<City, Integer> dao = getHelper().getCityDao();
				for (City c : newCities) {
					dao.create(c);
				}

				SharedPreferences sharedPrefs = getSharedPreferences("fenmevia", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putInt("city_version", newVersion);
				editor.commit();
				version = newVersion;
			} catch (SQLException e) {
				AppLog.error(e.getMessage(), e);
			}
		}
		return version;
	}

	/**
	 * Mirrors saveCities, using gas_type_list, gversion and gas_version.
	 */
	private int saveGasTypes(ApiResponse r) {
		int version = -1;
		if (r == null)
			return version;

		if (r.isSuccess()) {
			int newVersion = r.getIntField("gversion");
			List<GasType> gasTypes = r.getObjectList("gas_type_list",
					new GasType());
			AppLog.debug("gasList size " + gasTypes.size());
			try {
				getHelper().clearGasType();
				Dao<GasType, Integer> dao = getHelper().getGasTypeDao();
				for (GasType gt : gasTypes) {
					dao.create(gt);
					AppLog.debug("gas type created");
				}

				SharedPreferences sharedPrefs = getSharedPreferences("fenmevia",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putInt("gas_version", newVersion);
				editor.commit();
				version = newVersion;
			} catch (SQLException e) {
				AppLog.warn(e.getMessage(), e);
			}
		}
		return version;
	}

	private int loadGasVersion() {
		int ver = getSharedPreferences("fenmevia", Context.MODE_PRIVATE).getInt(
				"gas_version", -1);
		// -1 means the data was never loaded. The bundled def_gastypes is then parsed as if it
		// were a server response and saved, so the returned version is the bundled one, or -1 when
		// saving fails.
		if (ver == -1) {
			String jsonStr = readRawResource(R.raw.def_gastypes);
			ver = saveGasTypes(ApiClient.parseResponse(ApiResponse.ofBody(jsonStr)));
		}
		return ver;
	}

	private int loadCityVersion() {
		int ver = getSharedPreferences("fenmevia", Context.MODE_PRIVATE).getInt("city_version", -1);
		// Same seeding rule as loadGasVersion, using def_cities and city_version.
		if (ver == -1) {
			String jsonStr = readRawResource(R.raw.def_cities);
			ver = saveCities(ApiClient.parseResponse(ApiResponse
					.ofBody(jsonStr)));
		}
		return ver;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDownloadFailed() {
		statusView.setText(getString(R.string.download_failed));
	}

	@Override
	public void onDownloadProgress(int progress) {
		// The downloading string is a format string that receives the progress value.
		statusView.setText(String.format(getString(R.string.downloading), progress));
	}

	@Override
	public void onDownloadFinished() {
		statusView.setText(getString(R.string.download_finished));
		// The activity finishes only when this screen started the download through
		// onActivityResult.
		if (updateManager != null) {
			finish();
			updateManager.unregisterListener(this);
		}
	}

	private boolean onPrivacyLinkClick(String url) {
		// Opens the tapped link in WebUI and reports the click as handled.
		AppLog.info("onLinkClick: "+url);
		WebUI.startUrl(MainUI.this, url, false);
		return true;
	}

	private void onPrivacyAccepted(DialogInterface dialog, int which) {
		SharedPreferences sharedPrefs = getSharedPreferences("fenmevia", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPrefs.edit();
		// onCreate checks only whether this key is present; the stored 1 is never read.
		editor.putInt("privacy_accepted", 1);
		editor.commit();
		dialog.dismiss();
	}

	private void onPrivacyDeclined(DialogInterface dialog, int which) {
		// Declining closes this activity without storing anything, so the dialog returns on the
		// next creation.
		dialog.dismiss();
		finish();
	}

	/**
	 * Builds the message as HTML with two links and shows it in a TextView, so LinkClickMovement
	 * can route link taps to onPrivacyLinkClick.
	 */
	private void showPrivacyDialog() {
		AppLog.debug("requestPrivacyDialog");
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		final TextView message = new TextView(this);
		StringBuilder sb = new StringBuilder();
		sb.append("\u672c\u5e94\u7528\u5c0a\u91cd\u5e76\u4fdd\u62a4\u6240\u6709\u7528\u6237\u7684\u4e2a\u4eba\u9690\u79c1\u6743\u3002\u4e3a\u4e86\u7ed9\u60a8\u63d0\u4f9b\u66f4\u51c6\u786e\u3001\u66f4\u4e2a\u6027\u5316\u7684\u670d\u52a1\uff0c\u672c\u5e94\u7528\u4f1a\u6309\u7167\u9690\u79c1\u653f\u7b56\u7684\u89c4\u5b9a\u4f7f\u7528\u548c\u62ab\u9732\u60a8\u7684\u4e2a\u4eba\u4fe1\u606f\uff0c\u53ef\u9605\u8bfb ");
		sb.append("<a href=\"").append("http://www.fuelsite.example/agreement.html").append("\">").append("用户协议").append("</a>");
		sb.append(" 和 ");
		sb.append("<a href=\"").append("http://www.fuelsite.example/privacy-policy.html").append("\">").append("隐私政策").append("</a><br>");
		message.setText(Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_COMPACT));
		message.setPaddingRelative(50, 20, 50, 20);

		message.setMovementMethod(new LinkClickMovement(MainUI.this::onPrivacyLinkClick));
		message.setLinksClickable(true);
		message.setAutoLinkMask(Linkify.WEB_URLS);
		dialog.setView(message);
		dialog.setTitle("隐私政策");
		dialog.setPositiveButton("同意，开始使用", MainUI.this::onPrivacyAccepted);
		dialog.setNegativeButton("不同意并退出", MainUI.this::onPrivacyDeclined);

		AlertDialog dlg = dialog.create();
		dlg.show();
	}
}
