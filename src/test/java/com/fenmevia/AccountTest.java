/*
 * Drives registration, login and logout through the app's screens against the server. It checks
 * the messages shown in statusTxt and the session, preferences and database left behind. Each test
 * reaches its screen from the home grid. The register and login buttons stay disabled until their
 * agreement box is ticked.
 */
package com.fenmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenmevia.data.Car;
import com.fenmevia.data.GasStation;
import com.fenmevia.data.User;

import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import session.UserSession;

/**
 * Registering, logging in and logging out.
 */
public class AccountTest extends AppTestBase {

	/**
	 * Goes from the home grid to the login screen and then through its register button, returning
	 * the registration screen that was started.
	 */
	private RegUI registration() {
		gridClick(main(), R.string.login);
		click(next(LoginUI.class), R.id.regBtn);
		return next(RegUI.class);
	}

	/**
	 * Writes all four fields every time, so no value from an earlier step lingers.
	 */
	private static void fill(RegUI reg, String user, String password, String repeat, String email) {
		type(reg, R.id.userEdit, user);
		type(reg, R.id.passEdit, password);
		type(reg, R.id.repassEdit, repeat);
		type(reg, R.id.emailEdit, email);
	}

	@Test
	public void registerNeedsTheAgreementAndCreatesTheUser() {
		RegUI reg = registration();
		assertFalse(reg.findViewById(R.id.regBtn).isEnabled());
		click(reg, R.id.agmCbx);
		assertTrue(reg.findViewById(R.id.regBtn).isEnabled());

		click(reg, R.id.regBtn);
		// With every field empty, the first check, the missing user name, is the one reported.
		assertEquals("请填写用户名", text(reg, R.id.statusTxt));

		fill(reg, "newdriver", "road2024", "road2024", "new@example.com");
		click(reg, R.id.regBtn);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// Success shows a toast and closes the screen. The new account is then proven by logging
		// in through the API directly.
		assertTrue(reg.isFinishing());
		assertTrue(post("/service/user-login.html", "username", "newdriver", "password", "road2024").isSuccess());
	}

	@Test
	public void registerChecksFieldsInOrder() {
		RegUI reg = registration();
		click(reg, R.id.agmCbx);
		// Each row holds user, password, repeat, email and the expected message. Each row clears
		// the previous fault and leaves the next one, so the messages show the order of checks. A
		// blank user comes first, then a space in the user name, a missing password, a space in
		// the password, a blank email (a single space counts as empty), the email format, and only
		// then a mismatched repeat.
		String[][] steps = {
				{ "a b", "", "", "", "用户名不能包含空格" },
				{ "ab", "", "", "", "请填写密码" },
				{ "ab", "p w", "", "", "密码不能包含空格" },
				{ "ab", "pw", "", " ", "请填写邮箱" },
				{ "ab", "pw", "", "not-an-email", "邮箱格式不正确" },
				{ "ab", "pw", "px", "a@b.cn", "两次输入的密码不一致" } };
		for (String[] step : steps) {
			fill(reg, step[0], step[1], step[2], step[3]);
			click(reg, R.id.regBtn);
			assertEquals(step[4], text(reg, R.id.statusTxt));
		}
	}

