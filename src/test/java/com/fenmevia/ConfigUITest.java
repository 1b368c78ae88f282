/*
 * Checks the settings screen: its defaults, the 1 to 50 km range check on the search radius, and
 * what saving writes to shared preferences and shows on the main screen. A spinner helper picks
 * items by their shown text so the tests read like the screen. The second test saves settings
 * while the API client points at a different base URL, and expects the default URL, a logged-out
 * session and emptied car, city and gas-type tables.
 */
package com.fenmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Adapter;
import android.widget.Spinner;

import com.fenmevia.data.Car;

import org.junit.Test;

import session.UserSession;

/**
 * The settings screen.
 */
public class ConfigUITest extends AppTestBase {

	/**
	 * Finds the item whose shown text matches and selects it. idle() then lets the selection
	 * listener run, e.g. a new province refilling the city spinner. Fails the test if no item
	 * matches.
	 */
	static void select(Spinner spinner, String shown) {
		Adapter adapter = spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().equals(shown)) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no " + shown);
	}

	@Test
	public void settingsAreSavedAndShownOnTheMainScreen() {
		MainUI main = main();
		gridClick(main, R.string.conf);
		ConfigUI conf = next(ConfigUI.class);
		Spinner province = conf.findViewById(R.id.provinceSpinner);
		Spinner city = conf.findViewById(R.id.citySpinner);
		assertEquals("上海市", province.getSelectedItem());
		assertEquals("5", text(conf, R.id.aroundEdit));

		// 0 is below the allowed range, so saving shows the range message and the screen stays
		// open.
		type(conf, R.id.aroundEdit, "0");
		click(conf, R.id.okBtn);
		assertEquals("范围须在1到50公里之间", shadowOf(dialog()).getMessage().toString());
		assertFalse(conf.isFinishing());

		// Choosing 广东省 must refill the city spinner, here with two cities.
		select(province, "广东省");
		assertEquals(2, city.getAdapter().getCount());
		select(city, "深圳市");
		select((Spinner) conf.findViewById(R.id.oilTypeSpinner), "95号汽油");
		type(conf, R.id.aroundEdit, "50");
		click(conf, R.id.okBtn);

		assertTrue(conf.isFinishing());
		SharedPreferences prefs = app.getSharedPreferences("fenmevia", Context.MODE_PRIVATE);
		assertEquals(95, prefs.getInt("oilType", 0));
		assertEquals(50, prefs.getInt("around", 0));
		// Saved values are stored as codes, e.g. 95 for the gas type and 440300 for 深圳市. The main
		// screen shows the names joined with ->.
		assertEquals("440300", prefs.getString("areacode", null));
		assertEquals("广东省->深圳市", text(resume(main), R.id.cityTxt));
	}

	@Test
	public void switchingServerClearsTheDataAndTheLogin() throws Exception {
		MainUI main = loggedIn();
		db().getCarDao().create(new Car());
		// Pointing the client somewhere else sets up the server switch that saving the settings is
		// expected to undo.
		app.getApiClient().setBaseUrl("http://old.example");
		gridClick(main, R.string.conf);
		ConfigUI conf = next(ConfigUI.class);
		// 51 is just above the range, so nothing is saved or cleared yet; only the valid value 1
		// triggers the reset.
		type(conf, R.id.aroundEdit, "51");
		click(conf, R.id.okBtn);
		assertFalse(conf.isFinishing());
		type(conf, R.id.aroundEdit, "1");
		click(conf, R.id.okBtn);

		assertEquals("http://api.fuelfinder.example", app.getApiClient().getBaseUrl());
		assertFalse(UserSession.getInstance().isLoggedIn());
		assertEquals(0, db().getCarDao().countOf());
		assertEquals(0, db().getCityDao().countOf());
		assertEquals(0, db().getGasTypeDao().countOf());
		// The city version is reset to -1 along with the emptied tables.
		assertEquals(-1, app.getSharedPreferences("fenmevia", Context.MODE_PRIVATE).getInt("city_version", 0));
	}
}
