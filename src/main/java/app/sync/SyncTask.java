/*
 * Runs a two-way sync of cars and then fuel logs on a background thread. For each kind it uploads
 * rows with a non-null date field, pushes deletions of rows with deleted status, then fetches the
 * server list and merges it into the local table in one transaction. Any failed request or SQL
 * error returns false at once and skips every later step, so true means all four stages succeeded.
 * Cars go first because the fuel-log merge finds each log's car by server carId.
 */
package app.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.fenmevia.data.Car;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.FuelLog;
import com.fenmevia.data.User;

import session.UserSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SyncTask extends AsyncTask<String, String, Boolean> {
	private DatabaseHelper dbHelper;
	private ApiClient client;

	public SyncTask(ApiClient client, DatabaseHelper dbHelper) {
		this.client = client;
		this.dbHelper = dbHelper;
	}

	@Override
	protected final Boolean doInBackground(String... params) {
		// 1. sync cars to server
		// 2. get cars' info to local
		// 3. sync fuel logs to server
		// 4. get fuel logs to local

		try {
			// A positive car_id from the reply is saved as the server id. A missing id gives
			// MIN_VALUE and leaves the row unchanged. The first failure stops the loop, and the
			// remaining cars are left for a later run.
			List<Car> carList = dbHelper.getCarDao().queryBuilder().where()
					.isNotNull(Car.DATE_FIELD_NAME).query();
			if (carList != null && !carList.isEmpty()) {
				for (Car car : carList) {
					ApiResponse resp = client.postJson(car.getUploadUrn(),
							car.formatUploadReq());
					if (resp != null && resp.isSuccess()) {
						int carId = resp.getIntField("car_id");
						if (carId > 0) {
							car.setCarId(carId);
							dbHelper.getCarDao().update(car);
						}
					} else {
						// 同步失败
						return false;
					}
				}
			}

			carList = dbHelper.getCarDao().queryForEq(Car.STATUS_FIELD_NAME, Car.STATUS_DELETED);
			if (carList != null && !carList.isEmpty()) {
				// delete local data
				for (Car car : carList) {
					// A car with no server id exists only locally, so it is removed without a
					// request.
					if (car.getCarId() <= 0) {
						dbHelper.getCarDao().delete(car);
						continue;
					}

					ApiResponse resp = client.postJson("/service/car-delete.html",
							car.formatDeleteReq());
					if (resp != null && resp.isSuccess()) {
						dbHelper.getCarDao().delete(car);
					} else {
						// 同步失败
						return false;
					}
				}
			}
		} catch (SQLException e) {
			Log.e("FP_YLP", e.getMessage(), e);
			return false;
		}

		// This point is reached only after every upload and deletion succeeded; that matters
		// because the merge below deletes any local car absent from the server list.
		ApiResponse resp = client.postJson("/service/car-get.html",
				buildCarRequestParams());

		List<Car> carList = null;

		if (resp != null && resp.isSuccess()) {
			// synchronize cars comes from server to local
			int carListSize = resp.getIntField("car_list_size");
			// A size of zero or less, including MIN_VALUE when the field is missing, gives an
			// empty list, and the merge then deletes every local car.
			if (carListSize <= 0) {
				carList = new ArrayList<Car>();
			} else {
				// If size is positive but the array is missing or empty, this is null; saveCars
				// then returns early, so local cars and the update time are left untouched.
				carList = resp.getObjectList("car_list", new Car());
			}
			try {
				// Mark, merge and sweep are one transaction, so a failure leaves no car marked.
				final List<Car> cars = carList;
				TransactionManager.callInTransaction(dbHelper.getConnectionSource(), () -> {
					saveCars(cars);
					return null;
				});
			} catch (SQLException e) {
				Log.e("FP_YLP", e.getMessage(), e);
				return false;
			}

		} else {
			// 同步失败
			return false;
		}

		try {
			// sync fuel log in local to remote
			List<FuelLog> fuelList = dbHelper.getFuelLogDao().queryBuilder()
					.where().isNotNull(FuelLog.DATE_FIELD_NAME).query();
			if (fuelList != null && !fuelList.isEmpty()) {
				for (FuelLog fuelLog : fuelList) {
					// Reloads the linked car from the database before the upload request is built
					// from the log.
					dbHelper.getCarDao().refresh(fuelLog.getCar());
					resp = client.postJson(fuelLog.getUploadUrn(),
							fuelLog.formatUploadReq());

					if (resp != null && resp.isSuccess()) {
						int fuelId = resp.getIntField("fuel_id");
						if (fuelId > 0) {
							fuelLog.setFuelId(fuelId);
							dbHelper.getFuelLogDao().update(fuelLog);
						}
					} else {
						// 同步失败
						return false;
					}
				}
			}

			fuelList = dbHelper.getFuelLogDao().queryForEq(FuelLog.STATUS_FIELD_NAME, FuelLog.STATUS_DELETED);
			if (fuelList != null && !fuelList.isEmpty()) {
				// delete local data
				for (FuelLog fuelLog : fuelList) {
					// As with cars, a log that never got a server id is removed locally with no
					// request.
					if (fuelLog.getFuelId() <= 0) {
						dbHelper.getFuelLogDao().delete(fuelLog);
						continue;
					}

					resp = client.postJson("/service/fuel-delete.html",
							fuelLog.formatDeleteReq());
					if (resp != null && resp.isSuccess()) {
						dbHelper.getFuelLogDao().delete(fuelLog);
					} else {
						// 同步失败
						return false;
					}
				}
			}

		} catch (SQLException e) {
			Log.e("FP_YLP", e.getMessage(), e);
			return false;
		}

		resp = client.postJson("/service/fuel-get.html",
				buildFuelRequestParams());
		List<FuelLog> fuelList = null;

		if (resp != null && resp.isSuccess()) {
			// Same rule as the car list: zero, negative or missing size empties the local fuel-log
			// table through the merge.
			int fuelListSize = resp.getIntField("fuel_log_size");
			if (fuelListSize <= 0) {
				fuelList = new ArrayList<FuelLog>();
			} else {
				fuelList = resp.getObjectList("fuel_log_list", new FuelLog());
			}
			try {
				// As with cars, a failure leaves no fuel log marked.
				final List<FuelLog> logs = fuelList;
				TransactionManager.callInTransaction(dbHelper.getConnectionSource(), () -> {
					saveFuelLogs(logs);
					return null;
				});
			} catch (SQLException e) {
				Log.e("FP_YLP", e.getMessage(), e);
				return false;
			}

		} else {
			// 同步失败
			return false;
		}

		return true;
	}

	/**
	 * Merges the server list into the local table by mark and sweep, all inside the caller's
	 * transaction. Each early return skips the whole merge, including the update-time stamp.
	 */
	private void saveCars(List<Car> carList) throws SQLException {
		if (dbHelper == null) {
			return;
		}

		if (carList == null) {
			return;
		}

		Dao<Car, Integer> dao = dbHelper.getCarDao();
		if (dao == null) {
			return;
		}

		// Marks every local car as status 1 before the merge. Any car the server list does not
		// update keeps status 1 and is deleted below, so this must stay ahead of the loop. The
		// caller runs all of it in one transaction.
		UpdateBuilder<Car, Integer> updateBuilder = dao.updateBuilder();
		updateBuilder.updateColumnValue(Car.STATUS_FIELD_NAME, Car.STATUS_DELETED);
		dao.update(updateBuilder.prepare());

		for (Car car : carList) {
			// The name lookup runs only when no row has this server id; with several matches, the
			// first row wins.
			List<Car> localCarList = dao.queryForEq("carId", car.getCarId());

			if (localCarList == null || localCarList.isEmpty()) {
				localCarList = dao.queryForEq("name", car.getName());
			}

			if (localCarList == null || localCarList.isEmpty()) {
				// save directly
				dao.create(car);
			} else {
				Car localCar = localCarList.get(0);
				// Copying the local primary key makes update overwrite that row, status included,
				// so the server object's status replaces the deleted mark.
				car.setId(localCar.getId());
				dao.update(car);
			}
		}

		List<Car> carListForDel = dao.queryForEq(Car.STATUS_FIELD_NAME, Car.STATUS_DELETED);
		// Removes every row that no server car overwrote, for example a local car the server no
		// longer lists.
		dao.delete(carListForDel);

		// The stamp is written only after the sweep, so it is never set if any earlier statement
		// threw.
		User user = dbHelper.getUser();
		if (user != null) {
			user.setCarUpdateTime(new Date());
			dbHelper.getUserDao().update(user);
		}
	}

	/**
	 * Follows the same mark, merge and sweep as saveCars, but matches only by fuelId. A log whose
	 * car cannot be resolved is skipped, so a local row with that fuelId keeps its deleted mark
	 * and is removed by the sweep.
	 */
	private void saveFuelLogs(List<FuelLog> fuelList) throws SQLException {
		if (dbHelper == null) {
			return;
		}

		if (fuelList == null) {
			return;
		}

		// Resolving cars by server carId depends on the car merge having already committed.
		Dao<Car, Integer> carDao = dbHelper.getCarDao();

		Dao<FuelLog, Integer> dao = dbHelper.getFuelLogDao();

		UpdateBuilder<FuelLog, Integer> updateBuilder = dao.updateBuilder();
		updateBuilder.updateColumnValue(FuelLog.STATUS_FIELD_NAME, FuelLog.STATUS_DELETED);
		dao.update(updateBuilder.prepare());

		for (FuelLog fuel : fuelList) {
			Log.d("FP_YLP", "fuel log id locally " + fuel.getId());
			if (fuel.getCar() == null) {
				// Used when the parsed log carries no car object; the first car with a matching
				// server id is linked.
				List<Car> carList = carDao.queryForEq("carId",
						fuel.getCarId());
				if (carList == null || carList.isEmpty()) {
					Log.w("FP_YLP", "Can not find car information for fuel log "
							+ fuel.getFuelId());
					continue;
				}

				fuel.setCar(carList.get(0));

			}

			List<FuelLog> localfuelList = dao.queryForEq("fuelId",
					fuel.getFuelId());
			if (localfuelList == null || localfuelList.isEmpty()) {
				dao.create(fuel);
			} else {
				FuelLog localFuel = localfuelList.get(0);
				fuel.setId(localFuel.getId());
				dao.update(fuel);
			}
		}

		List<FuelLog> fuelListForDel = dao.queryForEq(FuelLog.STATUS_FIELD_NAME, FuelLog.STATUS_DELETED);
		dao.delete(fuelListForDel);

		User user = dbHelper.getUser();
		if (user != null) {
			user.setFuelLogUpdateTime(new Date());
			dbHelper.getUserDao().update(user);
		}
	}

	/**
	 * Both builders send the session's username and login time along with fixed rid and checksum
	 * strings; only the rid differs between them.
	 */
	private HashMap<String, Object> buildCarRequestParams() {
		HashMap<String, Object> reqParams = new HashMap<String, Object>();
		UserSession session = UserSession.getInstance();

		reqParams.put("rid", "111");
		reqParams.put("username", session.getUsername());
		reqParams.put("login_time", session.getLoginTime());
		reqParams.put("checksum", "0");
		return reqParams;
	}

	private HashMap<String, Object> buildFuelRequestParams() {
		HashMap<String, Object> reqParams = new HashMap<String, Object>();
		reqParams.put("rid", "115");
		UserSession session = UserSession.getInstance();
		reqParams.put("username", session.getUsername());
		reqParams.put("login_time", session.getLoginTime());
		reqParams.put("checksum", "0");
		return reqParams;
	}

}
