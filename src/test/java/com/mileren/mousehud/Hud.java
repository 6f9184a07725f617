package com.mileren.mousehud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubs.PcProgram;

/** Drives FullscreenActivity as a user would, against the stand-in PC program. */
final class Hud {

	/** Starts the activity anew: a cleared bitmap cache makes it load its art and start its threads. */
	static FullscreenActivity start() {
		FullscreenActivity.buttonBarBmp = null;
		return Robolectric.buildActivity(FullscreenActivity.class).setup().get();
	}

	static DrawView hud(FullscreenActivity activity) {
		try {
			java.lang.reflect.Field f = FullscreenActivity.class.getDeclaredField("HUDView");
			f.setAccessible(true);
			return (DrawView) f.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, 10 s at most. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("condition not met in 10 s");
			SystemClock.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void waitForLine(PcProgram pc, String line) {
		waitFor(() -> pc.log.contains(line));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void touch(FullscreenActivity activity, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(FullscreenActivity activity, float x, float y) {
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the HUD's connect area and picks the first PC of "Select PC". */
	static void connect(FullscreenActivity activity) {
		tap(activity, 10, 10);
		shadowOf(dialog()).clickOnItem(0);
	}

	/** Lists the stand-in as discovery would, then connects to it and waits for its mouse. */
	static void connectTo(FullscreenActivity activity, int pin) {
		activity.pcListAdaptor.addPC("PC", "127.0.0.1", pin);
		connect(activity);
		DrawView hud = hud(activity);
		waitFor(() -> hud.isConnected && hud.isMouseReady);
	}
}
