/*
 * Tests of the commands the control screen sends over the LAN link. Before each test a
 * BoardStandIn listens on the configured port, the screen opens, and the test waits until the
 * title shows "(LAN)". The board keeps every frame in arrival order, so sent filters them by
 * command byte and turns them into hex; the board's answers flow back as LAN broadcasts and set
 * the relay images.
 */
package com.valnotix.hlk_sw16_mycolud;

import static com.valnotix.hlk_sw16_mycolud.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import com.valnotix_library.tcp.SocketThreadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import board.BoardStandIn;

/** The jobs that go through the LAN link, with the board stand-in on the setting's port. */
@RunWith(RobolectricTestRunner.class)
public class RelayControlTest {

	private BoardStandIn board;
	private ControlDeviceActivity screen;

	@Before
	public void openWithBoard() throws Exception {
		board = new BoardStandIn(context().getResources().getInteger(R.integer.device_port));
		board.start();
		screen = open().get();
		waitFor(() -> text(screen, R.id.header_title).equals(uid() + "(LAN)"));
	}

	@After
	public void close() {
		// Closes the app's link before the board, so each test starts with a fresh connection and
		// a new board whose relays are all off.
		SocketThreadManager.sharedInstance(null).deleteTCPClient(uid());
		board.close();
	}

	private List<String> sent(int command) {
		List<String> frames = new ArrayList<String>();
		// toArray on the synchronized list takes a snapshot under its lock, so frames the board's
		// threads add meanwhile cannot disturb the loop.
		for (byte[] frame : board.received.toArray(new byte[0][])) {
			if (frame[1] == command) {
				frames.add(BaseVolume.bytesToHexString(frame));
			}
		}
		return frames;
	}

	private boolean allRelays(boolean on) {
		for (int i = 1; i <= 16; i++) {
			if (relay(screen, i).isState() != on) {
				return false;
			}
		}
		return true;
	}

	private void receive(String action, String text) {
		context().sendBroadcast(new Intent(action).putExtra("result_data", text).putExtra("result_mac", uid()));
	}

