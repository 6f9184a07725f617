/*
 * Checks ButtonAdaptor alone with the application context: without mouse data it offers 16 rows
 * labelled from their position, and the second text a row draws starts right of the first.
 */
package com.mileren.mousehud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ButtonAdaptorTest {

	@Test
	public void sixteenRowsRefilledWhenRecycled() {
		ButtonAdaptor adaptor = new ButtonAdaptor(RuntimeEnvironment.getApplication());
		assertEquals(16, adaptor.getCount());

		ButtonItemView row = (ButtonItemView) adaptor.getView(3, null, null);
		assertEquals("3", row.ButtonOrgStr);
		assertEquals("bt->3", row.ButtonStr);

		// Handing the row back as the recycled view must return the same object, with its fields
		// refilled for position 15.
		View recycled = adaptor.getView(15, row, null);
		assertSame(row, recycled);
		assertEquals("15", row.ButtonOrgStr);
		assertEquals("bt->15", row.ButtonStr);
		assertEquals(15, row.index);
	}

	@Test
	public void rowDrawsTheFunctionRightOfTheButtonNumber() {
		// bgBmp is static, so this 300 x 45 bitmap serves every ButtonItemView that draws after
		// this line.
		ButtonItemView.bgBmp = Bitmap.createBitmap(300, 45, Bitmap.Config.ARGB_8888);
		ButtonItemView row = (ButtonItemView) new ButtonAdaptor(RuntimeEnvironment.getApplication()).getView(3, null, null);
		List<Float> x = new ArrayList<>();
		// Records the x of each drawText call instead of drawing.
		row.onDraw(new Canvas(Bitmap.createBitmap(300, 45, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float left, float y, Paint paint) {
				x.add(left);
			}
		});
		assertTrue(x.get(1) > x.get(0));
	}
}
