package com.ixlelor.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/** Equal-size frames of a sprite, drawn at an anchor (pivot) or by alignment flags. */
public class IconPainter {
	public int width, height;
	public int pivotX, pivotY;
	public Rect[] cells;  // source rect of each frame
	private Bitmap[] bitmaps;  // one per frame, or only the sheet holding every frame
	private boolean oneSheet;
	private Paint paint;
	private PorterDuffColorFilter tint;
	private int tintColor;
	private Rect srcRect, dstRect;
	
	public IconPainter(Bitmap[] frames, int width, int height) {
		this(width, height, frames.length);
		bitmaps = frames;
		for (int i = 0; i < cells.length; ++i)
			cells[i] = new Rect(0, 0, width, height);
	}
	
	// frames stacked in one column: frame i is rows i*height..(i+1)*height
	public IconPainter(Bitmap sheet, int width, int height) {
		// Integer division: a sheet 100 high with height 32 gives 3 frames, and the 4 rows left
		// over are never drawn. A height of 0 throws ArithmeticException.
		this(width, height, sheet.getHeight() / height);
		bitmaps = new Bitmap[] { sheet };
		oneSheet = true;
		for (int i = 0; i < cells.length; ++i)
			cells[i] = new Rect(0, i * height, width, (i + 1) * height);
	}
	
	// shares the bitmaps (until copyBitmaps), with its own paint state
	public IconPainter(IconPainter src) {
		// Count 0 because the cells array is taken from src just below, not built here.
		this(src.width, src.height, 0);
		cells = src.cells;
		bitmaps = src.bitmaps;
		oneSheet = src.oneSheet;
		pivotX = src.pivotX;
		pivotY = src.pivotY;
		// A copy of src's Paint, so alpha and xfermode set on this painter leave src unchanged.
		paint = new Paint(src.paint);
		tint = src.tint;
		tintColor = src.tintColor;
	}
	
	private IconPainter(int width, int height, int count) {
		this.width = width;
		this.height = height;
		cells = new Rect[count];
		paint = new Paint();
		srcRect = new Rect();
		dstRect = new Rect();
	}
	
	public static void release(IconPainter[] painters) {
		for (int i = 0; i < painters.length; ++i)
			if (painters[i] != null)
				painters[i].release();
	}
	
	public static void release(IconPainter[][] painters) {
		for (int i = 0; i < painters.length; ++i)
			if (painters[i] != null)
				release(painters[i]);
	}
	
	/**
	 * Recycles the shared bitmaps too. Every painter built from this one by the copy constructor,
	 * and not given copyBitmaps since, loses them as well.
	 */
	public void release() {
		for (int i = 0; i < bitmaps.length; ++i)
			bitmaps[i].recycle();
	}
	
	public void setAnchor(int x, int y) {
		pivotX = x;
		pivotY = y;
	}
	
	// anchor at the frame centre, so that draw centres the frame on (x, y)
	public void centerAnchor() {
		setAnchor(width / 2, height / 2);
	}
	
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}
	
	// colour used by the tinted draws only: the frame's shape filled with argb
	public void setTint(int argb) {
		// The first call always builds a filter, since tint starts null. Later calls with the same
		// colour keep the existing filter.
		if (tint == null || argb != tintColor) {
			tint = new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_IN);
			tintColor = argb;
		}
	}
	
	public void setXferMode(PorterDuff.Mode mode) {
		paint.setXfermode(new PorterDuffXfermode(mode));
	}
	
	public void copyBitmaps(Bitmap.Config config, boolean mutable) {
		Bitmap[] copies = new Bitmap[bitmaps.length];
		for (int i = 0; i < bitmaps.length; ++i)
			copies[i] = bitmaps[i].copy(config, mutable);
		// From here on, release recycles only the copies. The old bitmaps stay with any painter
		// that still shares them.
		bitmaps = copies;
	}
	
	// scales the colour of every pixel in place (bitmaps must be mutable: see copyBitmaps); f <= 1
	public void setBrightness(float f) {
		for (int b = 0; b < bitmaps.length; ++b) {
			Bitmap bitmap = bitmaps[b];
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			for (int i = 0; i < pixels.length; ++i) {
				int c = pixels[i];
				// Example: f = 0.5 turns a channel of 200 into 100, and alpha is kept. With f > 1,
				// a channel above 255 would spill into the next byte.
				int r = (int) (((c >> 16) & 0xff) * f);
				int g = (int) (((c >> 8) & 0xff) * f);
				int bl = (int) ((c & 0xff) * f);
				pixels[i] = (c & 0xff000000) | (r << 16) | (g << 8) | bl;
			}
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		}
	}
	
	public int frameCenterY(int top) {
		return top + height / 2;
	}
	
	// centre of the frame drawn with its anchor at (x, y)
	public int toLocalX(int x) {
		// Example: width 32 and pivotX 16 give x - 16 + 16 = x, so the centre is x itself.
		return x - pivotX + width / 2;
	}
	
	public int toLocalY(int y) {
		// Example: height 32 and pivotY 32 (a bottom anchor) give y - 16.
		return y - pivotY + height / 2;
	}
	
	// rows clipTop..height+clipBottom of the frame, its top-left at (left, top)
	private void drawCell(Canvas g, int left, int top, int frame, int clipTop, int clipBottom) {
		// A frame out of range draws nothing and does not throw.
		if (frame < 0 || frame >= cells.length)
			return;
		Rect cell = cells[frame];
		// clipBottom is added to the bottom edge, so a negative value trims rows there. Height 32,
		// clipTop 8 and clipBottom -4 draw rows 8..28. Clips that meet give an empty source, and
		// nothing is drawn.
		srcRect.set(cell.left, cell.top + clipTop, cell.right, cell.bottom + clipBottom);
		if (srcRect.isEmpty())
			return;
		dstRect.set(left, top + clipTop, left + width, top + height + clipBottom);
		// With one sheet, every frame comes from bitmaps[0], at its own cell.
		g.drawBitmap(bitmaps[oneSheet ? 0 : frame], srcRect, dstRect, paint);
	}
	
	public void drawClipped(Canvas g, int x, int y, int frame, int clipTop, int clipBottom) {
		drawCell(g, x - pivotX, y - pivotY, frame, clipTop, clipBottom);
	}
	
	public void draw(Canvas g, int x, int y, int frame) {
		drawClipped(g, x, y, frame, 0, 0);
	}
	
	public void drawFaded(Canvas g, int x, int y, int frame, float alpha) {
		int saved = paint.getAlpha();
		// Example: saved 200 and alpha 0.5 draw at 100. The old alpha is restored afterwards, so
		// later draws keep 200.
		paint.setAlpha((int) (saved * alpha));
		draw(g, x, y, frame);
		paint.setAlpha(saved);
	}
	
	public void drawTinted(Canvas g, int x, int y, int frame) {
		// The filter is set only for this draw. If setTint was never called, tint is null and the
		// frame draws untinted.
		paint.setColorFilter(tint);
		draw(g, x, y, frame);
		paint.setColorFilter(null);
	}
	
	// ignores the anchor: (x, y) is placed by the align flags
	public void drawIconAligned(Canvas g, int x, int y, int frame, int align) {
		// The flags are RectLayout's: 8 or 2 for x, 0x20 or 1 for y.
		drawCell(g, RectLayout.alignX(x, width, align), RectLayout.alignY(y, height, align), frame, 0, 0);
	}
}
