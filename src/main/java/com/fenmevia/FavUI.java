/*
 * Shows the user's favourite fuel stations, using the local station table unless it is stale.
 * onResume shows the stored rows directly when there is no local user or the user's favourite
 * timestamp is under 24 hours old; otherwise it starts FavSyncTask. The task posts the saved fuel
 * type and session login to the favourites service, replaces the station table with the reply,
 * stamps the user's favourite update time, and shows the list. The refresh button and the
 * synchronize menu item force the same sync, and tapping a row opens StationUI with the isFav
 * flag.
 */
package com.fenmevia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import adapter.StationAdapter;
import session.UserSession;
import app.sync.ApiClient;
import app.sync.ApiResponse;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.GasStation;
import com.fenmevia.data.GasType;
import com.fenmevia.data.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavUI extends OrmLiteBaseActivity<DatabaseHelper> implements AdapterView.OnItemClickListener
{
	private TextView statusText = null;
	private TextView gasNameText = null;
	private ListView resultList;
	
	private ImageButton refreshButton = null;
	private ImageButton returnButton = null;
	
	/**
	 * params[0] is the service path. Network and database work run in doInBackground; the other
	 * callbacks run on the UI thread.
	 */
	class FavSyncTask extends AsyncTask<String, String, List<GasStation>>
	{
		@Override
		protected List<GasStation> doInBackground(String... params)
		{
			ApiClient apiClient = ((ClientApp) getApplication()).getApiClient();
			ApiResponse response = apiClient.postJson(params[0], buildRequestParams());
			// On failure it shows the error text and returns null; showStations ignores null, so
			// the list already on screen stays.
			if( response == null || !response.isSuccess())
			{
				this.publishProgress(getString(R.string.inqfailed));
				return null;
			}
			
			List<GasStation> stationList = response.getObjectList("stations", new GasStation());
			// A reply without a station list counts as empty: the table is still cleared and zero
			// stations are shown.
			if( stationList == null)
			{
				stationList = new ArrayList<GasStation>();
			}
			
			try
			{
				// The table is wiped before saving, so stations no longer favourited disappear. If
				// the wipe throws, the save is skipped but the reply is still shown.
				getHelper().clearGasStationData();
				
				this.saveStations(stationList);
			}
			catch( SQLException e)
			{
				Log.e("FP_YLP", e.getMessage(), e);
			}
			
			return stationList;
		}
		
		/**
		 * Inserts or updates each station by uid. An empty list returns before the user's
		 * timestamp is stamped, so the next onResume syncs again.
		 */
		private void saveStations(List<GasStation> stationList) throws SQLException
		{
			if( stationList == null || stationList.isEmpty())
			{
				return;
			}
			
			Dao<GasStation, String> stationDao = getHelper().getGasStationDao();
			for( GasStation station : stationList)
			{
				// The table was cleared just before, so this normally finds nothing; the update
				// branch covers a uid repeated within one reply.
				GasStation oldStation = stationDao.queryForId(station.getUid());
				if( oldStation == null)
				{
					stationDao.create(station);
				}
				else
				{
					stationDao.update(station);
				}
			}
			
			// 同步收藏夹更新时间
			User user =getHelper().getUser(); 
			if( user != null)
			{
				user.setFavUpdateTime(new Date());
				getHelper().getUserDao().update(user);
			}
		}

		/**
		 * Progress is published only for the failure message.
		 */
		protected void onProgressUpdate(String... progress)
		{
			statusText.setText(progress[0]);
		}
		
		@Override
		protected void onPostExecute(List<GasStation> result)
		{
			showStations(result);
		}
		
		@Override
		protected void onPreExecute()
		{
			statusText.setText(R.string.inqprogress);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

	private void showStations(List<GasStation> stationList)
	{
		if( stationList == null)
		{
			return;
		}
		
		String statusTxt = getString(R.string.station_retrived);
		// The station count is put into the format resource, so three stations replace its
		// placeholder with 3.
		statusTxt = String.format(statusTxt, stationList.size());
		statusText.setText(statusTxt);
		StationAdapter adapter = new StationAdapter(this, R.layout.inqresitem, stationList);
		this.resultList.setAdapter(adapter);
	}

	private void openStationDetail(GasStation station)
	{
		Intent intent = new Intent(this, StationUI.class);
		intent.putExtra("station", station);
		// The flag is passed as the text "true", not as a boolean extra.
		intent.putExtra("isFav", "true");
		startActivity(intent);
	}

	private Map<String, Object> buildRequestParams()
	{
		Map<String, Object> params = new HashMap<String, Object>();

		// Falls back to type 92 like the settings screen; "rid" and "checksum" below are fixed
		// values sent on every request.
		params.put("gas_type", this.getSavedOilType());

		UserSession session = UserSession.getInstance();

		params.put("username", session.getUsername());
		params.put("login_time", session.getLoginTime());
		params.put("rid", "121");
		params.put("version", session.getVersion());
		params.put("checksum", "0");

		return params;
	}

	/**
	 * Returns "" for a negative type or a database error, "N/A" when no row has that type, and
	 * otherwise the long name of the first matching row.
	 */
	private String getOilTypeName()
	{
		int type = this.getSavedOilType();
		if (type < 0)
		{
			return "";
		}

		try
		{
			DatabaseHelper helper = this.getHelper();
			List<GasType> typeList = helper.getGasTypeDao().queryForEq("type", type);
			if (typeList == null || typeList.isEmpty())
			{
				return "N/A";
			}
			else
			{
				return typeList.get(0).getLongName();
			}
		}
		catch (SQLException e)
		{
			Log.e("FP_YLP", e.getMessage(), e);
		}

		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.fav);
		
		this.statusText = (TextView)findViewById(R.id.statusTxt);
		this.gasNameText = (TextView)findViewById(R.id.gasNameTxt);
		this.resultList = (ListView)findViewById(R.id.inqResList);
		
		this.refreshButton = (ImageButton)findViewById(R.id.inqResRefresh);
		this.returnButton = (ImageButton)findViewById(R.id.inqResReturn);
		
		this.refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				new FavSyncTask().execute("/service/favorites-get.html");
			}
		});
		this.returnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				FavUI.this.finish();
			}
		});
		this.resultList.setOnItemClickListener(this);
		
		// Set only when the activity is created, so a fuel type changed later in settings shows
		// after the screen is recreated.
		this.gasNameText.setText(this.getOilTypeName());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.fav_menu, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		GasStation station = (GasStation)parent.getItemAtPosition(position);
		this.openStationDetail(station);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.synchronize)
		{
			new FavSyncTask().execute("/service/favorites-get.html");
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		try
		{
			User user = this.getHelper().getUser();
			// With no local user the stored rows are shown and no sync is attempted; a missing or
			// older timestamp triggers the sync.
			if( user == null || this.isFavRecent(user.getFavUpdateTime()))
			{
				this.showStations(this.getHelper().getGasStationDao().queryForAll());
			}
			else
			{
				new FavSyncTask().execute("/service/favorites-get.html");
			}
		}
		catch( SQLException e)
		{
			Log.e("FP_YLP", e.getMessage(), e);
		}
	}

    private int getSavedOilType()
    {
    	SharedPreferences pref = getSharedPreferences("fenmevia", Context.MODE_PRIVATE);
    	return pref.getInt("oilType", 92);
    }

    /**
     * Recent means less than 24 * 3600 * 1000 = 86,400,000 ms ago. A null time counts as stale,
     * and a time in the future gives a negative difference, which counts as recent.
     */
    public boolean isFavRecent(Date favUpdateTime)
    {
    	if( favUpdateTime == null)
    	{
    		return false;
    	}
		
    	long diff = System.currentTimeMillis() - favUpdateTime.getTime();
    	return diff < 24 * 3600 * 1000;
    }
}
