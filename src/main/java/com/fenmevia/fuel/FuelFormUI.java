/*
 * Lets the user create or edit one FuelLog record and saves it through ORMLite. onCreate loads the
 * gas type, station and car spinners from the database, then fills the fields from a serialized
 * FuelLog in the intent (mode 1) or with the current date, time and a preferred gas type. Three
 * TextWatchers keep numeric fields parseable by restoring the previous text on bad input, and
 * share state through gasQuantity and fuelMeterBefore. PriceSumWatcher derives the quantity from
 * sum and price, and FuelMeterWatcher derives the meter reading before refuelling from that
 * quantity and the car's tank capacity. Save checks that required fields are non-empty, copies the
 * form into a FuelLog through fillLog, and creates or updates it; the date and time fields open
 * picker dialogs when focused.
 */
package com.fenmevia.fuel;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import adapter.CarSpinnerAdapter;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.fenmevia.R;
import com.fenmevia.data.Car;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.FuelLog;
import com.fenmevia.data.GasStation;
import com.fenmevia.data.GasType;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FuelFormUI extends OrmLiteBaseActivity<DatabaseHelper> implements
		View.OnClickListener, View.OnFocusChangeListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	/**
	 * Stays null unless an edit is requested. In mode 1 it is filled in place and written back
	 * with update, so it keeps its database identity.
	 */
	private FuelLog editingLog = null;
	// 1 = edit an existing log, 2 = create a new log
	private int formMode = -1;
	private EditText dateField = null;
	private EditText timeField = null;
	private EditText priceField = null;
	private EditText sumField = null;
	private EditText odometerField = null;
	private EditText fuelMeterField = null;
	private EditText remarkField = null;

	private Spinner gasTypeSpinner = null;
	private Spinner stationSpinner = null;
	private Spinner carSpinner = null;
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private NumberFormat numberFormat = NumberFormat.getInstance();
	/**
	 * Sum divided by price, set by PriceSumWatcher only when both fields are non-empty, and
	 * otherwise kept at its last value. For example, sum 300 and price 7.5 give 40.0, which
	 * fillLog saves as the log's quantity.
	 */
	private double gasQuantity;
	/**
	 * Derived by FuelMeterWatcher from the entered meter reading and gasQuantity, and reset to 0
	 * when input cannot be parsed; fillLog derives it once more when the log is saved.
	 */
	private int fuelMeterBefore;
	/**
	 * Held in a field, unlike the other two watchers, so that fillLog can call it directly.
	 */
	private final FuelMeterWatcher fuelMeterWatcher = new FuelMeterWatcher();

	/**
	 * Shows a one-button dialog; callers return right after it, so the form stays open for
	 * correction.
	 */
	private void showMessage(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageId);
		builder.setTitle(R.string.prompt);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Copies every field into the given log. It relies on onClick's empty checks first, since
	 * parsing an empty price, sum, odometer or meter text would throw NumberFormatException.
	 */
	private void fillLog(FuelLog fuelLog) {
		fuelLog.setCar((Car) carSpinner.getSelectedItem());
		fuelLog.setFuelDate(dateField.getText().toString());
		fuelLog.setFuelTime(timeField.getText().toString());
		GasStation station = (GasStation) stationSpinner.getSelectedItem();
		// A selected station supplies both name and uid; an edited log keeps its old station only
		// when the spinner has no selection at all.
		if (station != null) {
			fuelLog.setStName(station.getName());
			fuelLog.setStUid(station.getUid());
		} else if (editingLog != null) {
			fuelLog.setStName(editingLog.getStName());
			fuelLog.setStUid(editingLog.getStUid());
		}
		fuelLog.setGasType(((GasType) gasTypeSpinner.getSelectedItem())
				.getType());
		fuelLog.setGasPrice(Double.parseDouble(priceField.getText().toString()));
		fuelLog.setGasQuantity(gasQuantity);
		fuelLog.setGasSum(Double.parseDouble(sumField.getText().toString()));
		fuelLog.setOdometer(Integer.parseInt(odometerField.getText()
				.toString().trim()));
		// The car, price or sum may have changed since the meter was typed, so the value is
		// derived again from the form as it is now.
		fuelMeterWatcher.afterTextChanged(fuelMeterField.getText());
		fuelLog.setFuelMeterBefore(fuelMeterBefore);
		fuelLog.setFuelMeter(Integer.parseInt(fuelMeterField.getText()
				.toString().trim()));
		fuelLog.setRemark(remarkField.getText().toString());
	}

	/**
	 * Only checks that the odometer text parses as an int; the parsed value itself is not kept.
	 */
	class OdometerWatcher implements TextWatcher {
		/**
		 * The watchers restore this text when an edit cannot be parsed, so the field keeps its
		 * last numeric value. It is a copy, since the text passed in is the field's own Editable.
		 */
		private CharSequence previousText;

		@Override
		public void afterTextChanged(Editable s) {
			// An empty field is accepted so the user can clear it; emptiness is checked only at
			// save time.
			if (s.length() == 0) {
				return;
			}
			try {
				String odomStr = s.toString().trim();
				Integer.parseInt(odomStr);
			} catch (Throwable e) {
				fuelMeterBefore = 0;
				// The replace runs this watcher again with the restored text.
				s.replace(0, s.length(), previousText);
				return;
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			previousText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}

	/**
	 * Shared by the price and sum fields; previousText holds the text of whichever field was just
	 * edited, because beforeTextChanged fires for that field just before afterTextChanged.
	 */
	class PriceSumWatcher implements TextWatcher {
		private CharSequence previousText;

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				return;
			}
			try {
				Double.parseDouble(s.toString());
			} catch (Throwable e) {
				s.replace(0, s.length(), previousText);
				return;
			}
			// Reads both fields rather than s, because either one may be the field that changed.
			String strPrice = priceField.getText().toString().trim();
			String strSum = sumField.getText().toString().trim();
			if (strPrice.length() > 0 && strSum.length() > 0) {
				gasQuantity = Double.parseDouble(strSum)
						/ Double.parseDouble(strPrice);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			previousText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}

	class FuelMeterWatcher implements TextWatcher {
		private CharSequence previousText;

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				return;
			}
			int fuelMeterAfter = -1;
			try {
				String meterStr = s.toString().trim();
				fuelMeterAfter = Integer.parseInt(meterStr);
			} catch (Throwable e) {
				fuelMeterBefore = 0;
				s.replace(0, s.length(), previousText);
				return;
			}
			// fuelMeterBefore is recomputed from the car selected at this moment.
			Car car = (Car) carSpinner.getSelectedItem();
			if (car != null) {
				// refuelled quantity as a percentage of the tank capacity
				int usedFuel = (int) (gasQuantity
						/ car.getGasCapacity().intValue() * 100);
				// Example: gasQuantity 20 and capacity 50 give (int)(20 / 50 * 100) = 40, so a
				// meter reading of 90 gives 50. The cast drops any fraction of the percentage.
				fuelMeterBefore = fuelMeterAfter - usedFuel;
			} else {
				// With no car there is no capacity, so the value falls back to 0, the same as for
				// unparseable text.
				fuelMeterBefore = 0;
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			previousText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}

	/**
	 * Keeps the last two characters of "00" + num: 7 gives "007" and then "07", 12 gives "0012"
	 * and then "12". A value of 100 or more keeps only its last two digits.
	 */
	private String padTwoDigits(int num) {
		String padded = "00" + num;
		return padded.substring(padded.length() - 2);
	}

	/**
	 * Selects no car itself; onCreate picks the car afterwards from the edited log or the car_id
	 * extra.
	 */
	private void loadCarSpinner() {
		try {
			List<Car> cars = getHelper().getCarDao().queryForEq(Car.STATUS_FIELD_NAME,
					Car.STATUS_OK);
			ArrayAdapter<Car> carAdapter = new CarSpinnerAdapter(this,
					R.layout.fuelform_carspinner_item, cars);
			carAdapter
					.setDropDownViewResource(R.layout.fuelform_carspinner_dropdown_item);
			carSpinner.setAdapter(carAdapter);
		} catch (SQLException ex) {
			Log.e("FP_YLP", ex.getMessage(), ex);
		}
	}

	/**
	 * The list always starts with a new GasStation whose fields this code leaves unset, ahead of
	 * the stored stations, so that entry is the spinner's default.
	 */
	private void loadStationSpinner() {
		try {
			List<GasStation> stations = new ArrayList<GasStation>();
			GasStation none = new GasStation();
			stations.add(none);
			List<GasStation> loaded = getHelper().getGasStationDao()
					.queryForAll();
			stations.addAll(loaded);
			ArrayAdapter<GasStation> spinnerAdapter = new ArrayAdapter<GasStation>(
					this, android.R.layout.simple_spinner_item, stations);
			spinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			stationSpinner.setAdapter(spinnerAdapter);
		} catch (SQLException ex) {
			Log.e("FP_YLP", ex.getMessage(), ex);
		}
	}

	private void loadGasTypeSpinner() {
		try {
			List<GasType> types = getHelper().getGasTypeDao().queryForAll();
			ArrayAdapter<GasType> spinnerAdapter = new ArrayAdapter<GasType>(
					this, android.R.layout.simple_spinner_item, types);
			spinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			gasTypeSpinner.setAdapter(spinnerAdapter);
		} catch (SQLException ex) {
			Log.e("FP_YLP", ex.getMessage(), ex);
		}
	}

	/**
	 * The Integer id is compared by value with the boxed carId; with no match the selection is
	 * unchanged.
	 */
	private void selectCarById(int carId) {
		Adapter adapter = carSpinner.getAdapter();
		int count = adapter.getCount();
		for (int index = 0; index < count; index++) {
			Car item = (Car) adapter.getItem(index);
			if (item.getId().equals(carId)) {
				carSpinner.setSelection(index);
				break;
			}
		}
	}

	private void selectCar(Car car) {
		selectCarById(car.getId());
	}

	/**
	 * A null uid leaves the station selection unchanged.
	 */
	private void selectStationByUid(String uid) {
		if (uid == null) {
			return;
		}
		Adapter adapter = stationSpinner.getAdapter();
		int count = adapter.getCount();
		for (int index = 0; index < count; index++) {
			GasStation station = (GasStation) adapter.getItem(index);
			if (uid.equals(station.getUid())) {
				stationSpinner.setSelection(index);
				break;
			}
		}
	}

	/**
	 * Matches on the type value; with no match the current selection stays.
	 */
	private void selectGasType(Integer gasType) {
		Adapter adapter = gasTypeSpinner.getAdapter();
		int count = adapter.getCount();
		for (int index = 0; index < count; index++) {
			GasType item = (GasType) adapter.getItem(index);
			if (item.getType().equals(gasType)) {
				gasTypeSpinner.setSelection(index);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Shared by the save and cancel buttons and the meter unit label.
		switch (v.getId()) {
		case R.id.btnSave:
			try {
				// Both modes run the same empty checks in the same order and stop at the first
				// empty field with its own message. Mode 2 inserts a new FuelLog.
				if (formMode == 2) {
					if (odometerField.getText().toString().trim().equals("")) {
						showMessage(R.string.emptyOdometer);
						return;
					} else if (dateField.getText().toString().trim()
							.equals("")) {
						showMessage(R.string.emptydate);
						return;
					} else if (priceField.getText().toString().trim()
							.equals("")) {
						showMessage(R.string.emptyPrice);
						return;
					} else if (timeField.getText().toString().trim()
							.equals("")) {
						showMessage(R.string.emptyTime);
						return;
					} else if (sumField.getText().toString().trim().equals("")) {
						showMessage(R.string.emptyGasSum);
						return;
					} else if (fuelMeterField.getText().toString().trim()
							.equals("")) {
						showMessage(R.string.emptyFuelMeter);
						return;
					}
					FuelLog fuelLog = new FuelLog();
					fillLog(fuelLog);
					// Stamped after fillLog so that each save records when it was written.
					fuelLog.setLastUpdateDate(new Date());
					getHelper().getFuelLogDao().create(fuelLog);
				} else if (formMode == 1) {
					if (odometerField.getText().toString().trim().equals("")) {
						showMessage(R.string.emptyOdometer);
						return;
					} else if (dateField.getText().toString().trim()
							.equals("")) {
						showMessage(R.string.emptydate);
						return;
					} else if (priceField.getText().toString().trim()
							.equals("")) {
						showMessage(R.string.emptyPrice);
						return;
					} else if (timeField.getText().toString().trim()
							.equals("")) {
						showMessage(R.string.emptyTime);
						return;
					} else if (sumField.getText().toString().trim().equals("")) {
						showMessage(R.string.emptyGasSum);
						return;
					} else if (fuelMeterField.getText().toString().trim()
							.equals("")) {
						showMessage(R.string.emptyFuelMeter);
						return;
					}
					fillLog(editingLog);
					editingLog.setLastUpdateDate(new Date());
					getHelper().getFuelLogDao().update(editingLog);
				}
				// The form closes only after a successful write; after an SQLException the form
				// stays open and says the log was not saved.
				finish();
			} catch (SQLException ex) {
				Log.e("FP_YLP", ex.getMessage(), ex);
				showMessage(R.string.save_failed);
			}
			break;
		case R.id.btnCancel:
			finish();
			break;
		case R.id.lblFuelMeterUnit:
			// Tapping the unit label moves focus into the meter field.
			fuelMeterField.requestFocus();
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.fuelform);
		dateField = (EditText) findViewById(R.id.txtFuelDate);
		dateField.setOnFocusChangeListener(this);
		timeField = (EditText) findViewById(R.id.txtFuelTime);
		timeField.setOnFocusChangeListener(this);
		TextWatcher priceSumWatcher = new PriceSumWatcher();
		priceField = (EditText) findViewById(R.id.txtGasPrice);
		priceField.addTextChangedListener(priceSumWatcher);
		sumField = (EditText) findViewById(R.id.txtGasSum);
		sumField.addTextChangedListener(priceSumWatcher);
		odometerField = (EditText) findViewById(R.id.txtOdometer);
		TextWatcher odometerWatcher = new OdometerWatcher();
		odometerField.addTextChangedListener(odometerWatcher);
		fuelMeterField = (EditText) findViewById(R.id.txtFuelMeter);
		fuelMeterField.addTextChangedListener(fuelMeterWatcher);
		remarkField = (EditText) findViewById(R.id.txtRemark);
		TextView lblFuelMeterUnit = (TextView) findViewById(R.id.lblFuelMeterUnit);
		lblFuelMeterUnit.setOnClickListener(this);
		gasTypeSpinner = (Spinner) findViewById(R.id.gasTypeSpinner);
		loadGasTypeSpinner();
		stationSpinner = (Spinner) findViewById(R.id.gasStationSpinner);
		loadStationSpinner();
		carSpinner = (Spinner) findViewById(R.id.spinnerCar);
		loadCarSpinner();
		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		numberFormat.setMinimumFractionDigits(1);
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMaximumIntegerDigits(5);
		numberFormat.setMinimumIntegerDigits(0);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The intent must carry extras. Without an "action" key formMode stays -1, and saving then
		// just closes the form.
		if (bundle.containsKey("action")) {
			formMode = bundle.getInt("action");
			// Fields are set after the spinners are loaded, so the select methods can find their
			// entries. Setting the price, sum and meter text also runs the watchers, which
			// recompute gasQuantity and fuelMeterBefore.
			if (formMode == 1) {
				editingLog = (FuelLog) bundle.getSerializable("fuel_log");
				if (editingLog != null) {
					dateField.setText(editingLog.getFuelDate());
					timeField.setText(editingLog.getFuelTime());
					selectStationByUid(editingLog.getStUid());
					selectGasType(editingLog.getGasType());
					priceField.setText("" + editingLog.getGasPrice());
					sumField.setText("" + editingLog.getGasSum());
					odometerField.setText("" + editingLog.getOdometer());
					fuelMeterField.setText("" + editingLog.getFuelMeter());
					remarkField.setText(editingLog.getRemark());
					selectCar(editingLog.getCar());
				}
			} else {
				// Any action other than 1 fills in the current date and time and selects the
				// stored "oilType" preference, which defaults to 92.
				dateField.setText(dateFormat.format(new Date()));
				timeField.setText(timeFormat.format(new Date()));
				SharedPreferences preferences = getSharedPreferences(
						"fenmevia", Context.MODE_PRIVATE);
				selectGasType(preferences.getInt("oilType", 92));
			}
		}
		// Runs after the action handling, so a car_id extra overrides the car taken from an edited
		// log.
		if (bundle.containsKey("car_id")) {
			int carId = bundle.getInt("car_id");
			selectCarById(carId);
		}
		odometerField.requestFocus();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for any id other than 10 or 11. Activity keeps managed dialogs by id, so this
		// runs on the first showDialog for an id and later calls reuse that dialog.
		Dialog dialog = null;
		Calendar calendar = Calendar.getInstance();
		switch (id) {
		// 10: date picker, 11: time picker
		case 10:
			// If the field does not parse, the calendar keeps the current date.
			try {
				Date date = dateFormat.parse(dateField.getText().toString());
				calendar.setTime(date);
			} catch (ParseException ex) {

			}
			dialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			break;
		case 11:
			// If the field does not parse, the calendar keeps the current time.
			try {
				Date time = timeFormat.parse(timeField.getText().toString());
				calendar.setTime(time);
			} catch (ParseException ex) {
			}
			// The false argument selects a 12-hour picker.
			dialog = new TimePickerDialog(this, this,
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
					false);
			break;
		}
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The picker counts months from 0, hence the +1, giving the yyyy-MM-dd shape of
		// dateFormat; month 0 and day 5 end in "-01-05".
		dateField.setText(year + "-" + padTwoDigits(monthOfYear + 1) + "-"
				+ padTwoDigits(dayOfMonth));
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only gaining focus opens a picker; losing focus is ignored.
		if (!hasFocus) {
			return;
		}
		switch (v.getId()) {
		case R.id.txtFuelDate:
			showDialog(10);
			break;
		case R.id.txtFuelTime:
			showDialog(11);
			break;
		}

	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Builds hours, minutes and a fixed ":00" part; 9 and 5 give "09:05:00".
		StringBuilder sb = new StringBuilder();
		sb.append(padTwoDigits(hourOfDay)).append(":")
				.append(padTwoDigits(minute)).append(":00");
		timeField.setText(sb.toString());
	}
}
