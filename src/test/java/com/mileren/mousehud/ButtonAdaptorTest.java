package com.mileren.mousehud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ButtonAdaptorTest {

	@Test
	public void sixteenRowsRefilledWhenRecycled() {
		ButtonAdaptor adaptor = new ButtonAdaptor(RuntimeEnvironment.getApplication());
		assertEquals(16, adaptor.getCount());

		ButtonItemView row = (ButtonItemView) adaptor.getView(3, null, null);
		assertEquals("3", row.ButtonOrgStr);
		assertEquals("bt->3", row.ButtonStr);

		View recycled = adaptor.getView(15, row, null);
		assertSame(row, recycled);
		assertEquals("15", row.ButtonOrgStr);
		assertEquals("bt->15", row.ButtonStr);
		assertEquals(15, row.index);
	}
}
