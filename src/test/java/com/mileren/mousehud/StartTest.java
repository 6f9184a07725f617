/*
 * Robolectric test that gets an activity from Hud.start and its DrawView from Hud.hud. It checks
 * that the HUD sits in its container with fullscreen flags on both the view and the window, and
 * that both buttons and the settings panel are hidden. After 700 ms of main-thread time, it checks
 * that the menu view is moved down by its own height.
 */
package com.mileren.mousehud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTheHudFullScreenAndHidesTheMenu() {
		FullscreenActivity activity = Hud.start();
		DrawView hud = Hud.hud(activity);

		assertSame(activity.findViewById(R.id.fullscreen_content_controls2), hud.getParent());
		// Exact equality, so no other system UI flags may be set on the HUD.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, hud.getSystemUiVisibility());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(activity.findViewById(R.id.buttonLayout), FullscreenActivity.disconnectButton.getParent());
		assertSame(activity.findViewById(R.id.buttonLayout2), FullscreenActivity.gridButton.getParent());
		assertEquals(View.INVISIBLE, FullscreenActivity.disconnectButton.getVisibility());
		assertEquals(View.INVISIBLE, FullscreenActivity.gridButton.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.panel_set).getVisibility());

		View menu = activity.findViewById(R.id.set_view);
		// Runs the tasks posted on the main looper within 700 ms, so the menu is laid out before
		// its height is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(menu.getHeight() > 0);
		// A translation equal to the height means the menu sits fully below its laid-out place,
		// and the 0.5 tolerance absorbs float rounding.
		assertEquals(menu.getHeight(), menu.getTranslationY(), 0.5f);
	}
}