	private int broadcasts(String action) {
		int count = 0;
		for (Intent intent : shadowOf((Application) context()).getBroadcastIntents()) {
			count += intent.getAction().equals(action) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void linkStatusShowsInTitleAndAsksForStatusAgain() throws Exception {
		assertTrue(ShadowToast.showedToast("Connected"));
		assertTrue(ShadowToast.showedToast(uid() + "，LAN online！"));
		// The screen is expected to send two 0x1E status queries once the link comes up, not one.
		waitFor(() -> sent(0x1E).size() == 2);
		// WAN status 1 adds "& WAN" to the title and 0 removes it; the LAN part stays either way.
		context().sendBroadcast(new Intent("DEVICE_STATUS_WAN").putExtra("DEVICE_MAC", uid()).putExtra("DEVICE_STATUS_WAN", 1));
		waitFor(() -> text(screen, R.id.header_title).equals(uid() + "(LAN & WAN)"));
		context().sendBroadcast(new Intent("DEVICE_STATUS_WAN").putExtra("DEVICE_MAC", uid()).putExtra("DEVICE_STATUS_WAN", 0));
		waitFor(() -> text(screen, R.id.header_title).equals(uid() + "(LAN)"));
	}

	@Test
	public void tappingRelayTogglesIt() throws Exception {
		screen.findViewById(R.id.defined5).findViewById(R.id.imgSwitch).performClick();
		waitFor(() -> relay(screen, 5).isState());
		// Byte 1 is the command, byte 2 the zero-based relay index (04 for relay 5) and byte 3 the
		// state, 01 for on and 02 for off, which the board stores in relays[4].
		assertEquals("aa0f0401010101010101010101010101010101bb", sent(0x0F).get(0));
		assertEquals(1, board.relays[4]);
		assertFalse(relay(screen, 4).isState());
		screen.findViewById(R.id.defined5).findViewById(R.id.imgSwitch).performClick();
		waitFor(() -> !relay(screen, 5).isState());
		assertEquals("aa0f0402010101010101010101010101010101bb", sent(0x0F).get(1));
	}

	@Test
	public void allOnAndAllOffWithEveryRelaySelected() throws Exception {
		((Switch) screen.findViewById(R.id.switchAll)).setChecked(true);
		// With every relay selected, All open and All close each send one whole-board frame, 0x0A
		// and 0x0B, and no single-relay 0x0F frame; the board answers with its full relay table.
		screen.findViewById(R.id.btnAllOpen).performClick();
		waitFor(() -> allRelays(true));
		screen.findViewById(R.id.btnAllClose).performClick();
		waitFor(() -> allRelays(false));
		assertEquals(Arrays.asList("aa0a0101010101010101010101010101010101bb"), sent(0x0A));
		assertEquals(Arrays.asList("aa0b0202020202020202020202020202020201bb"), sent(0x0B));
		assertTrue(sent(0x0F).isEmpty());
	}

	@Test
	public void someSelectedAreSentOneByOneAtTheSpeed() throws Exception {
		// With only relays 2 and 7 selected, the buttons send one 0x0F frame per selected relay,
		// in relay order.
		relay(screen, 2).setChecked(true);
		relay(screen, 7).setChecked(true);
		((EditText) screen.findViewById(R.id.edSpeed)).setText("50");
		// edSpeed is expected to set the gap between those frames: at 50 the two opens must arrive
		// 40 to 180 ms apart, and with the field empty at least 180 ms apart.
		screen.findViewById(R.id.btnAllOpen).performClick();
		waitFor(() -> relay(screen, 2).isState() && relay(screen, 7).isState());
		((EditText) screen.findViewById(R.id.edSpeed)).setText("");
		screen.findViewById(R.id.btnAllClose).performClick();
		waitFor(() -> !relay(screen, 2).isState() && !relay(screen, 7).isState());
		// Each prefix keeps start byte, command, relay index and state: aa0f0101 is relay 2 on,
		// aa0f0602 relay 7 off.
		assertEquals(Arrays.asList("aa0f0101", "aa0f0601", "aa0f0102", "aa0f0602"), prefixes(sent(0x0F)));
		List<Long> at = board.receivedAt.subList(board.receivedAt.size() - 4, board.receivedAt.size());
		long fast = at.get(1) - at.get(0), slow = at.get(3) - at.get(2);
		assertTrue(fast + " ms", fast >= 40 && fast < 180);
		assertTrue(slow + " ms", slow >= 180);

		((EditText) screen.findViewById(R.id.edSpeed)).setText("100");
		screen.findViewById(R.id.btnAllOpen).performClick();
		Thread.sleep(50);
		screen.findViewById(R.id.btnAllClose).performClick(); // while the open run goes on
		waitFor(() -> sent(0x0F).size() == 8);
		Thread.sleep(300);
		// The expected order 2 on, 2 off, 7 on, 7 off means the close run started 50 ms into the
		// open run's 100 ms wait and the two ran side by side, each at its own pace.
		assertEquals(Arrays.asList("aa0f0101", "aa0f0102", "aa0f0601", "aa0f0602"), prefixes(sent(0x0F)).subList(4, 8));

		relay(screen, 2).setChecked(false);
		relay(screen, 7).setChecked(false);
		int before = board.received.size();
		// With no relay selected, All open is expected to send nothing, so 300 ms later the
		// board's frame count is unchanged.
		screen.findViewById(R.id.btnAllOpen).performClick();
		Thread.sleep(300);
		assertEquals(before, board.received.size());
	}

	private static List<String> prefixes(List<String> frames) {
		List<String> prefixes = new ArrayList<String>();
		for (String frame : frames) {
			prefixes.add(frame.substring(0, 8));
		}
		return prefixes;
	}

	@Test
	public void calibrateTimeSetsBoardClockAndShowsIt() throws Exception {
		// Calibration sends one 0x0D frame and the screen shows the time zero-padded; reading the
		// clock before and after lets the check pass when a minute boundary falls in between.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd-HH:mm");
		String before = format.format(new Date());
		screen.findViewById(R.id.btnJiaoZhun).performClick();
		waitFor(() -> ShadowToast.showedToast("Time calibrated"));
		String after = format.format(new Date());
		assertEquals(1, sent(0x0D).size());
		String shown = text(screen, R.id.tvTime);
		assertTrue(shown, shown.equals(before) || shown.equals(after));
	}

	@Test
	public void boardTimeShowsOnOpen() throws Exception {
		// The board's answer to the 0x12 query sent on opening is expected unpadded, such as 9:5
		// rather than 09:05.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/M/d-H:m");
		waitFor(() -> !text(screen, R.id.tvTime).isEmpty());
		long now = System.currentTimeMillis();
		String shown = text(screen, R.id.tvTime);
		assertTrue(shown, shown.equals(format.format(new Date(now))) || shown.equals(format.format(new Date(now - 60000))));
		assertEquals(1, sent(0x12).size());
	}

	@Test
	public void wholeFramesArePickedFromSplitNoisyTextAndRebroadcast() throws Exception {
		String frame = "cc1b0102030405060708090a0b0c0d0e0f1011dd";
		String noDd = "cc" + "00".repeat(18) + "ee";
		// the board's answers to the opening queries share the LAN text; let them all come first
		waitFor(() -> broadcasts(ControlDeviceActivity.UPDATE_BUTTON_STATE) == 2 && !text(screen, R.id.tvTime).isEmpty());
		// The same text goes through the LAN action, then the WAN one, each counted from its own
		// starting total.
		for (String action : new String[] { "BROADCAST_RECVPIPE_STRING_LAN", "BROADCAST_RECVPIPE_STRING_WAN" }) {
			int before = broadcasts("REQUEST_DATA_BY_MODE");
			// Four pieces: junk 0102 with the frame's first 15 hex digits, which splits a byte;
			// the rest of the frame plus the ee block; then the frame again in two halves with a
			// dangling cc00. Exactly two REQUEST_DATA_BY_MODE broadcasts are expected, one per
			// whole frame.
			receive(action, "0102" + frame.substring(0, 15));
			receive(action, frame.substring(15) + noDd);
			receive(action, frame.substring(0, 30));
			receive(action, frame.substring(30) + "cc00");
			waitFor(() -> broadcasts("REQUEST_DATA_BY_MODE") == before + 2);
			// Waits 100 ms more and drains the looper, so a late third broadcast would fail the
			// check.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(before + 2, broadcasts("REQUEST_DATA_BY_MODE"));
		}
		for (Intent intent : shadowOf((Application) context()).getBroadcastIntents()) {
			if (intent.getAction().equals("REQUEST_DATA_BY_MODE")) {
				assertEquals(frame, BaseVolume.bytesToHexString(intent.getByteArrayExtra("data")));
			}
		}
	}
}
