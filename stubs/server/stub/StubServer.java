/*
 * Stand-in for the app's server and its update server, which can't be had here: a small HTTP
 * server on this machine's loopback. It answers the app's /service/*.html requests, whose values
 * come as a JSON object in the form field inqVal, with JSON whose "code" is 1 on success, and the
 * update check with "code=...,link=...". Users, cars, fuel logs, favourites and remarks are kept
 * in memory; the reference lists and the stations come from stubs/server/data.json. Every answer is
 * computed from that data and the request.
 *
 * The app reaches it by a setting: startAsProxy points the JVM's http.proxyHost and http.proxyPort
 * at it, so the app's own server address arrives here. The update host answers over HTTPS only,
 * with the key and certificate for updates.example that the build makes into the JVM's trust store
 * (javax.net.ssl.trustStore); https.proxyHost and https.proxyPort point at a tunnel that answers
 * CONNECT and joins the app to the HTTPS side.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	static final String UPDATE_FILE = "/update/fenmevia-";
	/** Codes of the answers: 1 success, 0 refused, 2 not logged in, 3 version not supported. */
	static final int OK = 1, REFUSED = 0, NOT_LOGGED_IN = 2, UNSUPPORTED = 3;

	private final HttpServer server;
	private final HttpsServer https;
	private final ServerSocket tunnel;
	private String lastAgent;
	private final JSONObject data;
	private final Map<String, JSONObject> users = new HashMap<>();
	private final Map<Integer, JSONObject> cars = new LinkedHashMap<>();
	private final Map<Integer, JSONObject> fuelLogs = new LinkedHashMap<>();
	private final Map<String, Set<String>> favorites = new HashMap<>();
	private final Map<String, List<JSONObject>> remarks = new HashMap<>();
	private int nextId = 1;

	public StubServer(int port) throws IOException, JSONException, GeneralSecurityException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		KeyStore store = KeyStore.getInstance("PKCS12");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		https.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!tunnel.isClosed()) {
				try {
					Socket client = tunnel.accept();
					new Thread(() -> relay(client)).start();
				} catch (IOException e) {
					// closed by stop
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts on free ports and makes them the JVM's HTTP and HTTPS proxies. */
	public static StubServer startAsProxy() throws IOException, JSONException, GeneralSecurityException {
		StubServer stub = new StubServer(0);
		String loopback = InetAddress.getLoopbackAddress().getHostAddress();
		System.setProperty("http.proxyHost", loopback);
		System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
		System.setProperty("https.proxyHost", loopback);
		System.setProperty("https.proxyPort", String.valueOf(stub.tunnel.getLocalPort()));
		return stub;
	}

	public void stop() {
		server.stop(0);
		https.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** The User-Agent of the last request. */
	public synchronized String lastAgent() {
		return lastAgent;
	}

	/** Answers a proxy's CONNECT and then passes the bytes both ways between the app and the HTTPS side. */
	private void relay(Socket client) {
		try (client; Socket side = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			// the CONNECT request ends with an empty line
			for (int last = 0, c; (c = in.read()) != -1 && (last = last << 8 | c) != 0x0d0a0d0a;) {
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread up = new Thread(() -> {
				try {
					in.transferTo(side.getOutputStream());
					side.shutdownOutput();
				} catch (IOException e) {
					// the app closed its side
				}
			});
			up.start();
			side.getInputStream().transferTo(client.getOutputStream());
			up.join();
		} catch (IOException | InterruptedException e) {
			// the connection ends
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = "application/json; charset=utf-8";
		int status = 200;
		byte[] out;
		lastAgent = exchange.getRequestHeaders().getFirst("User-Agent");
		boolean secure = exchange instanceof HttpsExchange;
		try {
			if (secure && path.equals("/update/check.php")) {
				type = "text/plain";
				out = checkUpdate(readRequest(exchange)).getBytes(StandardCharsets.UTF_8);
			} else if (secure && path.startsWith(UPDATE_FILE)) {
				type = "application/vnd.android.package-archive";
				out = updateFile(path);
			} else if (path.startsWith("/service/") && path.endsWith(".html")) {
				String name = path.substring("/service/".length(), path.length() - ".html".length());
				out = service(name, readRequest(exchange)).toString().getBytes(StandardCharsets.UTF_8);
			} else {
				status = 404;
				out = new byte[0];
			}
		} catch (JSONException | RuntimeException e) {
			status = 400;
			out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(out);
		}
	}

	private static JSONObject readRequest(HttpExchange exchange) throws IOException, JSONException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : form.split("&")) {
			if (field.startsWith("inqVal=")) {
				return new JSONObject(URLDecoder.decode(field.substring(7), StandardCharsets.UTF_8));
			}
		}
		return new JSONObject();
	}

	private JSONObject service(String name, JSONObject req) throws JSONException {
		switch (name) {
		case "ref-status":
			return answer(OK).put("version_status", unsupported(req) ? 3 : 1)
					.put("cversion", data.getInt("cversion")).put("gversion", data.getInt("gversion"));
		case "ref-city":
			return answer(OK).put("cversion", data.getInt("cversion")).put("city_list", data.getJSONArray("city_list"));
		case "ref-gas":
			return answer(OK).put("gversion", data.getInt("gversion")).put("gas_type_list", data.getJSONArray("gas_type_list"));
		case "user-register":
			return register(req);
		case "user-login":
			return login(req);
		case "gs-inquire":
			return inquire(req);
		case "gs-nearby":
			return nearby(req);
		case "gs-detail":
			return detail(req);
		default:
			JSONObject user = user(req);
			return user == null ? answer(NOT_LOGGED_IN) : userService(name, user.getString("username"), req);
		}
	}

	private JSONObject userService(String name, String username, JSONObject req) throws JSONException {
		switch (name) {
		case "car-create":
			return saveCar(username, nextId++, req);
		case "car-edit":
			return ownCar(username, req) == null ? answer(REFUSED) : saveCar(username, id(req, "car_id"), req);
		case "car-delete":
			if (ownCar(username, req) == null) {
				return answer(REFUSED);
			}
			cars.remove(id(req, "car_id"));
			return answer(OK);
		case "car-get":
			return carList(username);
		case "fuel-create":
			return saveFuelLog(username, nextId++, req);
		case "fuel-edit":
			return ownFuelLog(username, req) == null ? answer(REFUSED) : saveFuelLog(username, id(req, "fuel_id"), req);
		case "fuel-delete":
			return answer(ownFuelLog(username, req) == null || fuelLogs.remove(id(req, "fuel_id")) == null ? REFUSED : OK);
		case "fuel-get":
			return fuelLogList(username);
		case "car-cons":
			return ownCar(username, req) == null ? answer(REFUSED) : consumption(logsOf(id(req, "car_id")));
		case "gs-postcomment":
			return postComment(username, req);
		case "favorites-get":
			return favoriteList(username, req.optInt("gas_type", -1));
		case "favorites-add":
			if (station(text(req, "st_uid")) == null) {
				return answer(REFUSED);
			}
			favorites.computeIfAbsent(username, k -> new LinkedHashSet<>()).add(text(req, "st_uid"));
			return answer(OK);
		case "favorites-cancel":
			return answer(favorites.getOrDefault(username, new LinkedHashSet<>()).remove(text(req, "st_uid")) ? OK : REFUSED);
		default:
			throw new IllegalArgumentException("no service " + name);
		}
	}

	private static JSONObject answer(int code) throws JSONException {
		return new JSONObject().put("code", code);
	}

	/** The text of a field, "" for a missing or null one. */
	private static String text(JSONObject req, String key) {
		return req.isNull(key) ? "" : req.optString(key);
	}

	private static int id(JSONObject req, String key) {
		return req.optInt(key, -1);
	}

	/** The app sends its version as "code;name"; one below the oldest supported code is refused. */
	private boolean unsupported(JSONObject req) throws JSONException {
		String version = text(req, "version");
		int sep = version.indexOf(';');
		try {
			return sep > 0 && Integer.parseInt(version.substring(0, sep)) < data.getInt("min_version_code");
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private JSONObject user(JSONObject req) throws JSONException {
		JSONObject user = users.get(text(req, "username"));
		String loginTime = text(req, "login_time");
		return user != null && !loginTime.isEmpty() && user.getString("timestamp").equals(loginTime) ? user : null;
	}

	private JSONObject register(JSONObject req) throws JSONException {
		String username = text(req, "username");
		String email = text(req, "email");
		String password = text(req, "password");
		if (unsupported(req)) {
			return answer(UNSUPPORTED);
		}
		if (username.isEmpty() || users.containsKey(username)) {
			return answer(7);
		}
		for (JSONObject user : users.values()) {
			if (user.getString("email").equalsIgnoreCase(email)) {
				return answer(6);
			}
		}
		if (password.length() < 6 || password.chars().allMatch(Character::isDigit)
				|| password.chars().allMatch(Character::isLetter)) {
			return answer(4);
		}
		users.put(username, new JSONObject().put("username", username).put("email", email).put("password", password)
				.put("timestamp", "").put("gas_type", req.optInt("gas_type", 92)).put("car_model", text(req, "car_model")));
		return answer(OK);
	}

	private JSONObject login(JSONObject req) throws JSONException {
		if (unsupported(req)) {
			return answer(UNSUPPORTED);
		}
		JSONObject user = users.get(text(req, "username"));
		if (user == null || !user.getString("password").equals(text(req, "password"))) {
			return answer(4);
		}
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		user.put("timestamp", timestamp);
		return answer(OK).put("timestamp", timestamp);
	}

	private JSONObject station(String uid) throws JSONException {
		JSONArray stations = data.getJSONArray("stations");
		for (int i = 0; i < stations.length(); i++) {
			if (stations.getJSONObject(i).getString("uid").equals(uid)) {
				return stations.getJSONObject(i);
			}
		}
		return null;
	}

	/** A station as GasStation.parseFromJson reads it; the price is the one of gasType, -1 for none. */
	private static JSONObject stationJson(JSONObject station, int gasType) throws JSONException {
		JSONObject json = new JSONObject();
		for (String key : new String[] { "uid", "company", "name", "address", "region_code", "lng", "lat", "phone" }) {
			json.put(key, station.get(key));
		}
		JSONObject prices = station.getJSONObject("prices");
		if (prices.has(String.valueOf(gasType))) {
			json.put("gas_type", gasType).put("price", prices.getDouble(String.valueOf(gasType)));
		}
		return json;
	}

	/** Stations that sell gasType (-1 for any), as pages of "capacity" counted from page 1. */
	private JSONObject stationPage(List<JSONObject> found, int gasType, JSONObject req) throws JSONException {
		int capacity = Math.max(1, req.optInt("capacity", 10));
		int from = Math.max(0, req.optInt("page", 1) - 1) * capacity;
		JSONArray page = new JSONArray();
		for (int i = from; i < Math.min(found.size(), from + capacity); i++) {
			page.put(stationJson(found.get(i), gasType));
		}
		return answer(OK).put("size", found.size()).put("stations", page);
	}

	private List<JSONObject> stationsSelling(int gasType) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		JSONArray stations = data.getJSONArray("stations");
		for (int i = 0; i < stations.length(); i++) {
			JSONObject station = stations.getJSONObject(i);
			if (gasType == -1 || station.getJSONObject("prices").has(String.valueOf(gasType))) {
				found.add(station);
			}
		}
		return found;
	}

	private JSONObject inquire(JSONObject req) throws JSONException {
		if (unsupported(req)) {
			return answer(UNSUPPORTED);
		}
		int gasType = req.optInt("gas_type", -1);
		List<JSONObject> found = stationsSelling(gasType);
		found.removeIf(station -> !station.optString("region_code").equals(text(req, "region_code")));
		if (gasType != -1) {
			found.sort(Comparator.comparingDouble(station -> station.optJSONObject("prices").optDouble(String.valueOf(gasType))));
		}
		return stationPage(found, gasType, req);
	}

	private JSONObject nearby(JSONObject req) throws JSONException {
		int gasType = req.optInt("gas_type", -1);
		double lngMin = req.optDouble("lng_min"), lngMax = req.optDouble("lng_max");
		double latMin = req.optDouble("lat_min"), latMax = req.optDouble("lat_max");
		List<JSONObject> found = stationsSelling(gasType);
		found.removeIf(station -> !(station.optDouble("lng") >= lngMin && station.optDouble("lng") <= lngMax
				&& station.optDouble("lat") >= latMin && station.optDouble("lat") <= latMax));
		double lng = (lngMin + lngMax) / 2, lat = (latMin + latMax) / 2;
		found.sort(Comparator.comparingDouble(station -> Math.hypot(station.optDouble("lng") - lng, station.optDouble("lat") - lat)));
		return stationPage(found, gasType, req);
	}

	private JSONObject detail(JSONObject req) throws JSONException {
		JSONObject station = station(text(req, "uid"));
		if (station == null) {
			return answer(REFUSED);
		}
		JSONArray infos = new JSONArray();
		JSONObject prices = station.getJSONObject("prices");
		for (Iterator<String> types = prices.keys(); types.hasNext();) {
			String type = types.next();
			infos.put(new JSONObject().put("gas_type", Integer.parseInt(type))
					.put("price", format(prices.getDouble(type))));
		}
		JSONArray list = new JSONArray();
		List<JSONObject> posted = remarks.getOrDefault(station.getString("uid"), new ArrayList<>());
		for (int i = posted.size() - 1; i >= 0; i--) {
			list.put(posted.get(i));
		}
		return answer(OK).put("info_list", infos).put("remark_list", list);
	}

	private JSONObject postComment(String username, JSONObject req) throws JSONException {
		if (station(text(req, "uid")) == null) {
			return answer(REFUSED);
		}
		remarks.computeIfAbsent(text(req, "uid"), k -> new ArrayList<>()).add(new JSONObject()
				.put("post_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
				.put("username", username).put("rating", text(req, "rating")).put("remark", text(req, "remark")));
		return answer(OK);
	}

	private JSONObject favoriteList(String username, int gasType) throws JSONException {
		JSONArray list = new JSONArray();
		for (String uid : favorites.getOrDefault(username, new LinkedHashSet<>())) {
			list.put(stationJson(station(uid), gasType));
		}
		return answer(OK).put("size", list.length()).put("stations", list);
	}

	private JSONObject ownCar(String username, JSONObject req) throws JSONException {
		JSONObject car = cars.get(id(req, "car_id"));
		return car != null && car.getString("username").equals(username) ? car : null;
	}

	private JSONObject ownFuelLog(String username, JSONObject req) throws JSONException {
		JSONObject log = fuelLogs.get(id(req, "fuel_id"));
		return log != null && log.getString("username").equals(username) ? log : null;
	}

	private JSONObject saveCar(String username, int carId, JSONObject req) throws JSONException {
		JSONObject car = new JSONObject().put("username", username).put("car_id", carId);
		for (String key : new String[] { "name", "plate_number", "brand", "model", "production_date", "purchasing_date" }) {
			car.put(key, text(req, key));
		}
		cars.put(carId, car.put("gas_capacity", req.optInt("gas_capacity")));
		return answer(OK).put("car_id", carId);
	}

	private JSONObject carList(String username) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject car : cars.values()) {
			if (car.getString("username").equals(username)) {
				JSONObject json = new JSONObject(car.toString());
				json.remove("username");
				list.put(json.put("consumption", consumption(logsOf(car.getInt("car_id"))).getString("qb_bgl")));
			}
		}
		return answer(OK).put("car_list_size", list.length()).put("car_list", list);
	}

	private JSONObject saveFuelLog(String username, int fuelId, JSONObject req) throws JSONException {
		JSONObject log = new JSONObject().put("username", username).put("id", fuelId).put("car_id", id(req, "car_id"));
		for (String key : new String[] { "fuel_date", "fuel_time", "st_uid", "st_name", "remark" }) {
			log.put(key, text(req, key));
		}
		for (String key : new String[] { "gas_type", "odometer", "fuel_meter_before", "fuel_meter" }) {
			log.put(key, req.optInt(key));
		}
		log.put("gas_price", req.optDouble("gas_price", 0)).put("gas_sum", req.optDouble("gas_sum", 0))
				.put("gas_quantity", Double.parseDouble(text(req, "gas_quantity").replace(",", "")));
		fuelLogs.put(fuelId, log);
		return answer(OK).put("fuel_id", fuelId);
	}

	/** A car's fuel logs in the order of the odometer. */
	private List<JSONObject> logsOf(int carId) throws JSONException {
		List<JSONObject> logs = new ArrayList<>();
		for (JSONObject log : fuelLogs.values()) {
			if (log.getInt("car_id") == carId) {
				logs.add(log);
			}
		}
		logs.sort(Comparator.comparingInt(log -> log.optInt("odometer")));
		return logs;
	}

	private JSONObject fuelLogList(String username) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject car : cars.values()) {
			if (!car.getString("username").equals(username)) {
				continue;
			}
			List<JSONObject> logs = logsOf(car.getInt("car_id"));
			for (int i = 0; i < logs.size(); i++) {
				JSONObject json = new JSONObject(logs.get(i).toString());
				json.remove("username");
				list.put(json.put("fuel_cons", i == 0 ? 0 : per100km(logs, i - 1, i)));
			}
		}
		return answer(OK).put("fuel_log_size", list.length()).put("fuel_log_list", list);
	}

	/** Litres per 100 km of the fills after the one at base, up to the one at last. */
	private static double per100km(List<JSONObject> logs, int base, int last) throws JSONException {
		double litres = 0;
		for (int i = base + 1; i <= last; i++) {
			litres += logs.get(i).getDouble("gas_quantity");
		}
		int distance = logs.get(last).getInt("odometer") - logs.get(base).getInt("odometer");
		return distance > 0 ? litres * 100 / distance : 0;
	}

	/**
	 * The figures ConsumptionUI shows: zj_ the last fill, by_ the fills of this month, qb_ all fills;
	 * each counted from the fill before them.
	 */
	private static JSONObject consumption(List<JSONObject> logs) throws JSONException {
		JSONObject res = answer(OK);
		int last = logs.size() - 1;
		int firstOfMonth = last + 1;
		String month = LocalDate.now().toString().substring(0, 7);
		while (firstOfMonth > 0 && logs.get(firstOfMonth - 1).getString("fuel_date").startsWith(month)) {
			firstOfMonth--;
		}
		res.put("zj_tianshu", String.valueOf(figures(res, "zj_", logs, last - 1, last)));
		figures(res, "by_", logs, Math.max(0, firstOfMonth - 1), last);
		figures(res, "qb_", logs, 0, last);
		return res;
	}

	/** Puts the figures of the fills after base up to last under prefix and returns their days. */
	private static long figures(JSONObject res, String prefix, List<JSONObject> logs, int base, int last) throws JSONException {
		double litres = 0, money = 0, per100 = 0;
		long days = 0;
		if (base >= 0 && last > base) {
			for (int i = base + 1; i <= last; i++) {
				litres += logs.get(i).getDouble("gas_quantity");
				money += logs.get(i).getDouble("gas_sum");
			}
			per100 = per100km(logs, base, last);
			days = Math.max(1, ChronoUnit.DAYS.between(LocalDate.parse(logs.get(base).getString("fuel_date")),
					LocalDate.parse(logs.get(last).getString("fuel_date"))));
		}
		res.put(prefix + "bgl", format(per100)).put(prefix + "youliang", format(litres)).put(prefix + "jine", format(money))
				.put(prefix + "meitian", format(days == 0 ? 0 : money / days));
		return days;
	}

	private static String format(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	/** "code=0,link=..." while the app's version code is below the newest, else "code=1". */
	private String checkUpdate(JSONObject req) throws JSONException {
		int newest = data.getInt("newest_version_code");
		if (req.optInt("code", newest) < newest) {
			return "code=0,link=https://updates.example" + UPDATE_FILE + newest + ".apk";
		}
		return "code=1";
	}

	/** The file of the newest version: its name repeated to a small package's size. */
	private byte[] updateFile(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		return (name + "\n").repeat(4096).getBytes(StandardCharsets.UTF_8);
	}
}
