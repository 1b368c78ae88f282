/*
 * Checks the station screens against the server: inquiry by region, nearby search around a
 * simulated GPS fix, station detail, favourites, rating, SMS sharing, map navigation and the
 * favourites list. Helpers run the inquiry flow and open the first result. A row helper reads text
 * straight from adapter views, since the lists are not laid out in the tests. The nearby test
 * reaches into the app's location service by reflection to stub the geocoder. Navigation tests
 * control permissions and which intents resolve, to reach each fallback.
 */
package com.fenmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

import location.LocationService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import session.UserSession;

/**
 * Stations by region and nearby, a station's detail, favourite, rating, sharing, navigation and
 * the favourites list.
 */
public class StationTest extends AppTestBase {

	/** Grid "inquire", the inquiry screen with its defaults (上海市, 92), and the result list. */
	private InqResultUI inquire(MainUI main) {
		// Permission is granted first because the inquiry flow may need the location.
		grantLocation();
		gridClick(main, R.string.inquire);
		InqResultUI result = next(InqResultUI.class);
		// The result screen opens the inquiry screen on top of itself. The inquiry's result is
		// handed back so the result screen runs the search.
		InquireUI inquiry = next(InquireUI.class);
		click(inquiry, R.id.inqBtn);
		returnResult(result, inquiry);
		return result;
	}

	private StationUI firstStation(InqResultUI result) {
		ListView list = result.findViewById(R.id.inqResList);
		list.performItemClick(null, 0, 0);
		return next(StationUI.class);
	}

	private static String row(ListView list, int position, int id) {
		// Builds the row view straight from the adapter, with no layout pass, and reads one text
		// field from it.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void inquireListsTheRegionsStationsByPrice() throws Exception {
		MainUI main = main();
		InqResultUI result = inquire(main);
		assertEquals("共查到5个加油站", text(result, R.id.statusTxt));
		assertEquals("92号汽油", text(result, R.id.crTxt));
		ListView list = result.findViewById(R.id.inqResList);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("虹桥加油站", row(list, 0, R.id.nameTxt));
		// The first row is 虹桥加油站 at 7.78 for gas type 92.
		assertEquals("7.78", row(list, 0, R.id.priceTxt));

		// With no city to choose, the saved area (上海市) is asked for.
		db().clearCity();
		assertEquals("共查到5个加油站", text(inquire(main), R.id.statusTxt));
	}

	@Test
	public void nearbyListsStationsAroundTheFix() throws Exception {
		grantLocation();
		LocationManager locations = app.getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainUI main = main();
		gridClick(main, R.string.nearby);
		NearbyUI nearby = next(NearbyUI.class);

		Field service = ClientApp.class.getDeclaredField("locationService");
		service.setAccessible(true);
		Field geocoder = LocationService.class.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, "上海市黄浦区人民大道200号");
		// The app's location service keeps its geocoder in a private field, reached by reflection
		// so the address for any fix can be stubbed.
		shadowOf((Geocoder) geocoder.get(service.get(app))).setFromLocation(Arrays.asList(address));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		idle();
		assertTrue(text(nearby, R.id.locTxt).endsWith("/61:上海市黄浦区人民大道200号"));
		assertEquals("上海市黄浦区人民大道200号", text(nearby, R.id.crTxt));

		NearbyInqUI inquiry = next(NearbyInqUI.class);
		assertEquals("5", text(inquiry, R.id.aroundEdit));
		// The nearby radius has the same 1 to 50 km check as the settings screen.
		type(inquiry, R.id.aroundEdit, "0");
		click(inquiry, R.id.nearbyBtn);
		assertEquals("范围须在1到50公里之间", shadowOf(dialog()).getMessage().toString());
		type(inquiry, R.id.aroundEdit, "5");
		click(inquiry, R.id.nearbyBtn);
		returnResult(nearby, inquiry);

