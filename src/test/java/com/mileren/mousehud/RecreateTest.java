/*
 * Checks that a recreated activity again finds the PC program, puts the static disconnect button
 * into its own layout and connects.
 */
package com.mileren.mousehud;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.PcProgram;

/** A class of its own: the PC's answers reach only the activity that listens on the app's port. */
@RunWith(RobolectricTestRunner.class)
public class RecreateTest {

	@Test
	public void recreatedActivityFindsThePcAndConnects() throws Exception {
		PcProgram pc = new PcProgram("PC", 0).start();
		ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
		Hud.waitFor(() -> controller.get().pcListAdaptor.getCount() == 1);

		// The new instance must list the PC again by itself before it connects.
		FullscreenActivity activity = controller.recreate().get();
		// disconnectButton is static, so after recreate it must sit in the new activity's layout
		// and not the old one's.
		assertSame(activity.findViewById(R.id.buttonLayout), FullscreenActivity.disconnectButton.getParent());
		Hud.waitFor(() -> activity.pcListAdaptor.getCount() == 1);
		Hud.connect(activity);
		Hud.waitFor(() -> Hud.hud(activity).isConnected && Hud.hud(activity).isMouseReady);
		pc.close();
	}
}
