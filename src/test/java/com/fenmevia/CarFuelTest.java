/*
 * Drives the car and fuel-log screens end to end and checks both what each screen shows and what
 * ends up in the local DAOs and on the server. Two helpers write rows straight into the DAOs with
 * a last-update date, so tests can start from unsynced local data without using the forms. Most
 * tests follow the user's path: open a screen from the main grid, fill in and save a form, resume
 * the list, then sync from the menu and compare DAO counts or a server query. Deletion is checked
 * in two stages: the row is first only flagged deleted, and it disappears after a sync.
 */
package com.fenmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.fenmevia.car.CarFormUI;
import com.fenmevia.car.CarListUI;
import com.fenmevia.data.Car;
import com.fenmevia.data.FuelLog;
import com.fenmevia.fuel.ConsumptionUI;
import com.fenmevia.fuel.FuelFormUI;
import com.fenmevia.fuel.FuelLogListUI;

import java.time.LocalDate;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import session.UserSession;

/**
 * Cars, fuel logs, consumption and the full sync.
 */
public class CarFuelTest extends AppTestBase {

	/** A car entered on this phone and not yet synced. */
	protected Car localCar(String name) throws Exception {
		// A car with no server id and a set last-update date counts as local and pending; the
		// 50-litre tank is what the meter-before figures in the fuel tests are worked from.
		Car car = new Car();
		car.setName(name);
		car.setGasCapacity(50);
		car.setLastUpdateDate(new Date());
		db().getCarDao().create(car);
		return car;
	}

	/**
	 * Seeds one fuel log for the car, always with the meter at 10 before and 90 after filling.
	 */
	protected FuelLog localLog(Car car, LocalDate date, int odometer, double litres, double sum) throws Exception {
		FuelLog log = new FuelLog();
		log.setCar(car);
		log.setFuelDate(date.toString());
		log.setFuelTime("08:00");
		log.setGasType(92);
		// The price is derived so the three money figures agree, e.g. 300 / 40 = 7.5 per litre.
		log.setGasPrice(sum / litres);
		log.setGasQuantity(litres);
		log.setGasSum(sum);
		log.setOdometer(odometer);
		log.setFuelMeterBefore(10);
		log.setFuelMeter(90);
		log.setRemark("");
		log.setLastUpdateDate(new Date());
		db().getFuelLogDao().create(log);
		return log;
	}

	@Test
	public void carsAreAddedEditedDeletedAndSynced() throws Exception {
		MainUI main = loggedIn();
		gridClick(main, R.string.car);
		CarListUI list = next(CarListUI.class);
		assertEquals("还没有车辆", text(list, R.id.statusTxt));

		click(list, R.id.carlistAdd);
		CarFormUI form = next(CarFormUI.class);
		// The first save with an empty form reports the missing name, and capacity 0 is refused
		// next, so the name is checked before the capacity.
		click(form, R.id.btnSave);
		assertEquals("请填写车名", shadowOf(dialog()).getMessage().toString());
		type(form, R.id.txtName, "小白");
		type(form, R.id.txtCarCapacity, "0");
		click(form, R.id.btnSave);
		assertEquals("油箱容量须为正整数", shadowOf(dialog()).getMessage().toString());
		type(form, R.id.txtCarCapacity, "50");
		click(form, R.id.btnSave);
		assertTrue(form.isFinishing());
		assertEquals("您共有1辆车", text(resume(list), R.id.statusTxt));

		assertTrue(contextMenu(list, R.id.modify, 0));
		form = next(CarFormUI.class);
		assertEquals("小白", text(form, R.id.txtName));
		type(form, R.id.txtName, "小黑");
		// The padded " 60 " is later stored as 60, so the capacity text is trimmed before it is
		// parsed.
		type(form, R.id.txtCarCapacity, " 60 ");
		click(form, R.id.btnSave);
		resume(list);
		// The sync pushes the edit, and a carId above zero shows the server assigned the car an
		// id.
		menu(list, R.id.synchronize);
		Car synced = db().getCarDao().queryForAll().get(0);
		assertEquals("小黑", synced.getName());
		assertEquals(60, synced.getGasCapacity().intValue());
		assertTrue(synced.getCarId() > 0);

		// Deleting hides the car from the list but keeps the row flagged deleted until the next
		// sync removes it both locally and on the server.
		assertTrue(contextMenu(list, R.id.delete, 0));
		assertEquals("还没有车辆", text(list, R.id.statusTxt));
		assertEquals(0, ((ListView) list.findViewById(R.id.inqResList)).getCount());
		assertTrue(db().getCarDao().queryForAll().get(0).isDeleted());
		menu(list, R.id.synchronize);
		assertEquals(0, db().getCarDao().countOf());
		assertEquals(0, post("/service/car-get.html", "username", USER, "login_time",
				UserSession.getInstance().getLoginTime()).getIntField("car_list_size"));
	}

