/*
 * Owns the app's SQLite database: it creates the six ORMLite tables, hands out one cached DAO per
 * entity, and wipes tables on request. Each DAO getter builds its DAO on first use and returns the
 * same instance afterward. A new database seeds a User row from the "username" and
 * "user_timestamp" preferences. Any version change drops every table, removes the stored city and
 * gas versions, clears the session and then reruns onCreate, so all local rows are lost.
 */
package com.fenmevia.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import session.UserSession;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "ylp.db";
	/**
	 * Raising this makes the framework call onUpgrade on existing installs, which deletes all
	 * local data.
	 */
	private static final int DATABASE_VERSION = 4;
	
	private Dao<GasStation, String> gasStationDao;
	private Dao<FuelLog, Integer> fuelLogDao;
	private Dao<Car, Integer> carDao;
	private Dao<City, Integer> cityDao;
	private Dao<GasType, Integer> gasTypeDao;
	private Dao<User, String> userDao;
	
	/**
	 * Kept so onCreate and onUpgrade can reach SharedPreferences.
	 */
	private Context context;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	public void clearCity() throws SQLException {
		// A delete builder with no where clause removes every row.
		getCityDao().delete(
				getCityDao().deleteBuilder().prepare());
		
		Log.w("FP_YLP", "City cleared by " + UserSession.getInstance().getUsername());
	}
	
	public void clearFuelData() throws SQLException {
		// Removes all cars and all fuel logs outright, unlike the status flag the car list uses
		// for deletion.
		getCarDao().delete(
				getCarDao().deleteBuilder().prepare());
		getFuelLogDao().delete(
				getFuelLogDao().deleteBuilder().prepare());
		
		Log.w("FP_YLP", "Fuel data cleared by " + UserSession.getInstance().getUsername());
	}
	
	public void clearGasStationData() throws SQLException {
		getGasStationDao().delete(
				getGasStationDao().deleteBuilder().prepare());
		
		Log.w("FP_YLP", "Gas station cleared by " + UserSession.getInstance().getUsername());
	}
	
	public void clearGasType() throws SQLException {
		getGasTypeDao().delete(
				getGasTypeDao().deleteBuilder().prepare());
		
		Log.w("FP_YLP", "Gas type cleared by " + UserSession.getInstance().getUsername());
	}
	
	public Dao<Car, Integer> getCarDao() throws SQLException {
		if (carDao == null) {
			carDao = getDao(Car.class);
		}
		return carDao;
	}
	
	public Dao<City, Integer> getCityDao() throws SQLException {
		if (cityDao == null) {
			cityDao = getDao(City.class);
		}
		return cityDao;
	}
	
	public Dao<FuelLog, Integer> getFuelLogDao() throws SQLException {
		if (fuelLogDao == null) {
			fuelLogDao = getDao(FuelLog.class);
		}
		return fuelLogDao;
	}
	
	public Dao<GasStation, String> getGasStationDao() throws SQLException {
		if (gasStationDao == null) {
			gasStationDao = getDao(GasStation.class);
		}
		return gasStationDao;
	}

	public Dao<GasType, Integer> getGasTypeDao() throws SQLException {
		if (gasTypeDao == null) {
			gasTypeDao = getDao(GasType.class);
		}
		return gasTypeDao;
	}
	
	public User getUser() throws SQLException {
		UserSession session = UserSession.getInstance();
		// Returns null without querying when no one is logged in; otherwise returns the row keyed
		// by the username, which queryForId gives as null if it is absent.
		if (!session.isLoggedIn()) return null;
		
		return getUserDao().queryForId(session.getUsername());
	}
	
	public Dao<User, String> getUserDao() throws SQLException {
		if (userDao == null) {
			userDao = getDao(User.class);
		}
		return userDao;
	}
	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource cs) {
		try {
			TableUtils.createTable(cs, GasStation.class);
			TableUtils.createTable(cs, Car.class);
			TableUtils.createTable(cs, FuelLog.class);
			TableUtils.createTable(cs, City.class);
			TableUtils.createTable(cs, GasType.class);
			TableUtils.createTable(cs, User.class);
			
			// Restore the stored user from preferences
			SharedPreferences prefs = context.getSharedPreferences("fenmevia", 
					Context.MODE_PRIVATE);
			// Only the key's presence is checked; a missing timestamp becomes null on the User.
			if (prefs.contains("username")) {
				User user = new User();
				
				user.setUsername(prefs.getString("username", null));
				user.setTimestamp(prefs.getString("user_timestamp", null));
				
				getUserDao().create(user);
			}
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Unable to create datbases", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource cs,
			int oldVersion, int newVersion) {
		Log.d("FP_YLP", "Upgrade database from version " + oldVersion + " to " + newVersion);
		
		try {
			// The true flag ignores errors, so a table that does not exist does not stop the
			// others from being dropped.
			TableUtils.dropTable(cs, GasStation.class, true);
			TableUtils.dropTable(cs, Car.class, true);
			TableUtils.dropTable(cs, FuelLog.class, true);
			TableUtils.dropTable(cs, City.class, true);
			TableUtils.dropTable(cs, GasType.class, true);
			TableUtils.dropTable(cs, User.class, true);
			
			// Forget version
			SharedPreferences prefs = 
				context.getSharedPreferences("fenmevia", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// These keys go with the dropped tables; "username" is left in place, so the onCreate
			// call below restores the User row even though the session is cleared.
			editor.remove("city_version");
			editor.remove("gas_version");
			editor.commit();

			// Forget user
			UserSession.getInstance().clear();
			
			// Re-create the tables
			onCreate(database, cs);
			
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), 
					"Unable to upgrade database from version " + oldVersion + 
					" to new " + newVersion, e);
		}
	}
}
