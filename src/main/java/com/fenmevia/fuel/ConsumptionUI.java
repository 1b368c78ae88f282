/*
 * Shows fuel consumption figures for one car, fetched from a remote service for whichever car is
 * picked in a spinner. onCreate wires the views and calls loadCars, which fills the spinner from
 * the local database with cars whose status field equals Car.STATUS_OK and selects the first one.
 * Each selection reaches onItemSelected, which starts a FetchConsumptionTask. Its onPreExecute
 * builds the request from the spinner and the user session on the main thread, doInBackground
 * posts it, and onPostExecute writes the returned fields into text views or puts a failure message
 * in the status line.
 */
package com.fenmevia.fuel;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.sync.ApiResponse;

import adapter.CarSpinnerAdapter;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.fenmevia.ClientApp;
import com.fenmevia.R;
import com.fenmevia.data.Car;
import com.fenmevia.data.DatabaseHelper;

import session.UserSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class ConsumptionUI extends OrmLiteBaseActivity<DatabaseHelper> implements
		AdapterView.OnItemSelectedListener {
	private Spinner carSpinner = null;
	private TextView statusText = null;
	private ImageButton refreshButton;
	private ImageButton returnButton;

	/**
	 * A null value clears the view's text rather than leaving the previous figure in place.
	 */
	private void setTextById(int resId, String value) {
		TextView textView = (TextView) findViewById(resId);
		textView.setText(value == null ? "" : value);
	}

	/**
	 * Reads the selected car, so it must only run while a car is selected; onItemSelected checks
	 * this before starting the task. The car id is put as a String, and the two session values are
	 * stored as UserSession returns them.
	 */
	private HashMap<String, Object> buildRequestParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("rid", "119");
		Car car = (Car) carSpinner.getSelectedItem();
		params.put("car_id", "" + car.getCarId());
		UserSession session = UserSession.getInstance();
		params.put("username", session.getUsername());
		params.put("login_time", session.getLoginTime());
		params.put("checksum", "0");
		return params;
	}

	/**
	 * Replaces the spinner's adapter on each call, including calls from the refresh button. With
	 * no matching cars the spinner is left empty and nothing is selected here.
	 */
	private void loadCars() {
		try {
			List<Car> cars = getHelper().getCarDao().queryForEq(Car.STATUS_FIELD_NAME,
					Car.STATUS_OK);
			ArrayAdapter<Car> carAdapter = new CarSpinnerAdapter(this,
					R.layout.fuelform_carspinner_item, cars);
			carAdapter
					.setDropDownViewResource(R.layout.fuelform_carspinner_dropdown_item);
			carSpinner.setAdapter(carAdapter);
			if (!cars.isEmpty()) {
				Car car = cars.get(0);
				selectCar(car);
			}
		} catch (SQLException ex) {
			// A database error is only logged, and the spinner keeps whatever adapter it had
			// before.
			Log.e("FP_YLP", ex.getMessage(), ex);
		}
	}

	/**
	 * Matches by id rather than by object identity, so a Car loaded separately still finds its
	 * row; if no id matches, the selection is left unchanged.
	 */
	private void selectCar(Car car) {
		Adapter adapter = carSpinner.getAdapter();
		int count = adapter.getCount();
		for (int index = 0; index < count; index++) {
			Car item = (Car) adapter.getItem(index);
			if (item.getId().equals(car.getId())) {
				carSpinner.setSelection(index);
				break;
			}
		}
	}

	/**
	 * A new instance is created for each selection, since an AsyncTask can be executed only once.
	 */
	class FetchConsumptionTask extends AsyncTask<String, String, ApiResponse> {
		private HashMap<String, Object> requestParams;

		@Override
		protected void onProgressUpdate(String... values) {
			statusText.setText(values[0]);
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			// The request holds the car that was selected when the task started.
			ApiResponse response = ((ClientApp) getApplication())
					.getApiClient().postJson("/service/car-cons.html",
							requestParams);
			// A null response and an unsuccessful one both become null, which onPostExecute
			// reports with the inqfailed message.
			if (response == null || !response.isSuccess()) {
				return null;
			}
			return response;

		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			if (result == null) {
				statusText.setText(R.string.inqfailed);
			} else {
				// statusTxt is the same view held in statusText, so on success the progress
				// message is replaced by the zj_tianshu label and value.
				setTextById(R.id.statusTxt, getString(R.string.zj_tianshu) + " "
						+ result.getStringField("zj_tianshu"));
				// The remaining fields come in three prefixed groups, zj_, by_ and qb_, each with
				// the suffixes bgl, youliang, jine and meitian, written to the views with matching
				// ids.
				setTextById(R.id.txtZjBgl, result.getStringField("zj_bgl"));
				setTextById(R.id.txtZjYouliang,
						result.getStringField("zj_youliang"));
				setTextById(R.id.txtZjJine, result.getStringField("zj_jine"));
				setTextById(R.id.txtZjMeitian,
						result.getStringField("zj_meitian"));
				setTextById(R.id.txtByBgl, result.getStringField("by_bgl"));
				setTextById(R.id.txtByYouliang,
						result.getStringField("by_youliang"));
				setTextById(R.id.txtByJine, result.getStringField("by_jine"));
				setTextById(R.id.txtByMeitian,
						result.getStringField("by_meitian"));
				setTextById(R.id.txtQbBgl, result.getStringField("qb_bgl"));
				setTextById(R.id.txtQbYouliang,
						result.getStringField("qb_youliang"));
				setTextById(R.id.txtQbJine, result.getStringField("qb_jine"));
				setTextById(R.id.txtQbMeitian,
						result.getStringField("qb_meitian"));
			}
		}

		@Override
		protected void onPreExecute() {
			statusText.setText(R.string.inqprogress);
			// The spinner is read here, on the main thread.
			requestParams = buildRequestParams();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.consumption);
		statusText = (TextView) findViewById(R.id.statusTxt);
		carSpinner = (Spinner) findViewById(R.id.carSpinner);
		// Registered before loadCars runs so that the selection it makes is delivered to
		// onItemSelected.
		carSpinner.setOnItemSelectedListener(this);
		refreshButton = (ImageButton) findViewById(R.id.consumptionRefresh);
		returnButton = (ImageButton) findViewById(R.id.consumptionReturn);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCars();
			}
		});

		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadCars();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Uses the spinner's current item; a null item starts no request.
		Car car = (Car) parent.getSelectedItem();
		if (car != null) {
			FetchConsumptionTask task = new FetchConsumptionTask();
			task.execute();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
