/*
 * Test helpers that start the app as a launcher would: open resolves the package's launch intent,
 * runs that activity through create, start and resume, then follows the first intent it started to
 * the control screen. waitFor alternates sleeping with draining the main looper, so broadcasts
 * sent from the link's threads get delivered to the activity. The view helpers number relays from
 * 1 and find them by ids named defined1 to defined16.
 */
package com.valnotix.hlk_sw16_mycolud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does and waits for what the screen shows. */
class App {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static String uid() {
		return context().getString(R.string.device_uid);
	}

	/** Launches the manifest's launcher activity and opens the screen that it starts. */
	static ActivityController<ControlDeviceActivity> open() throws Exception {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Activity launcher = follow(launch).get();
		return follow(shadowOf(launcher).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> follow(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 250 rounds of 20 ms, about five seconds, and the assert then fails the
		// test instead of returning quietly.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static DefinedSwitchView relay(Activity activity, int number) {
		return (DefinedSwitchView) activity.findViewById(activity.getResources().getIdentifier("defined" + number, "id", activity.getPackageName()));
	}

	static String name(DefinedSwitchView relay) {
		return ((TextView) relay.findViewById(R.id.tvName)).getText().toString();
	}
}
