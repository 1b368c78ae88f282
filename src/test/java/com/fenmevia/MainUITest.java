/*
 * Covers app start-up and the main screen's side screens. First start shows a privacy dialog whose
 * answer is kept in shared preferences. The first status check replaces the bundled city and
 * gas-type lists with the server's newer ones, or stops at an unsupported-version message. Further
 * tests cover the network-check menu, the about box, the update download, the agreement and
 * privacy pages reached from links, and the location-permission prompt for nearby stations. A
 * text-change recorder catches status messages that are replaced before the test could read them.
 */
package com.fenmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.fenmevia.data.City;
import com.fenmevia.data.GasType;
import com.fenmevia.update.FireUpdate;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.sync.ApiClient;
import app.sync.ApiResponse;
import session.UserSession;
import view.LinkClickMovement;

/**
 * Starting the app, the reference data, the network check, the about box, the update, the web
 * pages and the location permission.
 */
public class MainUITest extends AppTestBase {

	@Test
	public void startShowsPrivacyDialogThenTheMainScreen() {
		// The first start shows the privacy dialog. Accepting stores privacy_accepted, and a
		// second start shows no dialog.
		MainUI main = start(MainUI.class, new Intent(app, MainUI.class));
		AlertDialog privacy = dialog();
		assertTrue(privacy.isShowing());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.getSharedPreferences("fenmevia", Context.MODE_PRIVATE).contains("privacy_accepted"));

		GridView grid = main.findViewById(R.id.gridview);
		// The grid has nine entries; while logged out, entry 6 reads 登录.
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("登录", ((Map<?, ?>) grid.getAdapter().getItem(6)).get("ItemText").toString());
		assertEquals("欢迎使用加油助手", text(main, R.id.greetingsTxt));
		assertEquals("未登录", text(main, R.id.syncStatusTxt));
		assertEquals("上海市->上海市", text(main, R.id.cityTxt));
		assertEquals("1;1.0", UserSession.getInstance().getVersion());
		assertEquals("http://api.fuelfinder.example", app.getApiClient().getBaseUrl());
		// The app's version is sent in the user agent of requests to the server.
		assertTrue(stub.lastAgent(), stub.lastAgent().contains("YLP 1;1.0;"));

