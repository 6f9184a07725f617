/*
 * Checks that discovery reports a failed broadcast, lists a PC with its name, address and PIN once
 * its answer arrives, and drops it when it falls silent.
 */
package com.mileren.mousehud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PcProgram;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

	@Test
	public void pcIsListedAfterAFailedBroadcastAndRemovedWhenSilent() throws Exception {
		PcProgram pc = new PcProgram("Desk PC", 300).start();
		// A host that cannot resolve makes the broadcast fail, and the error dialog names it.
		System.setProperty("mousehud.broadcast", "no-such-pc.invalid");
		FullscreenActivity activity = Hud.start();
		Hud.waitFor(() -> Hud.dialog() != null && Hud.shown(shadowOf(Hud.dialog()).getMessage()).contains("no-such-pc.invalid"));
		System.setProperty("mousehud.broadcast", "127.0.0.1");
		Hud.waitFor(() -> activity.pcListAdaptor.getCount() == 1);
		assertEquals(300, activity.PCItemList.get(0).pin);

		activity.findViewById(R.id.link_button).performClick();
		LinearLayout item = (LinearLayout) Hud.dialog().getListView().getAdapter().getView(0, null, null);
		assertEquals("Desk PC", ((TextView) item.getChildAt(0)).getText().toString().trim());
		assertEquals("127.0.0.1", ((TextView) item.getChildAt(1)).getText().toString());

		pc.close();
		// Moves livecount back by 11000 so the closed PC ages out without a real wait.
		activity.PCItemList.get(0).livecount -= 11000;
		Hud.waitFor(() -> activity.pcListAdaptor.getCount() == 0);
	}
}
