/*
 * Holds an HTTP status and body, or a synthetic body with status 200, plus the top-level JSON
 * object once parseJson has run. Its accessors return Integer.MIN_VALUE or null when nothing is
 * parsed yet, the field is missing or the value has the wrong type. isSuccess counts a "code"
 * field equal to 1 as success. Call parseJson before any accessor, or each one reports the empty
 * result.
 */
package app.sync;

import app.util.AppLog;

import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

	private Response response;
	/**
	 * MIN_VALUE marks "no status read yet".
	 */
	private int statusCode = Integer.MIN_VALUE;
	private String body = null;
	private JSONObject json = null;

	protected ApiResponse(Response response) throws IOException {
		this.response = response;
		statusCode = response.code();
		if (statusCode == 200) {
			body = response.body().string();
		}
		AppLog.debug("RESPONSE(" + statusCode + "): " + body);
	}

	/**
	 * Used for bodies obtained without a Response object; the status is fixed at 200 so the body
	 * is treated as readable.
	 */
	protected ApiResponse(String body) {
		statusCode = 200;
		this.body = body;
		AppLog.debug("FAKERESPONSE(" + statusCode + "): " + this.body);
	}

	public static ApiResponse ofBody(String body) {
		if (body == null)
			return null;
		else
			return new ApiResponse(body);
	}

	public int getCode() {
		return getIntField("code");
	}

	/**
	 * For example, a reply without "car_id" gives MIN_VALUE, which a caller's "> 0" check rejects.
	 */
	public int getIntField(String name) {
		if (json == null)
			return Integer.MIN_VALUE;
		int val = Integer.MIN_VALUE;
		if (json.has(name)) {
			try {
				val = json.getInt(name);
			} catch (JSONException e) {
				AppLog.error(e.getMessage(), e);
				val = Integer.MIN_VALUE;
			}
		}

		return val;
	}

	/**
	 * The first element is parsed into the prototype itself and later ones into
	 * prototype.newObject(), so the caller's instance ends up at index 0. A missing or empty array
	 * gives null rather than an empty list, and one malformed element discards the whole list.
	 */
	public <T extends JsonModel> List<T> getObjectList(String name, T prototype) {
		if (json == null)
			return null;

		if (!json.has(name))
			return null;

		List<T> objList = null;
		try {
			JSONArray array = json.getJSONArray(name);
			if (array == null || array.length() == 0) {
				return null;
			}

			objList = new ArrayList<T>();
			T obj = prototype;
			for (int i = 0; i < array.length(); i++) {
				if (obj == null) {
					obj = prototype.newObject();
				}
				obj.parseFromJson(array.getJSONObject(i));
				objList.add(obj);
				obj = null;
			}
		} catch (JSONException e) {
			AppLog.error(e.getMessage(), e);
			return null;
		}

		return objList;
	}

	public String getStringField(String name) {
		if (json == null)
			return null;
		String val = null;
		if (json.has(name)) {
			try {
				val = json.getString(name);
			} catch (JSONException e) {
				AppLog.error(e.getMessage(), e);
				val = null;
			}
		}

		return val;
	}

	public boolean isSuccess() {
		return 1 == getCode();
	}

	/**
	 * A null body returns null and leaves json as it was, so the accessors stay empty.
	 */
	public JSONObject parseJson() throws JSONException {
		if (body == null)
			return null;
		json = new JSONObject(body);
		return json;
	}
}
