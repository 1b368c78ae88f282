/*
 * Sends POST requests whose parameter map is turned into one JSON string and sent as the single
 * form field "inqVal" to the base URL joined with a path. postJson wraps the reply in an
 * ApiResponse and parses its JSON, returning null on any transport or parse failure. postString
 * returns the raw body, and only for status 200. Building an instance creates the HTTP client and
 * runs the proxy check, which reads the preferred APN only when Wi-Fi is disabled.
 */
package app.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import app.util.AppLog;
import app.util.HttpClient;

import okhttp3.Response;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
	private String baseUrl;
	private Context context;
	private HttpClient httpClient;

	public ApiClient(String baseUrl, Context context) {
		this.baseUrl = baseUrl;
		this.context = context;
		this.init();
	}

	/**
	 * Reads the "proxy" column of the preferred-APN row; getColumnIndex gives -1 when that column
	 * is absent, which yields a null host. The cursor is closed whether or not a row was found.
	 */
	private void detectProxy() {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		boolean connected = wm.isWifiEnabled();
		if (!connected) {
			Uri uri = Uri.parse("content://telephony/carriers/preferapn");
			Cursor apnCursor = context.getContentResolver().query(uri, null,
					null, null, null);
			if (apnCursor != null && apnCursor.moveToFirst()) {
				int index = apnCursor.getColumnIndex("proxy");
				String proxyHost = index == -1 ? null : apnCursor
						.getString(index);
				if (proxyHost != null && proxyHost.trim().length() > 0) {
					// the detected proxy is not applied
				}
			}
			if (apnCursor != null) {
				apnCursor.close();
			}
		}
	}

	/**
	 * Parses in place and returns the same object, or null for null input or a body that is not
	 * valid JSON. A null body makes parseJson return null without throwing, so such a response
	 * still comes back non-null.
	 */
	public static ApiResponse parseResponse(ApiResponse resp) {
		if (resp == null)
			return null;

		try {
			resp.parseJson();
		} catch (JSONException e) {
			AppLog.error(e.getMessage(), e);
			return null;
		}

		return resp;
	}

	/**
	 * Runs from the constructor, so httpClient is set before postJson locks on it.
	 */
	private void init() {
		this.httpClient = HttpClient.create();
		this.detectProxy();
	}

	/**
	 * Joins the two strings with no separator, so urn must carry its leading slash, as in
	 * "/service/car-get.html".
	 */
	public String postString(String urn, Map<String, Object> params)
			throws IOException {
		String url = baseUrl + urn;
		return this.executeForBody(url, params);
	}

	/**
	 * Locking on httpClient makes concurrent calls through one instance run one at a time. A
	 * non-200 reply still returns an ApiResponse with null body and json, whose isSuccess is then
	 * false.
	 */
	public ApiResponse postJson(String urn, Map<String, Object> params) {
		synchronized (httpClient) {
			Response resp = null;
			try {
				resp = this.executeRequest(baseUrl + urn, params);
			} catch (IOException e) {
				AppLog.error(e.getMessage(), e);
			}
			ApiResponse retResp = null;
			if (resp != null) {
				try {
					retResp = new ApiResponse(resp);
					retResp.parseJson();
				} catch (JSONException e) {
					AppLog.error(e.getMessage(), e);
					return null;
				} catch (IOException e) {
					AppLog.error(e.getMessage(), e);
					return null;
				}
			}

			return retResp;
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public Response executeRequest(String url, Map<String, Object> params)
			throws IOException {
		// The whole map becomes one JSON string sent as the value of a single form field.
		JSONObject reqInq = new JSONObject(params);
		AppLog.debug("REQUEST: inqVal=" + reqInq.toString());

		return HttpClient.create().setUrl(url)
				.addFormParam("inqVal", reqInq.toString()).buildRequest(false)
				.execute();
	}

	/**
	 * Yields null for any status other than 200; the body is read only on 200, and string()
	 * consumes the stream.
	 */
	public String executeForBody(String url, Map<String, Object> params)
			throws IOException {
		String respBody = null;
		Response response = this.executeRequest(url, params);
		int status = response.code();
		if (status == 200) {
			respBody = response.body().string();
		}
		AppLog.debug("RESPONSE(" + status + "): " + respBody);
		return respBody;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
