/*
 * Settings screen that fills spinners for fuel type, province, city and server from the local
 * ORMLite tables and preselects the values saved in the "fenmevia" preferences. Choosing a
 * province calls back into onItemSelected, which rebuilds the city spinner from rows with that
 * province name. On OK, saveSettings checks the search radius, writes the choices back to the
 * preferences, and closes the screen. If the chosen server differs from the ApiClient's current
 * base URL, it also empties the cached tables, resets the version counters, drops the saved login,
 * and points the shared ApiClient at the new address.
 */
package com.fenmevia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import session.UserSession;
import app.sync.ApiClient;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.fenmevia.data.City;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.GasType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConfigUI extends OrmLiteBaseActivity<DatabaseHelper> implements View.OnClickListener,
		AdapterView.OnItemSelectedListener
{
	private Spinner oilTypeSpinner;
	private EditText aroundEdit;
	
	private Spinner provinceSpinner;
	/**
	 * Filled only by updateCityList, so it stays empty until a province selection fires.
	 */
	private Spinner citySpinner;
	
	private Button okButton;
	private ImageButton returnButton;
	
	private Spinner serverSpinner;
	
	private void saveSettings()
	{
		int aroundVal = this.readAroundValue();
		// Accepts 1 to 50 inclusive. Blank or non-numeric text reads as 0 and is rejected, so the
		// dialog appears and nothing is saved.
		if( aroundVal < 1 || aroundVal > 50)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.aroundNotInRange);
			builder.setTitle(R.string.prompt);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() 
					{ 
				        public void onClick(DialogInterface dialog, int which) 
				        { 
				           dialog.dismiss(); 
				        } 
					});
			builder.create().show();
			return;
		}
		
		SharedPreferences pref = getSharedPreferences("fenmevia", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		GasType selectedType = (GasType)this.oilTypeSpinner.getSelectedItem();
		// Null when the fuel-type table is empty; the previously saved oilType is then left as it
		// was.
		if( selectedType != null)
		{
			editor.putInt("oilType", selectedType.getType());
		}
		editor.putInt("around", aroundVal);
		
		City selectedCity = (City)this.citySpinner.getSelectedItem();
		// Null when the selected province has no cities; province, city and areacode then keep
		// their old saved values.
		if( selectedCity != null)
		{
			editor.putString("province", selectedCity.getPname());
			editor.putString("city", selectedCity.getCname());
			editor.putString("areacode", selectedCity.getRegionCode());
		}
		
		ApiClient apiClient = ((ClientApp) getApplication()).getApiClient();
		String currentServer = apiClient.getBaseUrl();
		
		// The server spinner holds only the single entry added in onCreate.
		String newServer = this.serverSpinner.getSelectedItem().toString();
		editor.putString("server", newServer);
		
		// Switching server marks both version counters as -1 and empties the fuel, city, gas-type
		// and station tables, so no rows from the old server remain.
		if( !currentServer.equals(newServer))
		{
			editor.putInt("city_version", -1);
			editor.putInt("gas_version", -1);
			
			// If one clear throws, the clears after it are skipped; the error is only logged and
			// saving continues.
			try
			{
				this.getHelper().clearFuelData();
				this.getHelper().clearCity();
				this.getHelper().clearGasType();
				this.getHelper().clearGasStationData();
			}
			catch( SQLException e)
			{
				Log.e("FP_YLP", e.getMessage(), e);
			}
			
			// The login is removed both from the preferences and from the live session, so neither
			// the current process nor the next launch keeps it.
			editor.remove("username");
			editor.remove("user_timestamp");
			UserSession session = UserSession.getInstance();
			session.clearLogin();
			session.clearTimestamp();
			
			// The shared client is changed in place, so other activities that fetch it see the new
			// address without a restart.
			apiClient.setBaseUrl(newServer);
		}		
		
		// One commit covers every edit above, including the server-change resets.
		editor.commit();
		
		this.finish();
	}
	
	/**
	 * Returns an empty list when the query fails.
	 */
	private List<GasType> queryGasTypes()
	{
		DatabaseHelper helper = this.getHelper();
		List<GasType> gasTypes = new ArrayList<GasType>();
		try
		{
			gasTypes = helper.getGasTypeDao().queryForAll();
		}
		catch( SQLException e)
		{
			Log.e("FP_YLP", e.getMessage(), e);
		}
		
		return gasTypes;
	}
	
	/**
	 * Trims before parsing, so " 7 " gives 7. Empty, non-numeric or out-of-int-range text gives 0,
	 * which saveSettings rejects.
	 */
	private int readAroundValue()
	{
		int around = 0;
		try
		{
			around = Integer.parseInt(this.aroundEdit.getText().toString().trim());
		}
		catch( Exception e)
		{
			// ignore
		}
		
		return around;
	}
	
	private List<City> queryCities(String province)
	{
		DatabaseHelper helper = this.getHelper();
		List<City> cities = new ArrayList<City>();
		try
		{
			cities = helper.getCityDao().queryForEq("pname", province);
		}
		catch( SQLException e)
		{
			Log.e("FP_YLP", e.getMessage(), e);
		}
		
		return cities;
	}
	
	/**
	 * Selects only the distinct pname column, so each returned City carries just its province
	 * name. A query error yields an empty array.
	 */
	private String[] queryProvinceNames()
	{
		List<String> provinces = new ArrayList<String>();
		try
		{
			DatabaseHelper helper = this.getHelper();
			Dao<City, Integer> cityDao = helper.getCityDao();
			QueryBuilder<City, Integer> queryBuilder = cityDao.queryBuilder();
			queryBuilder.distinct().selectColumns("pname");
			List<City> cityList = cityDao.query(queryBuilder.prepare());
			for( City city : cityList)
			{
				provinces.add(city.getPname());
			}
			
			return provinces.toArray(new String[provinces.size()]);
		}
		catch( SQLException e)
		{
			Log.e("FP_YLP", e.getMessage(), e);
		}
		
		return new String[0];
	}
	
	/**
	 * Runs on every province change and replaces the whole city adapter. The saved city is
	 * reselected only when the selected province equals the saved province (or the default one);
	 * otherwise the spinner stays on its first city.
	 */
	private void updateCityList()
	{
		List<City> cityList = this.queryCities((String)this.provinceSpinner.getSelectedItem());
		ArrayAdapter<City> adapter = new ArrayAdapter<City>(this, android.R.layout.simple_spinner_item,
				cityList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.citySpinner.setAdapter(adapter);
		SharedPreferences pref = getSharedPreferences("fenmevia", Context.MODE_PRIVATE);
		String currentProvince = pref.getString("province", this.getString(R.string.default_province));
		if( currentProvince.equals(this.provinceSpinner.getSelectedItem()))
		{
			String currentCity = pref.getString("city", this.getString(R.string.default_city));
			int count = adapter.getCount();
			for( int i = 0; i < count; ++i)
			{
				if( currentCity.equals(adapter.getItem(i).getCname()))
				{
					this.citySpinner.setSelection(i);
					break;
				}
			}
		} // not current province
	}

	/**
	 * Compares the client's base URL with each spinner entry. If none matches, the spinner stays
	 * on its first entry, and saving would then count as a server change.
	 */
	private void selectCurrentServer()
	{
		ApiClient apiClient = ((ClientApp) getApplication()).getApiClient();
		String currentServer = apiClient.getBaseUrl();
		Adapter adapter = this.serverSpinner.getAdapter();
		int len = adapter.getCount();
		for( int i = 0; i < len; ++i)
		{
			String server = (String)adapter.getItem(i);
			if( currentServer.equals(server))
			{
				this.serverSpinner.setSelection(i);
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if( v.getId() == R.id.okBtn)
		{
			this.saveSettings();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.conf);
		
		this.okButton = (Button)findViewById(R.id.okBtn);
		this.okButton.setOnClickListener(this);
		
		SharedPreferences pref = getSharedPreferences("fenmevia", Context.MODE_PRIVATE);
		this.oilTypeSpinner = (Spinner)findViewById(R.id.oilTypeSpinner);
		List<GasType> gasTypeList = this.queryGasTypes();
		ArrayAdapter<GasType> adapter = new ArrayAdapter<GasType>(this, android.R.layout.simple_spinner_item,
				gasTypeList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.oilTypeSpinner.setAdapter(adapter);
		// 92 is used when no fuel type has been saved. The loop has no break, so if several rows
		// share the type, the last one stays selected.
		int prefOilType = pref.getInt("oilType", 92);
		for( int i = 0; i < adapter.getCount(); ++i)
		{
			GasType oilType = adapter.getItem(i);
			if( oilType.getType() == prefOilType)
			{
				this.oilTypeSpinner.setSelection(i);
			}
		}
		
		this.aroundEdit = (EditText)findViewById(R.id.aroundEdit);
		// The radius defaults to 5 when nothing is saved.
		this.aroundEdit.setText(String.valueOf(pref.getInt("around", 5)));
		
		this.provinceSpinner = (Spinner)findViewById(R.id.provinceSpinner);
		String[] provinces = this.queryProvinceNames();
		ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				provinces);
		provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.provinceSpinner.setAdapter(provinceAdapter);
		// The listener is attached before the saved province is selected. Spinner delivers the
		// selection callback after onCreate returns, by which time citySpinner has been assigned.
		this.provinceSpinner.setOnItemSelectedListener(this);
		String currentProvince = pref.getString("province", this.getString(R.string.default_province));
		for( int i = 0; i < provinceAdapter.getCount(); ++i)
		{
			String item = provinceAdapter.getItem(i);
			if( currentProvince.equals(item))
			{
				this.provinceSpinner.setSelection(i);
				break;
			}
		}
		
		this.citySpinner = (Spinner)findViewById(R.id.citySpinner);
		
		this.serverSpinner = (Spinner)findViewById(R.id.serverSpinner);
		// The only server choice offered is this single fixed address.
		String[] serverUrls = new String[]{"http://api.fuelfinder.example"};
		ArrayAdapter<String> serverAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, serverUrls);
		serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.serverSpinner.setAdapter(serverAdapter);
		
		this.returnButton = (ImageButton)findViewById(R.id.confReturn);
		this.returnButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						ConfigUI.this.finish();
					}
				});
		
		// Must run after the server adapter is set, because it reads entries from it.
		selectCurrentServer();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		this.updateCityList();
	}

	/**
	 * The cast is unchecked because the adapter was built as an ArrayAdapter of City in
	 * updateCityList.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		ArrayAdapter<City> adapter = (ArrayAdapter<City>)this.citySpinner.getAdapter();
		adapter.clear();
	}

}
