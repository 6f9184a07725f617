/*
 * Checks each command the app sends to the mouse through the PC program from stubs, which logs
 * every command it gets as a line of text. Each test starts a new PC program, starts the activity
 * and connects. It then acts through dialogs, sliders or touches and waits for the matching log
 * line. Touch points follow DrawView's layout on a 320 x 470 screen: the header ends near y 59,
 * the profile arrows near 104, the DPI row near 139, and the keys sit at the bottom.
 */
package com.mileren.mousehud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import stubs.PcProgram;

/** Commands to the mouse, from the HUD (320 x 470 px: header, profile row, DPI row, list, keys). */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

	PcProgram pc;
	FullscreenActivity activity;
	DrawView hud;

	@Before
	public void startPc() throws Exception {
		pc = new PcProgram("PC", 0).start();
	}

	@After
	public void stopPc() throws Exception {
		pc.close();
	}

	private void start() {
		activity = Hud.start();
		hud = Hud.hud(activity);
		Hud.connectTo(activity);
	}

	private String function(int row) {
		return Hud.shown(((ButtonItemView) Hud.row(activity, row).getChildAt(0)).ButtonStr);
	}

	/** Opens the set dialog of the middle button (row 2) and picks an item. */
	private AlertDialog choose(int item) {
		// Child 1 of a row is its set icon.
		Hud.click(Hud.row(activity, 2).getChildAt(1));
		shadowOf(Hud.dialog()).clickOnItem(item);
		// Lets the next dialog open before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return Hud.dialog();
	}

	private void expect(String line, String function) {
		// Waits for the log line and then for the row text, because the command reaching the PC
		// does not yet mean the row has been updated.
		Hud.waitForLine(pc, line);
		Hud.waitFor(() -> function(2).equals(function));
	}

	@Test
	public void everyBranchOfTheSetDialogSetsTheFunction() {
		start();
		// Item 1 sets type 1, Disable, and item 0 then returns the middle button to type 0, its
		// own function.
		choose(1);
		expect("command 4: profile 0 button 2 type 1 op 0 0 0", "Disable");
		choose(0);
		expect("command 4: profile 0 button 2 type 0 op 0 0 0", "Middle button");

		// Item 2 opens a list of mouse functions, and its item 1 sends type 4 with op1 2, the bit
		// that DrawView names with MOUSE_TEXT[1].
		shadowOf(choose(2)).clickOnItem(1);
		expect("command 4: profile 0 button 2 type 4 op 2 0 0", "Right button");

		shadowOf(choose(3)).clickOnItem(2);
		AlertDialog option = Hud.dialog();
		// Item 1 of the option list adds modifiers, and the title shows the combined key before OK
		// is pressed.
		option.getListView().performItemClick(null, 1, 1);
		assertEquals("Ctrl+Shift+C", Hud.shown(((TextView) shadowOf(option).getCustomTitleView()).getText()));
		Hud.click(option.getButton(AlertDialog.BUTTON_POSITIVE));
		// op1 3 holds the Ctrl and Shift bits and op2 6 the key code.
		expect("command 4: profile 0 button 2 type 5 op 3 6 0", "Ctrl+Shift+C");

		shadowOf(choose(4)).clickOnItem(4);
		expect("command 4: profile 0 button 2 type 6 op 226 0 0", "Mute");

		shadowOf(choose(5)).clickOnItem(0);
		expect("command 4: profile 0 button 2 type 29 op 144 3 0", "Circle keys");
		assertEquals("A  B  C", Hud.shown(((ButtonItemView) Hud.row(activity, 2).getChildAt(0)).ButtonContextStr));

		shadowOf(choose(6)).clickOnItem(1);
		// A macro goes out as command 13 with its id and parent rather than as command 4.
		expect("command 13: profile 0 button 2 macro 3 parent 1", "Triple click");
	}

	@Test
	public void wheelButtonsGetOnlyTheFirstFourAdvancedFunctions() {
		start();
		Hud.click(Hud.row(activity, 6).getChildAt(1));
		shadowOf(Hud.dialog()).clickOnItem(5);
		shadowOf(Looper.getMainLooper()).idle();
		// Item 5 of row 6's dialog opens a list of only four entries.
		assertEquals(4, shadowOf(Hud.dialog()).getItems().length);
	}

	@Test
	public void dpiLevelsAndSliders() throws Exception {
		start();
		// The point 160, 120 falls in the DPI row, which opens the DPI panel.
		Hud.tap(activity, 160, 120);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dpi3_button).getVisibility());
		Hud.click(activity.findViewById(R.id.dpi3_button));
		Hud.waitForLine(pc, "command 1: DPI level 2");
		Hud.waitFor(() -> hud.DpiIndex == 2);

		((SeekBar) activity.findViewById(R.id.seekBarX)).setProgress(40);
		// The Y slider follows the X slider to the same value.
		assertEquals(40, ((SeekBar) activity.findViewById(R.id.seekBarY)).getProgress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Hud.waitForLine(pc, "command 3: DPI 2 X 40 Y 40");

		// Mouse info sent again with bit 2 of dynaDpiFlag set, for DPI level 2, makes the panel
		// show H for X and L for Y.
		pc.dynaDpiFlag = 1 << 2;
		pc.send(pc.mouseInfo());
		TextView x = activity.findViewById(R.id.textDpiX);
		Hud.waitFor(() -> x.getText().toString().equals("H"));
		assertEquals("L", ((TextView) activity.findViewById(R.id.textDpiY)).getText().toString());
	}

	@Test
	public void gridSlidersChangeTheKeysAndAreRestored() {
		start();
		Hud.click(FullscreenActivity.gridButton);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_set).getVisibility());

		((SeekBar) activity.findViewById(R.id.seekBarRow)).setProgress(1);
		((SeekBar) activity.findViewById(R.id.seekBarColumn)).setProgress(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Progress 1 on each slider gives a 2 x 2 grid, and there are enough keys to fill both
		// rows.
		assertEquals(2, hud.maxRow);
		// The list ends one key-row height above the bottom of ButtonArea.
		assertEquals((int) hud.ButtonArea.height() - hud.vkBmp1.getHeight(), Hud.buttonList(activity).getLayoutParams().height);
		Hud.click(activity.findViewById(R.id.imageButton));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.panel_set).getVisibility());
		// With two 160-pixel columns, 200, 450 lands on key 3, the bottom right one, sent as bit
		// 0x000800; key 0 goes out as 0x000100.
		Hud.touch(activity, MotionEvent.ACTION_DOWN, 200, 450);
		Hud.waitForLine(pc, "command 10: virtual keys 0x000800");

		// A new activity starts with the 2 x 2 grid, so the setting was saved.
		DrawView next = Hud.hud(Hud.start());
		assertEquals(2, next.maxRowCount);
		assertEquals(2, next.maxColCount);
	}

	@Test
	public void profileButtonsWrapAround() {
		start();
		// From profile 0 the previous arrow wraps to 4, and the next arrow wraps from 4 back to 0.
		Hud.tap(activity, 20, 80);
		Hud.waitForLine(pc, "command 2: profile 4");
		Hud.waitFor(() -> hud.ProfileIndex == 4);
		Hud.tap(activity, 300, 80);
		Hud.waitForLine(pc, "command 2: profile 0");
	}

	@Test
	public void virtualKeyPressAndRelease() {
		start();
		// With three columns, 50, 450 is key 0, and releasing it clears every key bit.
		Hud.touch(activity, MotionEvent.ACTION_DOWN, 50, 450);
		Hud.waitForLine(pc, "command 10: virtual keys 0x000100");
		Hud.touch(activity, MotionEvent.ACTION_UP, 50, 450);
		Hud.waitForLine(pc, "command 10: virtual keys 0x000000");
	}

	@Test
	public void mouseMoveReachesThePc() {
		start();
		activity.MouseMove(12, -7);
		Hud.waitForLine(pc, "move 12 -7");
	}

	@Test
	public void gyroscopeMotionReachesThePc() {
		FullscreenActivity.buttonBarBmp = null;
		// Built step by step, unlike Hud.start, so the gyroscope can be added after create and
		// before start and resume.
		ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).create();
		SensorManager sensors = controller.get().getSystemService(SensorManager.class);
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(sensors).addSensor(gyroscope);
		activity = controller.start().postCreate(null).resume().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Hud.connectTo(activity);

		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[] {0.5f, 0, -0.25f}).setTimestamp(1).build());
		Hud.waitForLine(pc, "gyro 5 -10");
	}
}
