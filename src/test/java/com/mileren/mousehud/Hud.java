package com.mileren.mousehud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.PcProgram;

/** Drives FullscreenActivity as a user would, against the stand-in PC program. */
final class Hud {

	/**
	 * Starts the activity anew (a cleared bitmap cache makes it load its art and start its threads)
	 * and lets its menu hide.
	 */
	static FullscreenActivity start() {
		FullscreenActivity.buttonBarBmp = null;
		FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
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

	/** Runs the main looper until the condition holds, 15 s at most (real time: the looper's clock stays). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("condition not met in 15 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void waitForLine(PcProgram pc, String line) {
		waitFor(() -> pc.log.contains(line));
	}

	/** Text as shown: the PC's texts end in a NUL character, which shows as nothing. */
	static String shown(Object text) {
		return text.toString().replace("\0", "").trim();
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

	static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the link button and picks the first PC of "Select PC". */
	static void connect(FullscreenActivity activity) {
		click(activity.findViewById(R.id.link_button));
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lists the stand-in as its discovery answer would, then connects and waits for the mouse. */
	static void connectTo(FullscreenActivity activity) {
		activity.pcListAdaptor.addPC("PC", "127.0.0.1", 0);
		connect(activity);
		waitFor(() -> activity.vkButtonCount >= 0 && buttonList(activity).getVisibility() == View.VISIBLE);
	}

	/** The button list that the HUD's connect area adds over the HUD. */
	static ListView buttonList(FullscreenActivity activity) {
		ViewGroup layout = activity.findViewById(R.id.buttonLayout);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof ListView)
				return (ListView) layout.getChildAt(i);
		throw new AssertionError("no button list");
	}

	/** A row of the button list: its ButtonItemView (child 0) and set icon (child 1). */
	static ViewGroup row(FullscreenActivity activity, int position) {
		ListView list = buttonList(activity);
		return (ViewGroup) list.getAdapter().getView(position, null, list);
	}
}
