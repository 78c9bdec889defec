/*
 * Checks that the layout holding the main screen's list reads the maximum texture size into
 * TextureLimits on its first draw and then marks itself as not drawing, so the read happens only
 * once. Drawing into a RenderNode's recording canvas gives the hardware-accelerated case. Drawing
 * onto a bitmap canvas gives the software case, where no limits are read but drawing still stops.
 */
package com.mivorio.dev442382.app434403;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RenderNode;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Native graphics give a real hardware-accelerated canvas, a RenderNode's recording canvas.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaxTextureSizeLinearLayoutTest
{
	/**
	 * Records the whole window into a throwaway RenderNode; nothing is displayed.
	 */
	private static void drawAccelerated(View window) {
		RenderNode node = new RenderNode("window");
		Canvas canvas = node.beginRecording(window.getWidth(), window.getHeight());
		window.draw(canvas);
		node.endRecording();
	}

	@Test
	public void readsTheLimitsOnItsFirstDrawThenStopsDrawing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = (View) main.findViewById(R.id.pages).getParent();
		// The limits are static and shared across tests, so they are zeroed before the draw is
		// checked.
		TextureLimits.maxWidth = 0;
		TextureLimits.maxHeight = 0;
		assertFalse(root.willNotDraw());
		drawAccelerated(main.getWindow().getDecorView());
		assertTrue(TextureLimits.maxWidth > 0);
		assertTrue(TextureLimits.maxHeight > 0);
		assertTrue(root.willNotDraw());
		// Zeroing a limit and drawing again shows the value is not read a second time.
		TextureLimits.maxWidth = 0;
		drawAccelerated(main.getWindow().getDecorView());
		assertEquals(0, TextureLimits.maxWidth);
	}

	@Test
	public void aSoftwareCanvasGivesNoLimitsButEndsDrawingToo() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = (View) main.findViewById(R.id.pages).getParent();
		View window = main.getWindow().getDecorView();
		TextureLimits.maxWidth = 0;
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(0, TextureLimits.maxWidth);
		assertTrue(root.willNotDraw());
	}
}
