/*
 * Lists the user's cars that are not marked deleted and routes to the other car screens. On each
 * resume it either starts a CarSyncTask, when there is no stored user or the car update time is a
 * day old or more, or reads the local rows straight away. The task reports progress in the status
 * text and reloads the list when it succeeds. Tapping a car opens its fuel logs, the context menu
 * edits it or marks it and its fuel logs deleted, and the add button and menu open CarFormUI in
 * add mode.
 */
package com.fenmevia.car;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.sync.SyncTask;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.fenmevia.ClientApp;
import com.fenmevia.R;
import com.fenmevia.data.Car;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.FuelLog;
import com.fenmevia.data.User;
import com.fenmevia.fuel.FuelLogListUI;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class CarListUI extends OrmLiteBaseActivity<DatabaseHelper> 
	implements AdapterView.OnItemClickListener{
	private ListView listView;
	/**
	 * Written by showCars and by the sync task callbacks, so it shows whichever of them ran last.
	 */
	private TextView statusText = null;
	private ImageButton addButton, returnButton;
	
	/**
	 * On an empty or failed query the list is emptied and the status text says there is no car.
	 */
	private void showCars(List<Car> cars) {
		if (cars != null && !cars.isEmpty()) {
			// Formatted with the list size as its only argument.
			String template = getString(R.string.you_have_number_cars);
			statusText.setText(String.format(template, cars.size()));
			
			CarAdapter adapter = new CarAdapter(this, R.layout.carlist_item, 
					cars);
			listView.setAdapter(adapter);
		}
		else {
			statusText.setText(R.string.no_car_data);
			listView.setAdapter(null);
		}
	}
	
	/**
	 * Passes the Car itself as an extra with action 1, which CarFormUI reads back with
	 * getSerializable to prefill and later update that row.
	 */
	private void openEditForm(Car car) {
		Intent intent = new Intent(CarListUI.this, CarFormUI.class);
		intent.putExtra("car", car);
		intent.putExtra("action", 1);
		startActivity(intent);
	}
	
	private void loadCars() {
		List<Car> cars = null;
		
		try {
			// Deleted cars only have their status changed, so this filter on STATUS_OK is what
			// hides them; on an exception cars stays null and the list shows the empty message.
			cars = getHelper().getCarDao().queryForEq(
					Car.STATUS_FIELD_NAME, Car.STATUS_OK);
		} catch (SQLException e) {
			Log.e("FP_YLP", e.getMessage(), e);
		}
		showCars(cars);
	}
	
	public void openAddForm() {
		Intent intent = new Intent(CarListUI.this, CarFormUI.class);
		intent.putExtra("action", 2);
		startActivity(intent);
	}
	
	public boolean isUpdateDue(Date moment) {
		// A missing time counts as due, so a user who has never synced gets a sync.
		if (moment == null) return true;
		
		// 24*3600*1000 is 86,400,000 ms and fits in an int; a time 25 hours old gives 90,000,000,
		// which is due, while one 23 hours old or a time in the future is not.
		long millis = System.currentTimeMillis() - moment.getTime();
		
		// Due if older than one day
		if (millis >= 24*3600*1000) return true;
		return false;
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = 
			(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position refers to the list the context menu was registered on, so this is the Car
		// the adapter shows at the pressed row.
		Car car = (Car) listView.getItemAtPosition(info.position);
		Log.d("FP_YLP", item.getTitle().toString() + "," + 
				info.position + "," + car.getCarId());
		
		switch (item.getItemId()) {
		case R.id.delete:
			try {
				// The row stays in the table with STATUS_DELETED; its fuel logs are matched on the
				// car's local generated id in the car_id column.
				car.deleted();
				getHelper().getCarDao().update(car);
				
				// Mark associated fuel logs as deleted
				List<FuelLog> logs = getHelper().getFuelLogDao()
						.queryForEq("car_id", car.getId());
				if (logs != null && !logs.isEmpty()) {
					for (FuelLog log: logs) {
						log.deleted();
						getHelper().getFuelLogDao().update(log);
					}
				}
			} catch (SQLException e) {
				Log.e("FP_YLP", e.getMessage(), e);
			}
			// Runs after an exception too, so the list reflects whatever part of the delete was
			// written.
			loadCars();
			return true;
			
		case R.id.modify:
			openEditForm(car);
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.carlist);
		
		statusText = (TextView) findViewById(R.id.statusTxt);
		listView = (ListView) findViewById(R.id.inqResList);
		listView.setDivider(null);
		listView.setOnItemClickListener(this);
		
		// Long-pressing a row then calls onCreateContextMenu and, once an item is chosen,
		// onContextItemSelected.
		registerForContextMenu(listView);
		
		addButton = (ImageButton) findViewById(R.id.carlistAdd);
		returnButton = (ImageButton) findViewById(R.id.carlistReturn);
		
		addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	openAddForm();
            }
        });
        
        returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CarListUI.this.finish();
            }
        });
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View view, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu (menu, view, menuInfo);
		
		Log.d("FP_YLP", view.getId() + "," );
		getMenuInflater().inflate(R.menu.carlist_menu_ctx, menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.carlist_menu, menu);
        return true;
    }
	
	/**
	 * An inner class so its callbacks can reach statusText and loadCars; the constructor hands the
	 * app's API client and this activity's helper to SyncTask.
	 */
	class CarSyncTask extends SyncTask {
		protected CarSyncTask() {
			super(((ClientApp) getApplication()).getApiClient(), CarListUI
					.this.getHelper());
		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the list is reloaded from the database; on failure the current list stays
			// as it was and only the status text changes.
			if (result)
				loadCars();
			else {
				statusText.setText(R.string.inqfailed);
			}
		}

		@Override
		protected void onPreExecute() {
			statusText.setText(R.string.inqprogress);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Shows only the first progress string.
			statusText.setText(values[0]);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, 
			long id) {
		Car car= (Car) parent.getItemAtPosition(position);
		if (car == null) return;
		
		Intent intent = new Intent(CarListUI.this, FuelLogListUI.class);
		// The extra holds the local generated id, not the carId field.
		intent.putExtra("car_id", car.getId());
		startActivity(intent);
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.synchronize:
        	CarSyncTask task = new CarSyncTask();
			// Same sync path as the automatic one in onResume.
			task.execute("/service/car-get.html");
        	return true;
        	
        case R.id.addNew:
        	openAddForm();
        	return true;
        }
        
        
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			User user = getHelper().getUser();
			// Both paths end up filling the list, the sync task by calling loadCars on success and
			// the else branch directly; after a failed sync the list keeps what it showed before.
			if (user == null || isUpdateDue(user.getCarUpdateTime())) {
				CarSyncTask task = new CarSyncTask();
				task.execute("/service/car-get.html");
			}
			else 
				loadCars();
				
		} catch (SQLException e) {
			Log.e("FP_YLP", e.getMessage(), e);
		}
	}
	
	private class CarAdapter extends ArrayAdapter<Car> {
        public CarAdapter(Context context, int resourceId, List<Car> objects) {
                super(context, resourceId, objects);
        }

        private void bindText(View container, int componentId, String text) {
        	TextView textView = (TextView)container.findViewById(componentId);
        	// Null fields show as empty text rather than "null".
        	if (text == null) text = "";
    		textView.setText(text);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // inflate the desired layout
                if (convertView == null) {
                        // Inflated only when no recycled row is offered; a reused view already has
                        // the carlist_item layout and only needs rebinding.
                        LayoutInflater inflater = (LayoutInflater)getSystemService
                                        (Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.carlist_item, null);
                }

                // bind relevant data to textview
                Car car = getItem(position);
                bindText(convertView, R.id.txtCarName, car.getName());
                bindText(convertView, R.id.txtCarBrand, car.getBrand());
                bindText(convertView, R.id.txtCarModel, car.getModel());
                // Capacity and consumption get unit suffixes from string resources, e.g. 45, then
                // a space, then the unit text.
                bindText(convertView, R.id.txtGasCapaticy, 
                		car.getGasCapacity() + " " + 
                		getString(R.string.unit_gas_qnty));
                bindText(convertView, R.id.txtCarCons, 
                		car.getConsumption() + " " + 
                    		getString(R.string.unit_gas_qnty) + "/" +
                    		getString(R.string.cons_bgl));
                
                return convertView;
        }
	}
}
