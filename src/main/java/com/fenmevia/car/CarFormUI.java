/*
 * Shows a form for one car and, on save, either inserts a new Car row or updates the one passed
 * in, then closes. onCreate reads the integer "action" extra: 2 adds, and 1 edits and also takes a
 * serialized "car" extra to prefill the fields. onClick later branches on that stored value. Both
 * branches check that the name is not blank and that the capacity parses to a positive integer
 * before readFieldsInto copies the four fields and a fresh update time is stamped. A database
 * error leaves the activity open, and cancel closes it without writing.
 */
package com.fenmevia.car;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.fenmevia.R;
import com.fenmevia.data.Car;
import com.fenmevia.data.DatabaseHelper;

import java.sql.SQLException;
import java.util.Date;

public class CarFormUI extends OrmLiteBaseActivity<DatabaseHelper> 
	implements View.OnClickListener {
	/**
	 * Set only in edit mode from the "car" extra; its generated id decides which row the update
	 * overwrites.
	 */
	private Car editedCar = null;
	/**
	 * Stays -1 until onCreate reads the extra; with any value other than 1 or 2, save writes
	 * nothing and just closes the form.
	 */
	private int action = -1;
	
	private TextView nameField = null;
	private TextView brandField= null;
	private TextView modelField = null;
	private TextView capacityField = null;
	
	/**
	 * Modal notice with a single confirm button; every caller returns right after it, so the form
	 * keeps what the user typed.
	 */
	private void showError(int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(CarFormUI.this);
		builder.setMessage(message).setTitle(R.string.prompt)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Overwrites name, brand, model and capacity on the given car. Callers must validate the
	 * capacity text first, since the parse here throws on bad input.
	 */
	private void readFieldsInto(Car car) {
		car.setName(nameField.getText().toString());
		car.setBrand(brandField.getText().toString());
		car.setModel(modelField.getText().toString());
		car.setGasCapacity(Integer.parseInt(capacityField.getText().toString().trim()));
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnSave:
			try {
				String capacityText ;
				int capacity;
				
				// 2 = add a new car
				if (action == 2) {
					if (nameField.getText().toString().trim().equals("")) {
						showError(R.string.namenotfilled);
						return;
					}
					
					// Trimmed so " 40 " gives 40; text such as "abc" or "" makes parseInt throw
					// and is folded to 0, so it fails the check below along with "0" and "-5".
					capacityText = capacityField.getText().toString().trim();
					try {
						capacity = Integer.parseInt(capacityText);
					}
					catch (Exception e) {
						capacity = 0;
					}
					
					if (capacity <= 0) {
						showError(R.string.wrongcap);
						return;
					}
					
					// status defaults to STATUS_OK, so the new row is picked up by the car list
					// query.
					Car newCar = new Car();
					readFieldsInto(newCar);
					newCar.setLastUpdateDate(new Date());
					getHelper().getCarDao().create(newCar);
				}
				
				// 1 = edit an existing car
				else if (action == 1) {
					if (nameField.getText().toString().trim().equals("")) {
						showError(R.string.namenotfilled);
						return;
					}
					
					capacityText = capacityField.getText().toString().trim();
					try {
						capacity = Integer.parseInt(capacityText);
					}
					catch (Exception e) {
						capacity = 0;
					}
					
					if (capacity <= 0) {
						showError(R.string.wrongcap);
						return;
					}
					
					// readFieldsInto changes only the four form fields, so carId and status stay
					// as they came in the extra.
					readFieldsInto(editedCar);
					editedCar.setLastUpdateDate(new Date());
					getHelper().getCarDao().update(editedCar);
				}
			} catch (SQLException e) {
				Log.e("FP_YLP", e.getMessage(), e);
				// A failed write keeps the form open and says so.
				showError(R.string.save_failed);
				return;
			}
			// Reached after a successful write, or when action matched neither branch.
			this.finish();
			break;
			
		case R.id.btnCancel:
			this.finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.carform);
		
		nameField = (TextView) findViewById(R.id.txtName);
		brandField = (TextView) findViewById(R.id.txtBrand);
		modelField = (TextView) findViewById(R.id.txtModel);
		capacityField = (TextView) findViewById(R.id.txtCarCapacity);
		
		Bundle extras = this.getIntent().getExtras();
		if (extras.containsKey("action")) {
			action = extras.getInt("action");
			
			if (action == 1) {
				editedCar = (Car) extras.getSerializable("car");
				if (editedCar != null) {
					nameField.setText(editedCar.getName());
					brandField.setText(editedCar.getBrand());
					modelField.setText(editedCar.getModel());
					// The concatenation turns the Integer into text, e.g. 45 becomes "45".
					capacityField.setText("" + editedCar.getGasCapacity());
				}
			}
		}
		
		Button button = (Button) findViewById(R.id.btnSave);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.btnCancel);
		button.setOnClickListener(this);
	}

}
