/*
 * Runs SyncTask against the server and checks what is left locally and remotely. A push the server
 * refuses makes the sync report failure and leaves the car's change date and the user's car sync
 * time as they were. A car created and deleted before any sync vanishes on both sides. Without a
 * login the sync reports failure.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenmevia.AppTestBase;
import com.fenmevia.data.Car;

import java.util.Date;

import org.junit.Test;

import session.UserSession;

public class SyncTaskTest extends AppTestBase {

	private boolean sync() throws Exception {
		// AppTestBase runs AsyncTasks inline, so get returns the finished result at once.
		return new SyncTask(app.getApiClient(), db()).execute().get();
	}

	@Test
	public void aRefusedPushStopsTheSync() throws Exception {
		loggedIn();
		Car unknown = new Car();
		unknown.setName("别人的车");
		// This car id was never created on the server for this user, so the server refuses the
		// push.
		unknown.setCarId(4242);
		unknown.setLastUpdateDate(new Date());
		db().getCarDao().create(unknown);
		assertFalse(sync());
		assertNotNull(db().getCarDao().queryForAll().get(0).getLastUpdateDate());
		assertEquals(null, db().getUser().getCarUpdateTime());
	}

	@Test
	public void aNewCarDeletedBeforeItsFirstSyncIsGoneEverywhere() throws Exception {
		loggedIn();
		Car draft = new Car();
		draft.setName("草稿");
		draft.setLastUpdateDate(new Date());
		draft.deleted();
		db().getCarDao().create(draft);
		assertTrue(sync());
		assertEquals(0, db().getCarDao().countOf());
		assertNotNull(db().getUser().getCarUpdateTime());
		// Asks the server directly, confirming that the deleted draft never reached it.
		assertEquals(0, post("/service/car-get.html", "username", USER, "login_time",
				UserSession.getInstance().getLoginTime()).getIntField("car_list_size"));
	}

	@Test
	public void withoutLoginNothingIsPulled() throws Exception {
		main();
		UserSession.getInstance().clear();
		assertFalse(sync());
	}
}
