/*
 * Starts the app in Robolectric, which stands in for the Android device that hosts it: the
 * stand-in server of stubs/server runs on loopback as the JVM's HTTP proxy, the application and the
 * launcher activity are created from the manifest as Android creates them, the first-run privacy
 * dialog is accepted, and what the main screen then shows is printed. README.md gives the command.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.fenmevia.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import session.UserSession;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer stub = StubServer.startAsProxy();
		try {
			Context app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

			AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
			if (privacy != null && privacy.isShowing()) {
				System.out.println("privacy dialog: " + shadowOf(privacy).getTitle() + ", accepted");
				privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			// The status check runs on AsyncTask's own threads; its results arrive on the main looper.
			for (int i = 0; i < 100 && !UserSession.getInstance().isInitialized(); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}

			System.out.println("app: " + app.getString(R.string.fenmevia) + " " + UserSession.getInstance().getVersion());
			for (int id : new int[] { R.id.greetingsTxt, R.id.syncStatusTxt, R.id.cityTxt, R.id.statusTxt, R.id.connStatusTxt }) {
				System.out.println(app.getResources().getResourceEntryName(id) + ": " + ((TextView) main.findViewById(id)).getText());
			}
			GridView grid = main.findViewById(R.id.gridview);
			StringBuilder labels = new StringBuilder("grid:");
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				labels.append(' ').append(((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemText"));
			}
			System.out.println(labels);
			System.out.println("cities from the server, version "
					+ app.getSharedPreferences("fenmevia", Context.MODE_PRIVATE).getInt("city_version", -1));
		} finally {
			stub.stop();
		}
	}
}
