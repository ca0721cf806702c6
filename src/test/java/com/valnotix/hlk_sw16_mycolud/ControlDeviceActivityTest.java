/*
 * Robolectric tests of the control screen; all but the last run with no board started. They check
 * the default relay names stored on first open, the DAO's per-uid ordering, the select-all switch,
 * the rename and time broadcasts, the settings screen and teardown, where a BoardStandIn on the
 * configured port shows the link opening and closing.
 */
package com.valnotix.hlk_sw16_mycolud;

import static com.valnotix.hlk_sw16_mycolud.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Switch;
import android.widget.TextView;

import com.valnotix.hlk_sw16.dao.ButtonInfoCache;
import com.valnotix.hlk_sw16.dao.ButtonInfoDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.valnotix_library.tcp.SocketThreadManager;

import java.util.ArrayList;

import board.BoardStandIn;

@RunWith(RobolectricTestRunner.class)
public class ControlDeviceActivityTest {

	@After
	public void closeLink() {
		// Drops the link for the configured uid so the next test does not begin with one already
		// open.
		SocketThreadManager.sharedInstance(null).deleteTCPClient(uid());
	}

	@Test
	public void newBoardGetsNumberedRelaysAndStoredNamesShowLater() throws Exception {
		ActivityController<ControlDeviceActivity> first = open();
		ArrayList<ButtonInfoCache> rows = new ButtonInfoDao(context()).queryAllDevice(uid());
		// A device with no stored rows gets one per relay, named by relay number; id 15 holds
		// "16", so stored ids run 0 to 15 while screen relays run 1 to 16.
		assertEquals(16, rows.size());
		assertEquals("16", rows.get(15).getName());
		assertEquals("5", name(relay(first.get(), 5)));
		// No board is started here, so the test expects the connection to fail and the screen to
		// report LAN offline in a toast and in its title.
		waitFor(() -> ShadowToast.showedToast(uid() + "，LAN offline！"));
		assertEquals(uid() + "(Offline)", text(first.get(), R.id.header_title));
		first.pause().stop().destroy();

		SQLiteDatabase db = context().openOrCreateDatabase("button.db", 0, null);
		// Id 4 is relay 5 on screen, by the zero-based ids checked above.
		db.execSQL("UPDATE button_info SET name = ? WHERE id = ?", new Object[] { "Pump", 4 });
		db.close();
		ControlDeviceActivity second = open().get();
		assertEquals("Pump", name(relay(second, 5)));
		// Reopening uses the stored rows as they are, so the new name shows and no rows are added.
		assertEquals(16, new ButtonInfoDao(context()).queryAllDevice(uid()).size());
	}

	@Test
	public void rowsArePerUidInIdOrder() {
		ButtonInfoDao dao = new ButtonInfoDao(context());
		// Rows go in out of id order with another uid's row mixed in, so the query must both
		// filter and sort: ids 0, 1, 2 come back as a, b, c, and uid B's row is left out.
		dao.insertSingleData(new ButtonInfoCache(2, "c", "A"));
		dao.insertSingleData(new ButtonInfoCache(0, "a", "A"));
		dao.insertSingleData(new ButtonInfoCache(0, "x", "B"));
		dao.insertSingleData(new ButtonInfoCache(1, "b", "A"));
		ArrayList<ButtonInfoCache> rows = dao.queryAllDevice("A");
		dao.closeDb();
		assertEquals(3, rows.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(i, rows.get(i).getId());
			assertEquals("abc".substring(i, i + 1), rows.get(i).getName());
		}
	}

	@Test
	public void switchAllChecksAndClearsEveryRelay() throws Exception {
		ControlDeviceActivity screen = open().get();
		Switch switchAll = (Switch) screen.findViewById(R.id.switchAll);
		switchAll.setChecked(true);
		for (int i = 1; i <= 16; i++) {
			assertTrue(relay(screen, i).isSelectChecked());
		}
		switchAll.setChecked(false);
		for (int i = 1; i <= 16; i++) {
			assertFalse(relay(screen, i).isSelectChecked());
		}
	}

	@Test
	public void broadcastsRenameRelayAndShowTime() throws Exception {
		ControlDeviceActivity screen = open().get();
		// Id 6 renames relay 7; id 16 lies past the last id, 15, so the test expects that
		// broadcast to change no relay.
		context().sendBroadcast(new Intent("UPDATE_BUTTON_NAME").putExtra("button", new ButtonInfoCache(6, "Fan", uid())));
		context().sendBroadcast(new Intent("UPDATE_BUTTON_NAME").putExtra("button", new ButtonInfoCache(16, "Lost", uid())));
		context().sendBroadcast(new Intent("REQUEST_DATA_BY_TIME_AUTO").putExtra("data", "2026/12/16-08:30"));
		// Broadcasts are delivered on the main looper in the order sent, so once the time shows,
		// both renames have been handled too.
		waitFor(() -> text(screen, R.id.tvTime).equals("2026/12/16-08:30"));
		for (int i = 1; i <= 16; i++) {
			assertEquals(i == 7 ? "Fan" : "" + i, name(relay(screen, i)));
		}
	}

	@Test
	public void setValueShowsTheDevice() throws Exception {
		ControlDeviceActivity screen = open().get();
		screen.findViewById(R.id.tvSetValue).performClick();
		SetValueActivity setValue = App.<SetValueActivity>follow(shadowOf(screen).getNextStartedActivity()).get();
		assertEquals(uid(), ((TextView) shadowOf(setValue).getContentView()).getText().toString());
	}

	@Test
	public void backFinishesAndClosingDropsReceiverAndLink() throws Exception {
		// Only this test needs the link to come up, so it starts its own board and closes it in
		// finally, freeing the port for later tests.
		BoardStandIn board = new BoardStandIn(context().getResources().getInteger(R.integer.device_port));
		board.start();
		try {
			ActivityController<ControlDeviceActivity> controller = open();
			waitFor(() -> board.clients.size() == 1);
			controller.get().findViewById(R.id.tvBack).performClick();
			assertTrue(controller.get().isFinishing());
			controller.pause().stop().destroy();
			// Destroying the screen is expected to close the link, which the board sees as its
			// socket ending, and to unregister every receiver the screen registered.
			waitFor(() -> board.clients.isEmpty());
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		} finally {
			board.close();
		}
	}
}
