/*
 * Records the canvas's maximum bitmap size into TextureLimits on its first draw when the canvas is
 * hardware-accelerated, then stops drawing itself.
 */
package com.mivorio.dev442382.app434403;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layouts skip onDraw by default; this enables the one draw that reads the limits.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// isHardwareAccelerated and the maximum-bitmap getters need API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// Turned off after the first draw, whether or not the canvas was accelerated, so later
		// frames skip this work.
		setWillNotDraw(true);
	}
}
