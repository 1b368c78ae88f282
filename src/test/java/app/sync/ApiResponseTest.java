/*
 * Checks how ApiClient.parseResponse and ApiResponse read server JSON. Only code 1 counts as
 * success. A missing or mistyped field falls back to Integer.MIN_VALUE or null, and a body that is
 * not JSON gives null. Object arrays become lists of City. The last test posts through the app's
 * client to a path the server started by AppTestBase does not serve.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmevia.AppTestBase;
import com.fenmevia.data.City;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class ApiResponseTest extends AppTestBase {

	private static ApiResponse parse(String body) {
		return ApiClient.parseResponse(ApiResponse.ofBody(body));
	}

	@Test
	public void codeAndFieldsFallBackWhenMissing() {
		ApiResponse r = parse("{\"code\":1,\"word\":\"x\",\"n\":7}");
		assertTrue(r.isSuccess());
		assertEquals(7, r.getIntField("n"));
		// A string field read as an int gives the same fallback as a missing one.
		assertEquals(Integer.MIN_VALUE, r.getIntField("word"));
		assertEquals(Integer.MIN_VALUE, r.getIntField("none"));
		assertNull(r.getStringField("none"));
		assertFalse(parse("{\"code\":2}").isSuccess());
		assertFalse(parse("{}").isSuccess());
		// Invalid JSON makes parseResponse return null rather than a failed response.
		assertNull(parse("no json"));
		assertNull(ApiResponse.ofBody(null));
	}

	@Test
	public void listsAreParsedIntoFreshObjects() {
		String city = "{\"pname\":\"浙江省\",\"cname\":\"%s\",\"region_code\":\"%s\"}";
		ApiResponse r = parse("{\"empty\":[],\"cities\":[" + String.format(city, "杭州市", "330100") + ","
				+ String.format(city, "宁波市", "330200") + "],\"bad\":[{\"pname\":\"x\"}]}");
		// The City passed in is only a template: each element must be a separate new object.
		List<City> cities = r.getObjectList("cities", new City());
		assertEquals(2, cities.size());
		assertNotSame(cities.get(0), cities.get(1));
		assertEquals("330200", cities.get(1).getRegionCode());
		// An empty array, a missing key and an array whose object lacks the city fields all give
		// null, never an empty or partial list.
		assertNull(r.getObjectList("empty", new City()));
		assertNull(r.getObjectList("none", new City()));
		assertNull(r.getObjectList("bad", new City()));
	}

	@Test
	public void anAnswerOtherThan200HasNoFields() {
		// An answer other than 200 still yields an ApiResponse, whose code is MIN_VALUE.
		ApiResponse r = app.getApiClient().postJson("/service/no-such.txt", new HashMap<String, Object>());
		assertFalse(r.isSuccess());
		assertEquals(Integer.MIN_VALUE, r.getCode());
	}
}
