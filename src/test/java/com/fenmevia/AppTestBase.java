package com.fenmevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.fenmevia.data.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.sync.ApiResponse;
import stub.StubServer;

/**
 * Starts the stand-in server as the app's HTTP proxy for each test and drives the app's screens as
 * a user does; AsyncTasks run inline so each step is finished once the main looper is idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String USER = "driver";
	protected static final String PASSWORD = "secret88";

	protected StubServer stub;
	protected ClientApp app;
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void startApp() throws Exception {
		stub = StubServer.startAsProxy();
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// The helper is kept statically by ORMLite; each test's app gets its own database.
		OpenHelperManager.setHelper(null);
		app = (ClientApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		stub.stop();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/** The screen coming back to the front after the one it started closed. */
	protected <T extends Activity> T resume(T activity) {
		controllers.get(activity).pause().resume();
		idle();
		return activity;
	}

	/** Starts the activity that the app started last, checking it is of the given type. */
	protected <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** The home screen after the privacy terms were accepted on an earlier run. */
	protected MainUI main() {
		app.getSharedPreferences("fenmevia", Context.MODE_PRIVATE).edit().putInt("privacy_accepted", 1).commit();
		return start(MainUI.class, new Intent(app, MainUI.class));
	}

	protected static void gridClick(MainUI main, int textId) {
		GridView grid = main.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemID").equals(textId)) {
				grid.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no grid item " + textId);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void clickDialog(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	protected static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	protected static void returnResult(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Picks an entry of the screen's options menu. */
	protected static void menu(Activity activity, int itemId) {
		RoboMenuItem item = new RoboMenuItem(itemId);
		item.setTitle("item");
		activity.onOptionsItemSelected(item);
		idle();
	}

	/** Picks an entry of the list's context menu, as a long press on its row does. */
	protected static boolean contextMenu(Activity activity, int itemId, int position) {
		RoboMenuItem item = new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
		item.setTitle("item");
		boolean handled = activity.onContextItemSelected(item);
		idle();
		return handled;
	}

	protected ApiResponse post(String urn, Object... keyValues) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return app.getApiClient().postJson(urn, params);
	}

	protected void register(String user, String password, String email) {
		post("/service/user-register.html", "username", user, "password", password, "email", email);
	}

	/** Registers USER and logs in on the login screen, with the reference data loaded first. */
	protected MainUI loggedIn() {
		return login(main());
	}

	protected MainUI login(MainUI main) {
		register(USER, PASSWORD, "driver@example.com");
		gridClick(main, R.string.login);
		LoginUI login = next(LoginUI.class);
		type(login, R.id.userEdit, USER);
		type(login, R.id.passEdit, PASSWORD);
		click(login, R.id.lAgmCbx);
		click(login, R.id.loginBtn);
		return resume(main);
	}

	protected DatabaseHelper db() {
		return OpenHelperManager.getHelper(app, DatabaseHelper.class);
	}
}
