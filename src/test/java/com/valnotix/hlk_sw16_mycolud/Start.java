package com.valnotix.hlk_sw16_mycolud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** README's start: opens the app and prints what the control screen shows. Not part of the test suite. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ControlDeviceActivity screen = App.open().get();
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("title: " + App.text(screen, R.id.header_title));
		System.out.println("time: " + App.text(screen, R.id.tvTime));
		for (int i = 1; i <= 16; i++) {
			DefinedSwitchView relay = App.relay(screen, i);
			System.out.println("relay " + App.name(relay) + ": " + (relay.isState() ? "on" : "off"));
		}
	}
}
