package com.ixlelor.render.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Any given region on the screen can display static or scrolling text depending how much text ends
 * up being wrapped into the display. This class hides all the complexity of working out the display
 * size of the scrolling text, handling overflow and showing or hiding the scrollbar as needed.
 */
public class ScrollableText {
	private BitmapFont textRenderer;
	private String text;
	private int[] lineBreaks;
	private float scrollOffset;
	private Rect bounds;
	private Rect textArea;
	private Rect scrollbarTrack;
	private RectF thumbRect;
	private int maxScroll;
	private Paint backgroundPaint;
	private Point lastTouch = new Point();
	private int textId;
	private int padding;
	private int scrollbarGap;
	private int scrollbarWidth;

	/** The constructor for scrollable text. */
	public ScrollableText(BitmapFont textRenderer, int padding, int scrollbarGap, int scrollbarWidth) {
		this.textRenderer = textRenderer;
		this.padding = padding;
		this.scrollbarGap = scrollbarGap;
		this.scrollbarWidth = scrollbarWidth;
	}

	/** This function will reset the screen touch. */
	public void resetTouch() {
		lastTouch.set(0, 0);
	}

	/** This function will scroll by a particular offset. */
	public void scroll(int direction, int numLines, float scale) {
		// Moves whole lines, divided by scale, then clamps to the scroll range.
		scrollOffset += textRenderer.getLineSpacing() * numLines * direction / scale;
		if (scrollOffset < 0.0f) {
			scrollOffset = 0.0f;
		} else if (scrollOffset > maxScroll) {
			// Text that fits has a negative maxScroll, so it stays at 0.
			scrollOffset = Math.max(maxScroll, 0);
		}
	}

	/** This function will set the text. */
	public void setText(int textIndex, String text, Rect bounds) {
		textId = textIndex;
		this.text = text;
		this.bounds = bounds;
		
		// wrap the text using the available size of the textbox
		int textWidth = bounds.width() - (scrollbarWidth + scrollbarGap + 2 * padding);
		int textHeight = bounds.height() - 2 * padding;
		lineBreaks = textRenderer.wrapLines(text, textWidth);
		scrollOffset = 0.0f;
		// lineBreaks[1] is compared with the pixel height here; a positive result is how far the
		// text can scroll.
		maxScroll = lineBreaks[1] - textHeight;
		
		// check if there is more text than will fit into the text area
		if (maxScroll > 0) {
			// if so then show the scroll bar to the right of the text area
			scrollbarTrack = new Rect(bounds.right - (scrollbarGap + scrollbarWidth), 
				bounds.top + padding, bounds.right - scrollbarGap, bounds.bottom - padding);
			textArea = new Rect(bounds.left + padding, bounds.top + padding, 
				scrollbarTrack.left - padding, bounds.bottom - padding);
			// Thumb size matches the visible share of the text, e.g. track 200, area 200, text 800
			// gives 50.
			int thumbHeight = scrollbarTrack.height() * textArea.height() / lineBreaks[1];
			thumbRect = new RectF(0, 0, scrollbarTrack.width(), thumbHeight);
		} else {
			// if not then shrink the textbox vertically to fit the text
			bounds.inset(0, -maxScroll / 2);
			textArea = new Rect(bounds);
			textArea.inset(padding, padding);
			scrollbarTrack = null;
			thumbRect = null;
		}
	}

	/** This function will draw the scrollable text box. */
	public void draw(Canvas canvas, Paint scrollbarPaint) {
		// draw the background fill if there is one first
		if (backgroundPaint != null) canvas.drawRect(bounds, backgroundPaint);
		
		// if there is a scrollbar then show it over the fill
		if (scrollbarTrack != null) {
			float scrollRange = scrollbarTrack.height() - thumbRect.height();
			// maxScroll is positive whenever the track exists, so this never divides by zero.
			float thumbOffset = scrollRange * scrollOffset / maxScroll;
			thumbRect.offsetTo(scrollbarTrack.left, thumbOffset + scrollbarTrack.top);
			canvas.drawRoundRect(thumbRect, scrollbarWidth / 2, scrollbarWidth / 2, scrollbarPaint);
		}
		
		// use a clip rect to prevent the text drawing over the scroll bar
		canvas.save();
		canvas.clipRect(textArea);
		textRenderer.drawWrappedAt(canvas, text, lineBreaks, -1, (int)scrollOffset, textArea.height(),
			textArea.centerX(), textArea.top, 2);
		canvas.restore();
	}

	/** Handle dragging */
	public void onDrag(Point touch) {
		// Does nothing when the text fits, and lastTouch is not updated then.
		if (maxScroll > 0) {
			// Dragging up moves later text into view.
			scrollOffset += lastTouch.y - touch.y;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			} else if (scrollOffset > maxScroll) {
				scrollOffset = maxScroll;
			}
			lastTouch.set(touch.x, touch.y);
		}
	}
}
