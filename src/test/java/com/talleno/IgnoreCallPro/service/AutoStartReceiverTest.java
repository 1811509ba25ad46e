/*
 * Sends BOOT_COMPLETED twice with auto start on, and checks that IgnoreCallService is started only
 * once the service setting is also on. Delivery runs on the main looper, so boot idles it before
 * the started services are read.
 */
package com.talleno.IgnoreCallPro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talleno.IgnoreCallPro.IgnoreCallPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BOOT_COMPLETED reaches the manifest's AutoStartReceiver, which starts the service. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartReceiverTest {

	@Test
	public void bootStartsTheServiceOnlyWhenProtectionIsOn() {
		Application app = RuntimeEnvironment.getApplication();
		IgnoreCallPreferences.setServiceEnabled(app, false);
		IgnoreCallPreferences.setAutoStartEnabled(app, true);
		boot(app);
		assertNull(shadowOf(app).getNextStartedService());

		IgnoreCallPreferences.setServiceEnabled(app, true);
		boot(app);
		assertEquals(IgnoreCallService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private static void boot(Application app) {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// sendBroadcast only queues delivery; without this idle the receiver would not have run
		// yet, and both asserts would see no started service.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
