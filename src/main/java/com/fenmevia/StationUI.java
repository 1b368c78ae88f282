/*
 * Shows one gas station passed in as the "station" intent extra. It first fills the screen from
 * that object and the local database, then replaces the price rows and remarks with server detail
 * fetched in the background. The buttons open navigation, a rating screen, a favorite toggle or an
 * SMS share. The toggle posts to the server and mirrors the result into the local favorites table.
 * isFav and infos are set on the UI thread and read by the background tasks and by sendSms.
 */
package com.fenmevia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.sync.ApiClient;
import app.sync.ApiResponse;
import model.InfoItem;
import model.RemarkItem;
import model.StationDetail;
import session.UserSession;
import app.util.AppLog;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.utils.OpenClientUtil;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.GasStation;
import com.fenmevia.data.GasType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StationUI extends OrmLiteBaseActivity<DatabaseHelper> implements OnClickListener {

	private TextView nameTxt;
	private TextView companyTxt;
	private TextView addrTxt;
	private ListView infoList;
	private ListView remarkList;
	private TextView statusTxt;
	private Button mapBtn;
	private Button favBtn;
	private Button ratingBtn;
	private Button smsBtn;
	/**
	 * Rows from the latest detail response that had info items, each with "key" (gas type name)
	 * and "value". It stays empty until then, and sendSms falls back to the station's own type and
	 * price while it is empty.
	 */
	private ArrayList<HashMap<String, Object>> infos = new ArrayList<HashMap<String, Object>>();
	private GasStation station;
	/**
	 * Whether the station is in the user's favorites. It picks the endpoint and request id for the
	 * toggle and the local delete/create, and is flipped only by a successful showFavoriteResult.
	 */
	private boolean isFav = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.station);

		nameTxt = (TextView) findViewById(R.id.nameTxt);
		companyTxt = (TextView) findViewById(R.id.companyTxt);
		addrTxt = (TextView) findViewById(R.id.addrTxt);
		infoList = (ListView) findViewById(R.id.infoList);
		remarkList = (ListView) findViewById(R.id.remarkList);
		statusTxt = (TextView) findViewById(R.id.statusTxt);
		mapBtn = (Button) findViewById(R.id.mapBtn);
		mapBtn.setOnClickListener(this);
		favBtn = (Button) findViewById(R.id.favBtn);
		favBtn.setOnClickListener(this);
		ratingBtn = (Button) findViewById(R.id.ratingBtn);
		ratingBtn.setOnClickListener(this);
		smsBtn = (Button) findViewById(R.id.smsBtn);
		smsBtn.setOnClickListener(this);

		Intent i = getIntent();
		station = (GasStation) i.getSerializableExtra("station");
		// Only the presence of the "isFav" extra is checked, not its value. Without it, the
		// station counts as a favorite only for a logged-in user whose local favorites table holds
		// its uid; an SQL error leaves it false.
		if (i.hasExtra("isFav")) {
			isFav = true;
		} else {
			if (UserSession.getInstance().isLoggedIn()) {
				try {
					Dao<GasStation, String> stationDao = getHelper()
							.getGasStationDao();
					if (stationDao.queryForId(station.getUid()) != null) {
						isFav = true;
					}
				} catch (SQLException e) {
					Log.e("FP_YLP", e.getMessage(), e);
				}
			}
		}
		if (isFav) {
			favBtn.setText(R.string.favStationDel);
		}

		nameTxt.setText(station.getName());
		companyTxt.setText(station.getCompany());
		addrTxt.setText(station.getAddress());

		// Shows the price carried by the passed station at once, before the network detail
		// replaces the list.
		showInfoItems();

		((ClientApp) getApplication()).startLocationIfAgreed();

		// The same request is repeated from onActivityResult after a rating is saved.
		new StationDetailTask().execute("/service/gs-detail.html");
	}

	/**
	 * A result of 1 means success and flips isFav and the button label. Any other value, including
	 * the -1 used for no response, keeps the state and reports failure of the attempted action.
	 * For example, isFav true with 1 shows cancel success, relabels to add and sets isFav false.
	 */
	private void showFavoriteResult(int result) {
		if (result == 1) {
			if (isFav) {
				statusTxt.setText(R.string.favorite_cancel_success);
				favBtn.setText(R.string.favStation);
				isFav = false;
			} else {
				statusTxt.setText(R.string.favorite_add_success);
				favBtn.setText(R.string.favStationDel);
				isFav = true;
			}
		} else {
			if (isFav) {
				statusTxt.setText(R.string.favorite_cancel_failed);
			} else {
				statusTxt.setText(R.string.favorite_add_failed);
			}
		}
	}

	private void showStationDetail(String content) {
		// A null or empty body from a failed request shows the query-failed status.
		if (content == null || content.equals("")) {
			statusTxt.setText(R.string.inqfailed);
			return;
		}
		int strId = R.string.inqfailed;
		StationDetail detail = StationDetail.parse(content);
		// Only status "1" counts as success; any other status leaves strId at the failure message.
		// Each list is replaced only when its count is positive, so with zero items the earlier
		// rows and infos stay.
		if (detail.getStatus().equals("1")) {
			if (detail.getInfoCount() > 0) {
				ArrayList<InfoItem> items = detail.getInfoItems();
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				infos.clear();
				for (int i = 0; i < items.size(); i++) {
					InfoItem item = items.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					// The numeric gas type is turned into a display name through the local GasType
					// table.
					map.put("key", lookupGasTypeName(item.getGasType()));
					map.put("value", item.getValue());
					list.add(map);
					infos.add(map);
				}
				ListAdapter adapter = new SimpleAdapter(this, list,
						R.layout.infoitem, new String[] { "key", "value" },
						new int[] { R.id.infoKeyTxt, R.id.infoValueTxt });
				infoList.setAdapter(adapter);
			}
			if (detail.getRemarkCount() > 0) {
				ArrayList<RemarkItem> remarks = detail.getRemarks();
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < remarks.size(); i++) {
					RemarkItem remark = remarks.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("posttime", remark.getPostTime());
					map.put("user", remark.getUser());
					map.put("rating", formatRatingScore(remark.getRating()));
					map.put("comment", remark.getComment());
					list.add(map);
				}
				ListAdapter adapter = new SimpleAdapter(this, list,
						R.layout.remarkitem, new String[] { "posttime", "user",
								"rating", "comment" }, new int[] {
								R.id.posttimeTxt, R.id.userTxt, R.id.ratingTxt,
								R.id.commentTxt });
				remarkList.setAdapter(adapter);
			}
			strId = R.string.stationinq;
		}
		statusTxt.setText(strId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mapBtn:
			navigateWithBaiduMap();
			break;
		case R.id.ratingBtn:
			openRatingPage();
			break;
		case R.id.favBtn:
			toggleFavorite();
			break;
		case R.id.smsBtn:
			sendSms();
			break;
		default:
			break;
		}
	}

	/**
	 * The endpoint is picked from isFav at click time; the task reads isFav again on its worker
	 * thread, so the button stays disabled until the response and a second tap can't change it.
	 */
	private void toggleFavorite() {
		final FavoriteToggleTask task = new FavoriteToggleTask();
		if (isFav) {
			task.execute("/service/favorites-cancel.html");
		} else {
			task.execute("/service/favorites-add.html");
		}
	}

	// Fallback route planning through the Amap client.
	private void openAmapRoute() {
		try {
			double lat = station.getLat();
			double lon = station.getLng();
			String name = station.getCompany() + " " + station.getName();
			String uri = "amapuri://route/plan?"
					+ "sourceApplication=fuelapp"
					+ "&dlat=" + lat + "&dlon=" + lon
					+ "&dname=" + name
					+ "&dev=0&t=0";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setPackage("com.autonavi.minimap");
			intent.setData(Uri.parse(uri));
			startActivity(intent);
		} catch (Exception e) {
			AppLog.warn(e.getMessage(), e);
			statusTxt.setText("地图启动失败，建议安装");
			OpenClientUtil.getLatestBaiduMapApp(this);
		}
	}

	private void navigateWithBaiduMap() {
		ClientApp app = (ClientApp) getApplication();
		// Needs the user's location consent and then enabled location services; otherwise it
		// returns after the request or check.
		if (!app.isLocationAgreed()) {
			app.requestLocationPermission(this);
			return;
		}
		if (!app.ensureLocationEnabled()) {
			return;
		}

		NaviParaOption para = new NaviParaOption();
		BDLocation location = app.getLocation();
		// The start point is set only when a location fix exists; otherwise only the destination
		// is passed.
		if (location != null) {
			para.startPoint(new LatLng(location.getLatitude(), location.getLongitude()))
					.startName("我");
		}
		para.endPoint(new LatLng(station.getLat(), station.getLng())).endName(
				station.getCompany() + " " + station.getName());
		try {

			// Web navigation is turned off, so when the Baidu app can't navigate the exception is
			// thrown and the other client is tried.
			BaiduMapNavigation.setSupportWebNavi(false);
			BaiduMapNavigation.openBaiduMapNavi(para, this);

			BaiduMapNavigation.finish(this);
		} catch (BaiduMapAppNotSupportNaviException e) {
			AppLog.warn(e.getMessage(), e);
			Toast.makeText(getApplicationContext(),
					"无法启动百度地图", Toast.LENGTH_SHORT).show();

			openAmapRoute();
		}
	}

	private void openRatingPage() {
		// Rating needs a logged-in user.
		if (!UserSession.getInstance().isLoggedIn()) {
			statusTxt.setText(R.string.loginfirst);
			return;
		}

		Intent i = new Intent(this, RemarkUI.class);
		Bundle bundle = new Bundle();
		bundle.putString("uid", station.getUid());
		i.putExtras(bundle);
		// Request code 0 is the one onActivityResult matches to reload the detail.
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			// Only RESULT_OK from the rating screen reloads the detail, so new remarks appear.
			if (resultCode == Activity.RESULT_OK) {
				new StationDetailTask().execute("/service/gs-detail.html");
			}
		}
	}

	/**
	 * Opens the SMS composer with no recipient. The body reads "name, address. " followed by one
	 * "type,price; " per row and the app name in brackets. For example, two rows give "N, A.
	 * TypeA,7.5; TypeB,8.0; (App)".
	 */
	private void sendSms() {
		Uri uri = Uri.parse("smsto:");
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
		StringBuffer sb = new StringBuffer();
		sb.append(station.getName());
		sb.append(", ");
		sb.append(station.getAddress());
		sb.append(". ");
		if (infos.size() == 0) {
			sb.append(lookupGasTypeName(station.getGasType()));
			sb.append(",");
			sb.append(station.getPrice());
			sb.append("; ");
		} else {
			for (int i = 0; i < infos.size(); i++) {
				HashMap<String, Object> map = infos.get(i);
				sb.append(map.get("key"));
				sb.append(",");
				sb.append(map.get("value"));
				sb.append("; ");
			}
		}
		sb.append("(");
		sb.append(getString(R.string.fenmevia));
		sb.append(")");
		sendIntent.putExtra("sms_body", sb.toString());
		startActivity(sendIntent);
	}

	/**
	 * Posts the favorite change and returns the server code, or null when there is no response. On
	 * success it deletes or creates the local row according to isFav, which is still the old state
	 * because onPostExecute flips it only afterwards. An SQL error there is logged, and the server
	 * code is still returned.
	 */
	class FavoriteToggleTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... uris) {
			final ApiClient client = ((ClientApp) getApplication()).getApiClient();
			final ApiResponse response = client.postJson(uris[0], buildFavoriteParams());
			if (response == null) {
				return null;
			}
			if (response.isSuccess()) {
				try {
					final Dao<GasStation, String> stationDao = getHelper().getGasStationDao();
					if (isFav) {
						stationDao.delete(station);
					} else {
						stationDao.create(station);
					}
				} catch (SQLException e) {
					Log.e("FP_YLP", e.getMessage(), e);
				}
			}
			return response.getCode();
		}

		@Override
		protected void onPreExecute() {
			statusTxt.setText(R.string.inqprogress);
			// The button stays disabled until onPostExecute, which re-enables it whatever the
			// result.
			favBtn.setEnabled(false);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			statusTxt.setText(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			favBtn.setEnabled(true);
			// Null means no response; mapping it to -1 avoids unboxing null and reports failure.
			if (result == null) {
				showFavoriteResult(-1);
			} else {
				showFavoriteResult(result);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// The server sends ratings scaled by ten; unparsable values show as 5.
	private String formatRatingScore(String score) {
		// Integer division truncates, so "45" gives 4. A null or non-numeric score throws inside
		// the try and keeps the default 5.
		int stars = 5;
		try {
			stars = Integer.parseInt(score) / 10;
		} catch (Exception e) {
		}
		return stars + getString(R.string.fen);
	}

	/**
	 * Returns the name of the first GasType row with this type, "N/A" when none match, and "" when
	 * the query fails.
	 */
	private String lookupGasTypeName(int gasType) {
		try {
			Dao<GasType, Integer> gasTypeDao = getHelper().getGasTypeDao();
			List<GasType> list = gasTypeDao.queryForEq("type", gasType);
			if (list != null && !list.isEmpty()) {
				return list.get(0).getName();
			}
			return "N/A";
		} catch (SQLException e) {
			Log.e("FP_YLP", e.getMessage(), e);
			return "";
		}
	}

	/**
	 * Builds the single initial row from the station's own gas type and price.
	 */
	private void showInfoItems() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("key", lookupGasTypeName(station.getGasType()));
		map.put("value", station.getPrice());
		list.add(map);
		ListAdapter adapter = new SimpleAdapter(this, list, R.layout.infoitem,
				new String[] { "key", "value" }, new int[] { R.id.infoKeyTxt,
						R.id.infoValueTxt });
		infoList.setAdapter(adapter);
	}

	/**
	 * Fetches the raw detail body. An IOException is logged and yields null, which
	 * showStationDetail shows as a failed query.
	 */
	class StationDetailTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uris) {
			final ApiClient client = ((ClientApp) getApplication()).getApiClient();
			try {
				return client.postString(uris[0], buildDetailParams());
			} catch (IOException e) {
				Log.e("FP_YLP", e.getMessage(), e);
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			statusTxt.setText(R.string.inqprogress);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			statusTxt.setText(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			showStationDetail(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Runs on the task's worker thread, so the request id follows isFav at that moment. The
	 * session's username and login time identify the user.
	 */
	private HashMap<String, Object> buildFavoriteParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("rid", isFav ? "123" : "122");
		params.put("version", UserSession.getInstance().getVersion());
		params.put("st_uid", station.getUid());
		final UserSession session = UserSession.getInstance();
		params.put("username", session.getUsername());
		params.put("login_time", session.getLoginTime());
		params.put("checksum", "0");
		return params;
	}

	/**
	 * Detail parameters need only the station uid and no user fields, so the detail loads for a
	 * guest as well.
	 */
	private HashMap<String, Object> buildDetailParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("rid", "102");
		params.put("version", UserSession.getInstance().getVersion());
		params.put("uid", station.getUid());
		params.put("checksum", "0");
		return params;
	}
}