	@Test
	public void deletingACarDeletesItsFuelLogsToo() throws Exception {
		// The log belongs to the car, so flagging the car deleted must flag its log too, and the
		// sync then removes both.
		MainUI main = loggedIn();
		Car car = localCar("小白");
		localLog(car, LocalDate.now(), 1000, 40, 300);
		gridClick(main, R.string.car);
		CarListUI list = next(CarListUI.class);
		contextMenu(list, R.id.delete, 0);
		assertTrue(db().getFuelLogDao().queryForAll().get(0).isDeleted());
		menu(list, R.id.synchronize);
		assertEquals("还没有车辆", text(list, R.id.statusTxt));
		assertEquals(0, db().getFuelLogDao().countOf());
	}

	@Test
	public void fuelLogsAreAddedWithDerivedFiguresEditedAndDeleted() throws Exception {
		MainUI main = loggedIn();
		localCar("小白");
		gridClick(main, R.string.fuelLog);
		FuelLogListUI list = next(FuelLogListUI.class);
		assertEquals("没有加油记录", text(list, R.id.statusTxt));

		click(list, R.id.fuelistAdd);
		FuelFormUI form = next(FuelFormUI.class);
		assertEquals(LocalDate.now().toString(), text(form, R.id.txtFuelDate));
		// With the date prefilled to today, the odometer is the first field reported missing.
		click(form, R.id.btnSave);
		assertEquals("请填写里程表读数", shadowOf(dialog()).getMessage().toString());
		form.findViewById(R.id.txtFuelDate).requestFocus();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 0 here is January and gives 2024-01-05.
		date.updateDate(2024, 0, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		form.findViewById(R.id.txtFuelTime).requestFocus();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the picker callbacks write their values back into the form fields before they are
		// read.
		idle();
		assertEquals("2024-01-05", text(form, R.id.txtFuelDate));
		assertEquals("07:05:00", text(form, R.id.txtFuelTime));
		type(form, R.id.txtOdometer, "1000");
		type(form, R.id.txtGasPrice, "7.5");
		type(form, R.id.txtGasSum, "300");
		type(form, R.id.txtFuelMeter, "90");
		// The quantity is derived from sum and price: 300 / 7.5 = 40 litres. On the 50-litre car,
		// 40 litres is 80% of the tank, so the meter before filling was 90 - 80 = 10.
		click(form, R.id.btnSave);
		assertTrue(form.isFinishing());
		FuelLog log = db().getFuelLogDao().queryForAll().get(0);
		assertEquals(40.0, log.getGasQuantity(), 1e-9);
		assertEquals(10, log.getFuelMeterBefore().intValue());
		assertEquals("小白", db().getCarDao().queryForId(log.getCar().getId()).getName());
		assertEquals("共有1条加油记录", text(resume(list), R.id.statusTxt));

		ListView rows = list.findViewById(R.id.inqResList);
		// Tapping a row opens the saved log in the form for editing.
		rows.performItemClick(null, 0, 0);
		form = next(FuelFormUI.class);
		assertEquals("300.0", text(form, R.id.txtGasSum));
		// Raising the sum while the price stays 7.5 re-derives the quantity: 375 / 7.5 = 50
		// litres.
		type(form, R.id.txtGasSum, "375");
		click(form, R.id.btnSave);
		assertEquals(50.0, db().getFuelLogDao().queryForAll().get(0).getGasQuantity(), 1e-9);

		// Deleting and syncing a log removes only the log; its car remains.
		contextMenu(resume(list), R.id.delete, 0);
		assertEquals("没有加油记录", text(list, R.id.statusTxt));
		menu(list, R.id.synchronize);
		assertEquals(0, db().getFuelLogDao().countOf());
		assertEquals(1, db().getCarDao().countOf());
	}

	@Test
	public void meterBeforeIsFiguredFromTheFormAsSaved() throws Exception {
		main();
		localCar("小白");
		Car big = localCar("大车");
		big.setGasCapacity(80);
		db().getCarDao().update(big);
		FuelLog log = localLog(big, LocalDate.now(), 1000, 40, 300);
		// Action 1 with the log opens it for editing, and saving it unchanged still recomputes the
		// meter before filling.
		FuelFormUI form = start(FuelFormUI.class, new Intent(app, FuelFormUI.class).putExtra("action", 1).putExtra("fuel_log", log));
		click(form, R.id.btnSave);
		// 40 litres are half of the big car's tank, so the meter stood at 90 - 50
		assertEquals(40, db().getFuelLogDao().queryForId(log.getId()).getFuelMeterBefore().intValue());

		// Action 2 opens an empty form. The log comes out at 10 only if the form's default car is
		// the 50-litre 小白: 300 / 7.5 = 40 litres is 80% of 50, and 90 - 80 = 10. On the 80-litre
		// car it would be 40.
		form = start(FuelFormUI.class, new Intent(app, FuelFormUI.class).putExtra("action", 2));
		type(form, R.id.txtOdometer, "1500");
		type(form, R.id.txtFuelMeter, "90");
		type(form, R.id.txtGasPrice, "7.5");
		type(form, R.id.txtGasSum, "300");
		click(form, R.id.btnSave);
		assertEquals(10, db().getFuelLogDao().queryForEq("odometer", 1500).get(0).getFuelMeterBefore().intValue());
	}

	@Test
	public void consumptionShowsTheServersFigures() throws Exception {
		MainUI main = loggedIn();
		Car car = localCar("小白");
		LocalDate today = LocalDate.now();
		// Three fills 20 and 10 days ago and today, 500 km apart. The sync sends them to the
		// server before the consumption screen opens.
		localLog(car, today.minusDays(20), 1000, 40, 300);
		localLog(car, today.minusDays(10), 1500, 35, 262.5);
		localLog(car, today, 2000, 30, 225);
		click(main, R.id.syncStatusTxt);

		gridClick(main, R.string.consumption);
		ConsumptionUI cons = next(ConsumptionUI.class);
		assertEquals("最近天数 10", text(cons, R.id.statusTxt));
		// Recent figures use the last interval only: 30 litres over 500 km is 6.00 per 100 km, and
		// 225 over 10 days is 22.50 a day.
		assertEquals("6.00", text(cons, R.id.txtZjBgl));
		assertEquals("22.50", text(cons, R.id.txtZjMeitian));
		// Overall figures leave out the first fill: 35 + 30 = 65 litres over 1000 km is 6.50,
		// 262.5 + 225 = 487.50, and 487.50 / 20 days = 24.375, shown as 24.38.
		assertEquals("6.50", text(cons, R.id.txtQbBgl));
		assertEquals("65.00", text(cons, R.id.txtQbYouliang));
		assertEquals("487.50", text(cons, R.id.txtQbJine));
		assertEquals("24.38", text(cons, R.id.txtQbMeitian));
	}

	@Test
	public void fullSyncPushesPullsAndSweeps() throws Exception {
		MainUI main = loggedIn();
		String loginTime = UserSession.getInstance().getLoginTime();
		// The other car and its log are made only on the server, so the sync must pull them in.
		int otherCar = post("/service/car-create.html", "username", USER, "login_time", loginTime, "name", "别的车",
				"gas_capacity", 60).getIntField("car_id");
		post("/service/fuel-create.html", "username", USER, "login_time", loginTime, "car_id", "" + otherCar,
				"fuel_date", "2024-02-01", "gas_quantity", "20.0", "odometer", 500);
		Car mine = localCar("小白");
		localLog(mine, LocalDate.now(), 1000, 40, 300);
		// This car has a server id the server never issued and no last-update date, so it is not a
		// pending edit and the sync must sweep it away locally.
		Car gone = new Car();
		gone.setName("旧车");
		gone.setCarId(999);
		db().getCarDao().create(gone);
		assertEquals("有数据需要同步", text(resume(main), R.id.syncStatusTxt));

		click(main, R.id.syncStatusTxt);
		assertEquals("同步成功", text(main, R.id.statusTxt));
		assertTrue(text(main, R.id.syncStatusTxt).startsWith("上次同步："));
		// The cars left are the pulled one and the pushed one. A null last-update date on the
		// pushed car marks it synced, and the server now holds both.
		assertEquals(2, db().getCarDao().countOf());
		assertEquals(1, db().getCarDao().queryForEq("carId", otherCar).size());
		assertNull(db().getCarDao().queryForEq("name", "小白").get(0).getLastUpdateDate());
		assertEquals(2, db().getFuelLogDao().countOf());
		assertEquals(2, post("/service/car-get.html", "username", USER, "login_time", loginTime)
				.getIntField("car_list_size"));
	}
}
