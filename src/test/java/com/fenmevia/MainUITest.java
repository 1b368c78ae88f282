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
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import session.UserSession;

/**
 * Jobs 1 to 4: starting the app, the reference data, the network check and the about box.
 */
public class MainUITest extends AppTestBase {

	@Test
	public void startShowsPrivacyDialogThenTheMainScreen() {
		MainUI main = start(MainUI.class, new Intent(app, MainUI.class));
		AlertDialog privacy = dialog();
		assertTrue(privacy.isShowing());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.getSharedPreferences("fenmevia", Context.MODE_PRIVATE).contains("privacy_accepted"));

		GridView grid = main.findViewById(R.id.gridview);
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("登录", ((Map<?, ?>) grid.getAdapter().getItem(6)).get("ItemText").toString());
		assertEquals("欢迎使用加油助手", text(main, R.id.greetingsTxt));
		assertEquals("未登录", text(main, R.id.syncStatusTxt));
		assertEquals("上海市->上海市", text(main, R.id.cityTxt));
		assertEquals("1;1.0", UserSession.getInstance().getVersion());
		assertEquals("http://api.fuelfinder.example", app.getApiClient().getBaseUrl());

		start(MainUI.class, new Intent(app, MainUI.class));
		assertFalse(dialog().isShowing());
	}

	@Test
	public void decliningPrivacyClosesTheApp() {
		MainUI main = start(MainUI.class, new Intent(app, MainUI.class));
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		assertFalse(app.getSharedPreferences("fenmevia", Context.MODE_PRIVATE).contains("privacy_accepted"));
	}

	@Test
	public void firstStatusCheckReplacesBundledListsWithTheServers() throws Exception {
		MainUI main = main();
		SharedPreferences prefs = app.getSharedPreferences("fenmevia", Context.MODE_PRIVATE);
		assertEquals(2, prefs.getInt("city_version", -1));
		assertEquals(2, prefs.getInt("gas_version", -1));
		assertEquals(8, db().getCityDao().countOf());
		assertEquals(5, db().getGasTypeDao().countOf());
		assertTrue(UserSession.getInstance().isInitialized());
		assertEquals("您好，达人", text(main, R.id.statusTxt));
	}

	@Test
	public void unsupportedVersionIsShownAndNoListIsLoaded() throws Exception {
		UserSession.getInstance().setAppVersion("0;0.9");
		ActivityController<MainUI> controller = Robolectric.buildActivity(MainUI.class, new Intent(app, MainUI.class)).create();
		List<String> shown = new ArrayList<String>();
		controller.get().<android.widget.TextView>findViewById(R.id.statusTxt).addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				shown.add(s.toString());
			}

			public void afterTextChanged(android.text.Editable s) {
			}
		});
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
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(main).clickMenuItem(R.id.checkNetwork);
		idle();
		assertEquals("网络不可用", text(main, R.id.connStatusTxt));
		assertEquals("连接服务器失败", text(main, R.id.statusTxt));

		shadowOf(cm).setActiveNetworkInfo(network);
		shadowOf(main).clickMenuItem(R.id.checkNetwork);
		idle();
		assertFalse(text(main, R.id.connStatusTxt).equals("网络不可用"));
		assertEquals("您好，达人", text(main, R.id.statusTxt));
	}

	@Test
	public void aboutShowsTheVersion() {
		MainUI main = main();
		gridClick(main, R.string.about);
		assertEquals("加油助手\n版本：1;1.0", shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
