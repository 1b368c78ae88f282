/*
 * Shows the fuel logs stored through the ORMLite helper as a list, filtered by a car picked in a
 * spinner whose first entry stands for all cars. On resume the spinner is rebuilt and the
 * remembered car id is reselected. The spinner's selection callback then records the id and either
 * starts a server sync, when the user's fuel-log update time is missing or a day old, or reads the
 * logs straight from the database. Rows open the form for editing, the add button and menu open it
 * for a new log, and a successful sync reloads logs, cars and selection.
 */
package com.fenmevia.fuel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import adapter.CarSpinnerAdapter;

import app.sync.SyncTask;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.fenmevia.ClientApp;
import com.fenmevia.R;
import com.fenmevia.data.Car;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.FuelLog;
import com.fenmevia.data.User;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public class FuelLogListUI extends OrmLiteBaseActivity<DatabaseHelper>
		implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	private TextView statusText = null;
	private Spinner carSpinner = null;
	private ListView listView;
	private ImageButton addButton;
	private ImageButton returnButton;

	/**
	 * Car whose logs are shown; -1 means all cars and matches the id of the synthetic first
	 * spinner entry. Queries and the add form treat any value not above zero as no filter.
	 */
	private int carId = -1;
	/**
	 * Formats the gas quantity in each row; it is configured at the end of onCreate.
	 */
	private NumberFormat numberFormat = NumberFormat.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.fuellist);

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		// Lets a caller open the list already filtered to one car; without the extra, carId stays
		// -1.
		if (extras != null && extras.containsKey("car_id"))
			carId = extras.getInt("car_id");

		statusText = (TextView) findViewById(R.id.statusTxt);
		carSpinner = (Spinner) findViewById(R.id.carSpinner);
		carSpinner.setOnItemSelectedListener(this);

		listView = (ListView) findViewById(R.id.inqResList);
		listView.setOnItemClickListener(this);

		// Long-pressing a row opens the context menu, which onContextItemSelected then handles.
		registerForContextMenu(listView); // "Context Menu" event on "listview".

		addButton = (ImageButton) findViewById(R.id.fuelistAdd);
		returnButton = (ImageButton) findViewById(R.id.fuelistReturn);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddForm();
			}
		});
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// With these settings 40 formats as 40.0, 12.5 as 12.5 and 0.5 as .5 because no integer
		// digit is required, using the default locale's separators.
		this.numberFormat.setMinimumFractionDigits(1);
		this.numberFormat.setMaximumFractionDigits(2);
		this.numberFormat.setMinimumIntegerDigits(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume so cars changed elsewhere appear. Logs are not loaded here but
		// through onItemSelected when the spinner reports its selection.
		loadCarSpinner();
		// Must run after the adapter is set, since it searches the new adapter's items.
		selectCarInSpinner();
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.d("FP_YLP", v.getId() + ",");
		getMenuInflater().inflate(R.menu.carlist_menu_ctx, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fuellist_menu, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) { // edit the fuel log
		// Rows hold the FuelLog objects given to FuelLogAdapter, so the item casts directly.
		final FuelLog log = (FuelLog) parent.getItemAtPosition(position);
		if (log == null)
			return;
		editFuelLog(log);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Picking the first entry sets carId to -1, so the next load covers all cars.
		final Car car = (Car) parent.getSelectedItem();
		this.carId = car.getId();
		syncIfStale();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("FP_YLP", item.getTitle().toString());
		switch (item.getItemId()) {
		case R.id.synchronize:
			// A manual sync runs whether or not the data is stale.
			new FuelLogSyncTask().execute();
			return true;
		case R.id.addNew:
			openAddForm();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showLogs(List<FuelLog> logs) {
		if (logs.size() == 0) {
			statusText.setText(R.string.no_fuel_log);
		} else {
			// The log count is passed to String.format with the resource mask.
			final String mask = getString(R.string.have_number_of_fuel_log);
			statusText.setText(String.format(mask, logs.size()));
		}

		// A new adapter is built on each call and replaces the previous list contents.
		FuelLogAdapter adapter = new FuelLogAdapter(FuelLogListUI.this,
				R.layout.fuellist_item, logs);

		listView.setAdapter(adapter);
	}

	private void editFuelLog(FuelLog log) {
		Intent i = new Intent(FuelLogListUI.this, FuelFormUI.class);
		// The log travels as an intent extra; editing sends action 1, while openAddForm sends 2.
		i.putExtra("fuel_log", log);
		i.putExtra("action", 1);
		startActivity(i);
	}

	private class FuelLogAdapter extends ArrayAdapter<FuelLog> {

		public FuelLogAdapter(Context context, int layoutId, List<FuelLog> list) {
			super(context, layoutId, list);
		}

		private void setTextById(View view, int id, Object object) {
			TextView txt;
			txt = (TextView) view.findViewById(id);
			txt.setText(object == null ? "" : object.toString());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused, so inflation happens only when the list has none to offer.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) FuelLogListUI.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.fuellist_item, null);
			}

			FuelLog log = getItem(position);
			final Car car = log.getCar();
			// carName starts as null when the log has a car and as N/A when it has none. The null
			// doubles as the signal to look the name up.
			String carName = !(car == null) ? null : "N/A";
			if (carName == null) { // the log has a car.
				try {
					// ORMLite's refresh reads the car's row by id and fills its fields. If it
					// fails, the error is only logged and getName is still read from the
					// unrefreshed object.
					getHelper().getCarDao().refresh(car); // load the car's fields.
				} catch (SQLException e) {
					Log.e("FP_YLP", e.getMessage(), e);
				}
				carName = car.getName();
			}
			setTextById(row, R.id.fuelCarName, carName);
			setTextById(row, R.id.fuelDate, log.getFuelDate());
			// Joins sum, formatted quantity and odometer with unit strings. For example, sum 300,
			// quantity 40 and odometer 12000 give the currency string, 300, the sum unit, two
			// spaces, 40.0, the quantity unit, two spaces, 12000 and the odometer unit.
			setTextById(
					row,
					R.id.fuelOdometer,
					getString(R.string.rmb)
							+ log.getGasSum()
							+ getString(R.string.unit_sum)
							+ "  "
							+ numberFormat.format(log.getGasQuantity())
							+ getString(R.string.unit_gas_qnty)
							+ "  "
							+ log.getOdometer()
							+ getString(R.string.unit_odometer));
			setTextById(row, R.id.fuelCons, log.getConsumption());
			return row;
		}
	}

	class FuelLogSyncTask extends SyncTask {
		protected FuelLogSyncTask() {
			// Takes the API client from the application and this activity's database helper, so it
			// can only be built while the activity is alive.
			super(((ClientApp) getApplication()).getApiClient(), getHelper());
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success logs, cars and selection are rebuilt from the database. On failure the
			// current list stays and only the status text changes.
			if (result) {
				loadFuelLogs();
				loadCarSpinner();
				selectCarInSpinner();
			} else
				statusText.setText(R.string.inqfailed);
		}

		@Override
		protected void onPreExecute() {
			statusText.setText(R.string.inqprogress);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Only the first progress value is shown.
			statusText.setText(values[0]);
		}
	}

	protected void loadFuelLogs() {
		try {
			QueryBuilder<FuelLog, Integer> queryBuilder = getHelper()
					.getFuelLogDao().queryBuilder();

			// Sorts oldest first by date, then by time within a date.
			queryBuilder.
				orderBy("fuelDate", true).
				orderBy("fuelTime", true);

			Where<FuelLog, Integer> where = queryBuilder.where();

			// A positive carId adds a car filter; otherwise only the status filter applies, so
			// carId -1 returns every car's logs with the OK status. ORMLite's Where builds in
			// place, so the unassigned call in the else branch still takes effect.
			if (carId > 0)
				where = where.eq("car_id", carId).and().eq(FuelLog.STATUS_FIELD_NAME, FuelLog.STATUS_OK);
			else 
				where.eq(FuelLog.STATUS_FIELD_NAME, FuelLog.STATUS_OK);

			// On SQLException the list and status text are left unchanged.
			showLogs(where.query());

		} catch (SQLException e) {
			Log.e("FP_YLP", e.getMessage(), e);
		}
	}

	protected void loadCarSpinner() {
		try {
			List<Car> carList = getHelper().getCarDao().queryForEq(Car.STATUS_FIELD_NAME,
					Car.STATUS_OK);

			// Synthetic All entry with id -1. It is inserted at position 0 and never saved.
			Car car = new Car();
			car.setId(-1);
			car.setName(getString(R.string.all));

			carList.add(0, car);

			ArrayAdapter<Car> adapter = new CarSpinnerAdapter(FuelLogListUI.this,
					R.layout.fuelform_carspinner_item, carList);
			adapter.setDropDownViewResource(R.layout.fuelform_carspinner_dropdown_item);
			carSpinner.setAdapter(adapter);
			
		} catch (SQLException e) {
			Log.e("FP_YLP", e.getMessage(), e);
		}
	}
	
	private void syncIfStale() {
		try {
			final User user = getHelper().getUser();
			// A missing user counts as stale, so the first visit syncs.
			if (user == null || isStale(user.getFuelLogUpdateTime()))
				new FuelLogSyncTask().execute();
			else
				loadFuelLogs();

		} catch (SQLException e) {
			Log.e("FP_YLP", e.getMessage(), e);
		}
	}

	private void selectCarInSpinner() {
		// -1 needs no search because the All entry sits at position 0, the spinner's default
		// selection.
		if (carId < 0)
			return;

		final Adapter adapter = carSpinner.getAdapter();
		final int size = adapter.getCount();
		Car car;

		for (int i = 0; i < size; i++) {
			car = (Car) adapter.getItem(i);
			// The first car whose id matches wins; intValue requires every car in the adapter to
			// have a non-null id.
			if (car.getId().intValue() == carId) {
				carSpinner.setSelection(i);
				break;
			}
		}
	}

	public void openAddForm() {
		final Intent i = new Intent(FuelLogListUI.this, FuelFormUI.class);
		i.putExtra("action", 2);
		// Only a real car id is passed, so a form opened while All is selected gets no car_id.
		if (carId > 0)
			i.putExtra("car_id", carId);
		startActivity(i);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// info.position is the long-pressed row, read back from the list's current adapter.
		FuelLog log = (FuelLog) listView.getItemAtPosition(info.position);
		Log.d("FP_YLP", item.getTitle().toString() + "," + info.position
				+ "," + log.getFuelId());

		switch (item.getItemId()) {
		case R.id.modify:
			editFuelLog(log);
			return true;

		case R.id.delete:
			try {
				// The log is marked with deleted() and written back with update rather than
				// removed with a DAO delete. loadFuelLogs then re-runs its status-filtered query.
				log.deleted();
				getHelper().getFuelLogDao().update(log);
			} catch (SQLException e) {
				Log.e("FP_YLP", e.getMessage(), e);
			}
			loadFuelLogs();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Null means never updated and counts as stale. 86400000 ms is 24 hours: an update 23 hours
	 * ago is fresh, while one exactly 24 hours ago is stale because the test is >=.
	 */
	public boolean isStale(Date date) {
		if (date == null)
			return true;
		// stale after one day
		return System.currentTimeMillis() - date.getTime() >= 86400000L;
	}
}
