package com.ixlelor.render;

import android.graphics.Rect;
import android.graphics.RectF;

/** Rect factories; align uses the flags of GameSurfaceView.drawBitmapAligned. */
public class RectLayout {
	public static Rect alignedRect(int x, int y, int width, int height, int align) {
		int left = alignX(x, width, align);
		int top = alignY(y, height, align);
		return new Rect(left, top, left + width, top + height);
	}
	
	public static RectF makeRectF(int x, int y, int width, int height, int align) {
		return new RectF(alignedRect(x, y, width, height, align));
	}
	
	public static Rect fromSize(int left, int top, int width, int height) {
		return alignedRect(left, top, width, height, 0);
	}
	
	public static Rect makeCentered(int cx, int cy, int radius) {
		// Align 3 sets flags 1 and 2, which centres both ways. The side is 2 * radius.
		return alignedRect(cx, cy, radius * 2, radius * 2, 3);
	}
	
	// left edge for x: 8 = x is the right edge, 2 = x is the centre
	static int alignX(int x, int width, int align) {
		// If both 8 and 2 are set, 8 wins.
		if ((align & 8) > 0)
			return x - width;
		if ((align & 2) > 0)
			return x - (width >> 1);
		return x;
	}
	
	// top edge for y: 0x20 = y is the bottom edge, 1 = y is the centre
	static int alignY(int y, int height, int align) {
		// If both 0x20 and 1 are set, 0x20 wins.
		if ((align & 0x20) > 0)
			return y - height;
		if ((align & 1) > 0)
			return y - (height >> 1);
		return y;
	}
}