		start(MainUI.class, new Intent(app, MainUI.class));
		assertFalse(dialog().isShowing());
	}

	@Test
	public void decliningPrivacyClosesTheApp() {
		MainUI main = start(MainUI.class, new Intent(app, MainUI.class));
		// Declining closes the app and leaves no privacy_accepted entry, so the dialog returns on
		// the next start.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		assertFalse(app.getSharedPreferences("fenmevia", Context.MODE_PRIVATE).contains("privacy_accepted"));
	}

	@Test
	public void firstStatusCheckReplacesBundledListsWithTheServers() throws Exception {
		MainUI main = main();
		SharedPreferences prefs = app.getSharedPreferences("fenmevia", Context.MODE_PRIVATE);
		// The bundled lists are version 1. Version 2 with 8 cities and 5 gas types shows the
		// server's lists replaced them.
		assertEquals(2, prefs.getInt("city_version", -1));
		assertEquals(2, prefs.getInt("gas_version", -1));
		assertEquals(8, db().getCityDao().countOf());
		assertEquals(5, db().getGasTypeDao().countOf());
		assertTrue(UserSession.getInstance().isInitialized());
		assertEquals("您好，达人", text(main, R.id.statusTxt));
	}

	/** Every text the view shows from now on, also those replaced at once. */
	private static List<String> shown(TextView view) {
		// Records every text set on the view from now on. text() sees only the last one, and
		// status messages can be replaced at once.
		List<String> shown = new ArrayList<String>();
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				shown.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
		return shown;
	}

	@Test
	public void bundledListsAreInTheServersForm() throws Exception {
		// The raw bundled files go through the same parser as server replies, so they must use the
		// server's format.
		ApiResponse cities = ApiClient.parseResponse(ApiResponse.ofBody(new String(
				app.getResources().openRawResource(R.raw.def_cities).readAllBytes(), StandardCharsets.UTF_8)));
		assertEquals(1, cities.getIntField("cversion"));
		assertEquals("310000", cities.getObjectList("city_list", new City()).get(0).getRegionCode());
		ApiResponse gas = ApiClient.parseResponse(ApiResponse.ofBody(new String(
				app.getResources().openRawResource(R.raw.def_gastypes).readAllBytes(), StandardCharsets.UTF_8)));
		assertEquals(1, gas.getIntField("gversion"));
		assertEquals(4, gas.getObjectList("gas_type_list", new GasType()).size());
	}

	@Test
	public void unsupportedVersionIsShownAndNoListIsLoaded() throws Exception {
		// The old version is set before the activity is created, so the first status check already
		// sees it.
		UserSession.getInstance().setAppVersion("0;0.9");
		ActivityController<MainUI> controller = Robolectric.buildActivity(MainUI.class, new Intent(app, MainUI.class)).create();
		// The recorder is attached after create but before start, so it catches the message set
		// during the check even if it is replaced.
		List<String> shown = shown(controller.get().findViewById(R.id.statusTxt));
		controller.start().resume().visible();
		idle();
		assertTrue(shown.toString(), shown.contains("当前版本已不被支持，请升级"));
		assertEquals(0, db().getCityDao().countOf());
	}

	@Test
	public void checkNetworkForcesAStatusCheckAndShowsTheNetwork() {
		MainUI main = main();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the check reports the network as unavailable and the server
		// connection as failed. Restoring the saved network brings back the greeting.
		shadowOf(cm).setActiveNetworkInfo(null);
		menu(main, R.id.checkNetwork);
		assertEquals("网络不可用", text(main, R.id.connStatusTxt));
		assertEquals("连接服务器失败", text(main, R.id.statusTxt));

		shadowOf(cm).setActiveNetworkInfo(network);
		menu(main, R.id.checkNetwork);
		assertFalse(text(main, R.id.connStatusTxt).equals("网络不可用"));
		assertEquals("您好，达人", text(main, R.id.statusTxt));
	}

	@Test
	public void aboutShowsTheVersion() {
		MainUI main = main();
		gridClick(main, R.string.about);
		assertEquals("加油助手\n版本：1;1.0", shadowOf(dialog()).getMessage().toString());
		// The about box is only a dialog; no activity is started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void updateDownloadsTheNewVersion() {
		MainUI main = main();
		List<String> shown = shown(main.findViewById(R.id.statusTxt));
		menu(main, R.id.update);
		FireUpdate update = next(FireUpdate.class);
		assertEquals("发现新版本，是否下载更新？", shadowOf(dialog()).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// Hands the update screen's result back to the main screen, which then runs the download.
		returnResult(main, update);

		assertTrue(shown.toString(), shown.contains("已下载100%"));
		assertEquals("下载完成", text(main, R.id.statusTxt));
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fenmevia-2.apk");
		// The downloaded file must be 4096 copies of the 15-character line "fenmevia-2.apk\n",
		// 61440 bytes. The main screen closes once the download is done.
		assertEquals(4096 * "fenmevia-2.apk\n".length(), file.length());
		assertTrue(main.isFinishing());
	}

	@Test
	public void updateSaysTheNewestVersionIsInstalled() {
		// An installed version code of 2 makes the update screen report that the newest version is
		// already installed.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		menu(main(), R.id.update);
		assertEquals("已是最新版本", text(next(FireUpdate.class), R.id.updateTxt));
	}

	@Test
	public void linksOpenTheAgreementAndPrivacyPages() throws Exception {
		MainUI main = start(MainUI.class, new Intent(app, MainUI.class));
		TextView message = (TextView) shadowOf(dialog()).getView();
		Spanned links = (Spanned) message.getText();
		// Span 1 in the privacy message is the privacy-policy link.
		URLSpan privacy = links.getSpans(0, links.length(), URLSpan.class)[1];
		// Robolectric lays text out without glyph widths, so the touch is handed on as the
		// movement method finds it: the link's URL to the dialog's callback.
		Field listener = LinkClickMovement.class.getDeclaredField("listener");
		listener.setAccessible(true);
		((LinkClickMovement.OnLinkClickListener) listener.get(message.getMovementMethod())).onLinkClick(privacy.getURL());

		WebUI web = next(WebUI.class);
		assertEquals("隐私政策", text(web, R.id.titleTxt));
		assertEquals("http://www.fuelsite.example/privacy-policy.html",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		// Opened from a link, the web page shows no confirm button.
		assertEquals(View.GONE, web.findViewById(R.id.confirmBtn).getVisibility());

		// Closes the privacy dialog so the login screen can be reached and its agreement link
		// tried.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		gridClick(main, R.string.login);
		click(next(LoginUI.class), R.id.lAgmTxt);
		web = next(WebUI.class);
		assertEquals("http://www.fuelsite.example/agreement.html",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void nearbyAsksForLocationAndToastsOnDenial() {
		MainUI main = main();
		gridClick(main, R.string.nearby);
		// The app explains the location permission before asking, and nothing starts until the
		// user answers.
		assertEquals("查询加油站需要定位权限，是否授权？", shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		clickDialog(AlertDialog.BUTTON_POSITIVE);

		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		int[] denied = new int[request.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// Denying every requested permission makes the app show a toast asking for location
		// permission.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
		assertEquals("请提供必要的定位权限", ShadowToast.getTextOfLatestToast());
	}
}