		assertEquals("附近共有4个加油站", text(nearby, R.id.statusTxt));
		ListView list = nearby.findViewById(R.id.nearbyList);
		assertEquals("人民广场加油站", row(list, 0, R.id.nameTxt));
		assertEquals("281m", row(list, 0, R.id.distanceTxt));
		ListAdapter adapter = list.getAdapter();
		// The last adapter row is a footer; its second child is the load-more control.
		View more = ((ViewGroup) ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0)).getChildAt(1);
		assertEquals(View.VISIBLE, more.getVisibility());
		// Loading more hides the control and leaves the count at 4, so the server had no further
		// stations.
		more.performClick();
		idle();
		assertEquals(View.GONE, more.getVisibility());
		assertEquals("附近共有4个加油站", text(nearby, R.id.statusTxt));
		// Tapping the footer row opens no station screen.
		list.performItemClick(null, adapter.getCount() - 1, 0);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void stationDetailShowsPricesByGasType() {
		StationUI station = firstStation(inquire(main()));
		assertEquals("油站信息已更新", text(station, R.id.statusTxt));
		assertEquals("长宁区虹桥路2000号", text(station, R.id.addrTxt));
		ListView infos = station.findViewById(R.id.infoList);
		assertEquals(2, infos.getAdapter().getCount());
		assertEquals("92#", row(infos, 0, R.id.infoKeyTxt));
		assertEquals("7.78", row(infos, 0, R.id.infoValueTxt));
		// With no remarks, the remark list gets no adapter at all.
		assertNull(((ListView) station.findViewById(R.id.remarkList)).getAdapter());
	}

	@Test
	public void favouriteOnAndOff() throws Exception {
		StationUI station = firstStation(inquire(loggedIn()));
		click(station, R.id.favBtn);
		assertEquals("已收藏", text(station, R.id.statusTxt));
		assertEquals("取消收藏", text(station, R.id.favBtn));
		// sh005 is the uid of the first station. Favouriting stores it locally, and cancelling
		// deletes it again.
		assertNotNull(db().getGasStationDao().queryForId("sh005"));

		click(station, R.id.favBtn);
		assertEquals("已取消收藏", text(station, R.id.statusTxt));
		assertEquals("收藏", text(station, R.id.favBtn));
		assertNull(db().getGasStationDao().queryForId("sh005"));
	}

	@Test
	public void ratingNeedsLoginThenReloadsTheRemarks() {
		MainUI main = main();
		StationUI station = firstStation(inquire(main));
		click(station, R.id.ratingBtn);
		// Rating while logged out only shows a login prompt and opens no rating screen.
		assertEquals("请先登录", text(station, R.id.statusTxt));

		login(main);
		click(station, R.id.ratingBtn);
		RemarkUI remark = next(RemarkUI.class);
		type(remark, R.id.remarkEdit, "服务很好");
		click(remark, R.id.ratingBtn);
		// Returning the rating screen's result makes the station reload its remarks, now with the
		// new one.
		returnResult(station, remark);

		ListView remarks = station.findViewById(R.id.remarkList);
		assertEquals(1, remarks.getAdapter().getCount());
		assertEquals("5分", row(remarks, 0, R.id.ratingTxt));
		assertEquals("服务很好", row(remarks, 0, R.id.commentTxt));
		assertEquals(USER, row(remarks, 0, R.id.userTxt));
	}

	@Test
	public void shareBySms() {
		StationUI station = firstStation(inquire(main()));
		click(station, R.id.smsBtn);
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The body joins name and address, then each gas type and price ending in "; ", then the
		// app name in brackets.
		assertEquals("虹桥加油站, 长宁区虹桥路2000号. 92#,7.78; 95#,8.28; (加油助手)", sms.getStringExtra("sms_body"));
	}

	@Test
	public void navigateFallsBackToAmap() {
		StationUI station = firstStation(inquire(main()));
		shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		// With location denied, the app shows a toast and asks for the permission again.
		click(station, R.id.mapBtn);
		assertEquals("请检查位置权限是否打开", ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(station).getLastRequestedPermission());

		grantLocation();
		click(station, R.id.mapBtn);
		// The Baidu map start fails in the test, so the app shows a toast and falls back to an
		// Amap route intent with the station as destination.
		assertEquals("无法启动百度地图", ShadowToast.getTextOfLatestToast());
		Intent amap = shadowOf(app).getNextStartedActivity();
		assertEquals("com.autonavi.minimap", amap.getPackage());
		assertTrue(amap.getDataString().startsWith("amapuri://route/plan?sourceApplication=fuelapp&dlat=31.195&dlon=121.36"));
	}

	@Test
	public void navigateWithoutAnyMapAppOffersToGetOne() {
		StationUI station = firstStation(inquire(main()));
		// Only resolvable intents can start from now on, so both map apps fail. The store page
		// registered below is the one that can open.
		shadowOf(app).checkActivities(true);
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.baidu.BaiduMap"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new android.content.pm.ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
		click(station, R.id.mapBtn);
		assertEquals("地图启动失败，建议安装", text(station, R.id.statusTxt));
		assertEquals("market://details?id=com.baidu.BaiduMap", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void favouritesListLoadsOncePerDay() throws Exception {
		MainUI main = main();
		gridClick(main, R.string.favorites);
		assertEquals("未登录", ShadowToast.getTextOfLatestToast());

		login(main);
		click(firstStation(inquire(main)), R.id.favBtn);
		// Wiping the local table forces the favourites screen to load the list from the server.
		db().getGasStationDao().delete(db().getGasStationDao().queryForAll());
		gridClick(resume(main), R.string.favorites);
		FavUI fav = next(FavUI.class);
		assertEquals("共查到1个加油站", text(fav, R.id.statusTxt));
		assertEquals("92号汽油", text(fav, R.id.gasNameTxt));
		assertEquals(1, db().getGasStationDao().countOf());

		UserSession session = UserSession.getInstance();
		post("/service/favorites-cancel.html", "username", USER, "login_time", session.getLoginTime(), "st_uid", "sh005");
		// The server-side cancel is not seen yet, because the list already loaded today is reused.
		gridClick(main, R.string.favorites);
		fav = next(FavUI.class);
		assertEquals(1, ((ListView) fav.findViewById(R.id.inqResList)).getAdapter().getCount());
		// Syncing from the menu reloads from the server, so the cancelled favourite disappears
		// locally too.
		menu(fav, R.id.synchronize);
		assertEquals("共查到0个加油站", text(fav, R.id.statusTxt));
		assertEquals(0, db().getGasStationDao().countOf());
	}
}
