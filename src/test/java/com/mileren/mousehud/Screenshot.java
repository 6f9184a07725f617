package com.mileren.mousehud;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.PcProgram;

/**
 * The start command (README): starts the stand-in PC program and the app on this machine, saves the
 * screen before connecting (target/start.png), connects through "Select PC" as a user would and saves
 * the screen with the mouse shown (target/connected.png). Run with: mvn -B test -Dtest=Screenshot
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screenshot {

	@Test
	public void run() throws Exception {
		PcProgram pc = new PcProgram("PC", 0).start();
		FullscreenActivity activity = Hud.start();
		Hud.waitFor(() -> activity.pcListAdaptor.getCount() > 0);
		save(activity, "target/start.png");
		Hud.connect(activity);
		DrawView hud = Hud.hud(activity);
		Hud.waitFor(() -> hud.isConnected && hud.isMouseReady);
		save(activity, "target/connected.png");
		pc.close();
	}

	static void save(FullscreenActivity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
