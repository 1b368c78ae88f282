/*
 * Unit-checks model rules without any screen. Cars and fuel logs choose the create or edit
 * request, by request id and URN, from whether the server has given them an id, and fuel logs send
 * their car's server id. Upload numbers are formatted the same way under a German default locale.
 * Parsing a station from JSON without gas type or price keeps the values already set.
 * StationDetail reads prices and remarks and falls back to status "0" with no remarks when the
 * reply is not JSON.
 */
package com.fenmevia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Locale;

import model.StationDetail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	@Test
	public void carIsCreatedUntilTheServerGaveItAnId() {
		Car car = new Car();
		// A null id and an id of 0 both count as not yet on the server: request 112 with no
		// car_id, sent to the create URN.
		for (Integer id : new Integer[] { null, 0 }) {
			car.setCarId(id);
			assertEquals("112", car.formatUploadReq().get("rid"));
			assertFalse(car.formatUploadReq().containsKey("car_id"));
			assertEquals("/service/car-create.html", car.getUploadUrn());
		}
		// Any positive id switches to the edit request 113, which carries the id.
		car.setCarId(7);
		assertEquals("113", car.formatUploadReq().get("rid"));
		assertEquals("7", car.formatUploadReq().get("car_id"));
		assertEquals("/service/car-edit.html", car.getUploadUrn());
	}

	@Test
	public void fuelLogIsCreatedUntilTheServerGaveItAnIdAndNamesItsCar() {
		FuelLog log = new FuelLog();
		log.setGasQuantity(7.0);
		Car car = new Car();
		car.setCarId(3);
		car.setName("小白");
		log.setCar(car);
		HashMap<String, Object> req = log.formatUploadReq();
		assertEquals("116", req.get("rid"));
		assertEquals("/service/fuel-create.html", log.getUploadUrn());
		// The log sends its car's server id 3, not the car's local row.
		assertEquals("3", req.get("car_id"));
		assertEquals("7.0", req.get("gas_quantity"));

		log.setFuelId(5);
		req = log.formatUploadReq();
		assertEquals("117", req.get("rid"));
		assertEquals("5", req.get("fuel_id"));
		assertEquals("/service/fuel-edit.html", log.getUploadUrn());

		Locale locale = Locale.getDefault();
		// The German default locale uses a decimal comma, yet 1234.5 must still go out as
		// "1,234.5". The old default is restored in finally so later tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			log.setGasQuantity(1234.5);
			assertEquals("1,234.5", log.formatUploadReq().get("gas_quantity"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void stationKeepsItsPriceWithoutAGasType() throws Exception {
		GasStation station = new GasStation();
		station.setGasType(92);
		station.setPrice(7.456);
		station.setPhone("021");
		// The JSON has no gas type, price or phone, so the values set before parsing are kept. The
		// price 7.456 is shown to two places as 7.46.
		station.parseFromJson(new JSONObject("{\"uid\":\"u\",\"company\":\"c\",\"name\":\"n\",\"address\":\"a\","
				+ "\"region_code\":\"310000\",\"lng\":121.4,\"lat\":31.2}"));
		assertEquals(92, station.getGasType());
		assertEquals("7.46", station.getFormatedPrice());
		assertEquals("021", station.getPhone());
	}

	@Test
	public void stationDetailReadsPricesAndRemarks() {
		StationDetail detail = StationDetail.parse("{\"code\":1,\"info_list\":[{\"gas_type\":95,\"price\":\"8.30\"}],"
				+ "\"remark_list\":[{\"post_time\":\"t\",\"username\":\"u\",\"rating\":\"40\",\"remark\":\"r\"}]}");
		// The numeric code becomes the status string "1".
		assertEquals("1", detail.getStatus());
		assertEquals(95, detail.getInfoItems().get(0).getGasType());
		assertEquals("40", detail.getRemarks().get(0).getRating());
		assertEquals("0", StationDetail.parse("{\"code\":0}").getStatus());
		// A non-JSON reply parses to status "0" with an empty remark list rather than throwing.
		assertEquals("0", StationDetail.parse("<html>").getStatus());
		assertTrue(StationDetail.parse("<html>").getRemarks().isEmpty());
	}
}