	@Test
	public void registerShowsTheServersRefusals() {
		RegUI reg = registration();
		click(reg, R.id.agmCbx);
		// Registered through the API, so this name and email are already taken on the server.
		register("taken", "secret88", "taken@example.com");
		String[][] cases = {
				{ "taken", "road2024", "other@example.com", "该用户名已存在" },
				{ "other", "road2024", "taken@example.com", "该邮箱已被注册" },
				{ "other", "123456", "other@example.com", "密码过于简单" } };
		for (String[] c : cases) {
			// The same password goes into both fields, so only the server can refuse these cases.
			fill(reg, c[0], c[1], c[1], c[2]);
			click(reg, R.id.regBtn);
			assertEquals(c[3], text(reg, R.id.statusTxt));
		}
		// With this version value set, the server refuses even a valid form. The screen stays open
		// showing the upgrade message.
		UserSession.getInstance().setAppVersion("0;0.1");
		fill(reg, "other", "road2024", "road2024", "other@example.com");
		click(reg, R.id.regBtn);
		assertEquals("当前版本已不被支持，请升级", text(reg, R.id.statusTxt));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void loginStoresTheSession() throws Exception {
		MainUI main = main();
		register(USER, PASSWORD, "driver@example.com");
		gridClick(main, R.string.login);
		LoginUI login = next(LoginUI.class);
		// Login also stays disabled until its agreement box is ticked.
		assertFalse(login.findViewById(R.id.loginBtn).isEnabled());
		click(login, R.id.lAgmCbx);

		click(login, R.id.loginBtn);
		assertEquals("请填写用户名", text(login, R.id.statusTxt));
		type(login, R.id.userEdit, USER);
		click(login, R.id.loginBtn);
		assertEquals("请填写密码", text(login, R.id.statusTxt));
		type(login, R.id.passEdit, "wrong");
		click(login, R.id.loginBtn);
		// A wrong password is answered with the general user-or-password message.
		assertEquals("用户名或密码错误", text(login, R.id.statusTxt));

		type(login, R.id.passEdit, PASSWORD);
		click(login, R.id.loginBtn);
		assertTrue(login.isFinishing());
		UserSession session = UserSession.getInstance();
		assertEquals(USER, session.getUsername());
		// The login time must match in three places: the session, preferences under
		// user_timestamp, and the user row in the database.
		SharedPreferences prefs = app.getSharedPreferences("fenmevia", Context.MODE_PRIVATE);
		assertEquals(session.getLoginTime(), prefs.getString("user_timestamp", null));
		assertEquals(session.getLoginTime(), db().getUser().getTimestamp());
	}

	@Test
	public void loginRefusedForAnOldVersion() {
		gridClick(main(), R.string.login);
		LoginUI login = next(LoginUI.class);
		UserSession.getInstance().setAppVersion("0;0.1");
		type(login, R.id.userEdit, USER);
		type(login, R.id.passEdit, PASSWORD);
		click(login, R.id.lAgmCbx);
		click(login, R.id.loginBtn);
		assertEquals("当前版本已不被支持，请升级", text(login, R.id.statusTxt));
		// The refusal leaves the session with no user.
		assertFalse(UserSession.getInstance().isLoggedIn());
	}

	@Test
	public void logoutClearsUserData() throws Exception {
		MainUI main = loggedIn();
		// Creates a car, a station and both sync times, so the logout has data to clear.
		db().getCarDao().create(new Car());
		db().getGasStationDao().create(new GasStation());
		User user = db().getUser();
		user.setCarUpdateTime(new Date());
		user.setFavUpdateTime(new Date());
		db().getUserDao().update(user);

		gridClick(main, R.string.logout);
		assertEquals("确定要注销当前用户吗？", org.robolectric.Shadows.shadowOf(dialog()).getMessage().toString());
		// Logout happens only after the confirmation dialog's positive button is pressed.
		clickDialog(AlertDialog.BUTTON_POSITIVE);

		assertFalse(UserSession.getInstance().isLoggedIn());
		// The username preference goes, and all cars and stations are deleted. The user row itself
		// stays, with only its sync times cleared.
		assertFalse(app.getSharedPreferences("fenmevia", Context.MODE_PRIVATE).contains("username"));
		assertEquals(0, db().getCarDao().countOf());
		assertEquals(0, db().getGasStationDao().countOf());
		user = db().getUserDao().queryForId(USER);
		assertNull(user.getCarUpdateTime());
		assertNull(user.getFavUpdateTime());
		assertEquals("未登录", text(main, R.id.syncStatusTxt));
		android.widget.GridView grid = main.findViewById(R.id.gridview);
		// Grid position 6 shows the login item again.
		assertEquals(R.string.login, ((Map<?, ?>) grid.getAdapter().getItem(6)).get("ItemID"));
	}
}
