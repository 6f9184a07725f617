/*
 * Checks connecting to the PC program from stubs with and without a PIN, how the HUD and the
 * button list show the mouse info it sends, and what a lost connection, a disconnect and the back
 * key do. connected starts a PC program with PIN 0, sets one button function and connects through
 * Hud. The PIN test starts its own program with 1234 instead.
 */
package com.mileren.mousehud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PcProgram;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	PcProgram pc;

	@After
	public void stopPc() throws Exception {
		pc.close();
	}

	private FullscreenActivity connected() throws Exception {
		pc = new PcProgram("PC", 0).start();
		// Gives button 3 of profile 0 the function that row 3 later shows as DPI X/Y.
		pc.function[0][3] = new byte[] {15, 20, 10, 0};
		FullscreenActivity activity = Hud.start();
		Hud.connectTo(activity);
		return activity;
	}

	@Test
	public void connectsWithoutPinAndSwitchesToAnotherPc() throws Exception {
		FullscreenActivity activity = connected();
		assertTrue(Hud.hud(activity).isConnected);
		assertTrue(pc.log.contains("app connected from 127.0.0.1"));

		// The second PC is item 1 of the Select PC dialog. Clearing the log first means a new app
		// connected line proves a fresh connection.
		activity.pcListAdaptor.addPC("Other PC", "127.0.0.2", 0);
		pc.log.clear();
		Hud.click(activity.findViewById(R.id.link_button));
		shadowOf(Hud.dialog()).clickOnItem(1);
		Hud.waitFor(() -> pc.log.toString().contains("app connected"));
	}

	/** Taps the HUD's connect area, picks the PC and enters the PIN. */
	private void enterPin(FullscreenActivity activity, String pin) {
		// 150, 30 falls in the header, which opens the Select PC dialog.
		Hud.tap(activity, 150, 30);
		shadowOf(Hud.dialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = Hud.dialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText(pin);
		Hud.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	@Test
	public void pinIsCheckedAndTheRightOneSaved() throws Exception {
		pc = new PcProgram("PC", 1234).start();
		FullscreenActivity activity = Hud.start();
		DrawView hud = Hud.hud(activity);
		activity.pcListAdaptor.addPC("PC", "127.0.0.1", 1234);
		// A wrong number, an empty PIN and an over-long one each get Wrong PIN and leave the app
		// disconnected.
		for (String wrong : new String[] {"99", "", "12345678901"}) {
			enterPin(activity, wrong);
			assertEquals("Wrong PIN", Hud.shown(shadowOf(Hud.dialog()).getMessage()));
		}
		assertFalse(hud.isConnected);

		enterPin(activity, "1234");
		Hud.waitFor(() -> hud.isConnected && hud.isMouseReady);

		// A new activity fills the PIN dialog with 1234, so the accepted PIN was stored.
		FullscreenActivity next = Hud.start();
		next.pcListAdaptor.addPC("PC", "127.0.0.1", 1234);
		Hud.connect(next);
		assertEquals("1234", ((EditText) shadowOf(Hud.dialog()).getView()).getText().toString());
	}

	@Test
	public void showsTheMouseAndIgnoresInvalidButtonInfo() throws Exception {
		FullscreenActivity activity = connected();
		DrawView hud = Hud.hud(activity);

		assertEquals("Office", Hud.shown(hud.ProfileStr[0]));
		assertEquals(0xFF40C0FF, hud.ProfileColor[0]);
		assertEquals(16, hud.DpiX[0]);
		assertEquals(1000, hud.ReportRate);
		// Twelve rows: row 0 is the left button with its set icon hidden, row 3 has the DPI X/Y
		// function, and row 8 is the first virtual key.
		assertEquals(12, Hud.buttonList(activity).getAdapter().getCount());
		ViewGroup left = Hud.row(activity, 0);
		assertEquals("1 Left button", Hud.shown(((ButtonItemView) left.getChildAt(0)).ButtonOrgStr));
		assertEquals("Left button", Hud.shown(((ButtonItemView) left.getChildAt(0)).ButtonStr));
		assertEquals(View.INVISIBLE, left.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, Hud.row(activity, 1).getChildAt(1).getVisibility());
		ButtonItemView xy = (ButtonItemView) Hud.row(activity, 3).getChildAt(0);
		assertEquals("DPI X/Y", Hud.shown(xy.ButtonStr));
		assertEquals("X=1000   ,   Y=500", xy.ButtonContextStr);
		ButtonItemView key = (ButtonItemView) Hud.row(activity, 8).getChildAt(0);
		assertEquals("Virtual key 1", Hud.shown(key.ButtonOrgStr));
		assertEquals("A", Hud.shown(key.ButtonStr));

		// The altered packet must be dropped: the valid one after it is what moves ProfileIndex to
		// 1, and ProfileStr[3] stays null.
		byte[] invalid = pc.mouseInfo();
		invalid[7] = 3;
		invalid[350] = 40;
		pc.send(invalid);
		pc.profile = 1;
		pc.send(pc.mouseInfo());
		Hud.waitFor(() -> hud.ProfileIndex == 1);
		assertNull(hud.ProfileStr[3]);

		// A 400-byte packet with only its first three bytes set marks the mouse not ready, which
		// hides the button list.
		byte[] notReady = new byte[400];
		notReady[0] = 12;
		notReady[1] = 18;
		notReady[2] = 2;
		pc.send(notReady);
		Hud.waitFor(() -> !hud.isMouseReady);
		assertEquals(View.INVISIBLE, Hud.buttonList(activity).getVisibility());
	}

	@Test
	public void pcThatQuitsShowsNotConnected() throws Exception {
		FullscreenActivity activity = connected();
		// The app notices the closed PC by itself, with no action in the app.
		pc.close();
		Hud.waitFor(() -> Hud.buttonList(activity).getVisibility() == View.INVISIBLE);
		assertFalse(Hud.hud(activity).isConnected);
	}

	@Test
	public void disconnectAsksThenCloses() throws Exception {
		FullscreenActivity activity = connected();
		DrawView hud = Hud.hud(activity);

		FullscreenActivity.disconnectButton.performClick();
		AlertDialog dialog = Hud.dialog();
		assertEquals("Disconnect from PC?", Hud.shown(shadowOf(dialog).getMessage()));
		Hud.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		Hud.waitFor(() -> Hud.buttonList(activity).getVisibility() == View.INVISIBLE);
		assertFalse(hud.isConnected);
	}

	@Test
	public void backKeyHidesTheGridPanelThenAsksToExit() throws Exception {
		FullscreenActivity activity = connected();
		View panel = activity.findViewById(R.id.panel_set);
		Hud.click(FullscreenActivity.gridButton);
		assertEquals(View.VISIBLE, panel.getVisibility());

		// The first back press only hides the panel and reports the key as handled; the second one
		// asks to exit.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.INVISIBLE, panel.getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Exit MouseHUD?", Hud.shown(shadowOf(Hud.dialog()).getMessage()));
	}
}
