/*
 * Fills the fuel-log form one field at a time and checks that each save shows the message for the
 * next missing field, with the form kept open throughout.
 */
package com.fenmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenmevia.fuel.FuelFormUI;

import org.junit.Test;

/**
 * The fuel log form checks its fields in a fixed order and shows the first one missing.
 */
public class FormChecksTest extends AppTestBase {

	@Test
	public void fuelFormChecksFieldsInOrder() {
		main();
		FuelFormUI form = start(FuelFormUI.class, new Intent(app, FuelFormUI.class).putExtra("action", 2));
		// Each pair is the field filled in and the message then expected. The form checks
		// odometer, date, price, time, gas sum and fuel meter in that order, so filling the
		// odometer exposes the date message, and so on.
		int[][] steps = {
				{ R.id.txtOdometer, R.string.emptydate },
				{ R.id.txtFuelDate, R.string.emptyPrice },
				{ R.id.txtGasPrice, R.string.emptyTime },
				{ R.id.txtFuelTime, R.string.emptyGasSum },
				{ R.id.txtGasSum, R.string.emptyFuelMeter } };
		// The date field is prefilled on a new form, so it is cleared to make its check fire.
		type(form, R.id.txtFuelDate, "");
		type(form, R.id.txtFuelTime, "");
		for (int[] step : steps) {
			type(form, step[0], "1");
			click(form, R.id.btnSave);
			assertEquals(app.getString(step[1]), shadowOf(dialog()).getMessage().toString());
		}
		assertFalse(form.isFinishing());
	}
}
