package com.ixlelor.render.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixlelor.render.IconPainter;
import com.ixlelor.render.RectLayout;

/**
 * Simple utility to display a label next to an icon (with a highlighted background if needed).
 */
public class IconLabelRow {
	private BitmapFont textRenderer;
	private IconPainter iconSkin;
	private Paint fillPaint;
	private int[] iconIndices;
	private String[] labels;
	private int[] labelIndices;
	private int iconMargin;
	private int gap;
	private int contentWidth;
	private Rect bounds;
	
	public IconLabelRow(Rect bar, int spacing, BitmapFont textRenderer, IconPainter iconSkin, 
		String[] labels, int bgColor) {
		this.textRenderer = textRenderer;
		this.iconSkin = iconSkin;
		this.labels = labels;
		
		// make the bounds for the info bar; height is the greater of the text height and the
		// icon height, plus twice the padding value, for spacing above and below
		int iconHeight = iconSkin.height;
		int textHeight = textRenderer.getLineSpacing();
		// Row height is the taller of icon and text plus padding on both sides, e.g. icon 24, text
		// 18, spacing 4 gives 32.
		int height = (iconHeight > textHeight ? iconHeight : textHeight) + 2 * spacing;
		// The bar starts at the bottom edge of the given rect; use shift to move it up.
		bounds = RectLayout.alignedRect(0, bar.bottom, bar.width(), height, 32);
		
		// Gap between items is an eighth of the bar width, e.g. 480 gives 60.
		gap = bounds.width() / 8;
		iconMargin = iconSkin.width / 3;
		
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(bgColor);
	}
	
	public int getTop() {
		return bounds.top;
	}
	
	/** Shift the bounds rect up by the given height. */
	public void shift(int height) {
		// Offsets add up across calls; nothing moves the bounds back down.
		bounds.offset(0, -height);
	}
	
	/** Draw an icon with a short label on the info bar. */
	public void drawIconLabel(Canvas g, int iconIndex, int labelIndex, boolean fill) {
		if (fill) g.drawRect(bounds, fillPaint);
		
		// Local width for this single item, separate from the field that setItems fills for
		// drawIcons.
		int contentWidth = iconSkin.width + iconMargin + 
			(int) textRenderer.measure(labels[labelIndex]);
		int x = bounds.centerX() - contentWidth / 2;
		iconSkin.drawIconAligned(g, x, bounds.centerY(), iconIndex, 1);
		// Moves the text down by half the gap between line spacing and glyph height, e.g. 20 and
		// 16 give 2.
		int offset = (textRenderer.getLineSpacing() - textRenderer.getMaxHeight()) / 2;
		textRenderer.setColor(-1);
		textRenderer.drawTextAligned(g, labels[labelIndex], x + iconSkin.width + iconMargin, 
			bounds.centerY() + offset, 1);
	}
	
	/** Draw a text label on the info bar. */
	public void drawText(Canvas g, String text, boolean fill) {
		if (fill) g.drawRect(bounds, fillPaint);
		
		int offset = (textRenderer.getLineSpacing() - textRenderer.getMaxHeight()) / 2;
		textRenderer.setColor(-1);
		textRenderer.drawTextAligned(g, text, bounds.centerX(), bounds.centerY() + offset, 
			3);
	}

	/** Draw the info bar with an icon for each label. */
	public void drawIcons(Canvas g, boolean fill) {
		// Nothing is drawn until setItems has been called, or after clear.
		if (iconIndices == null) return;
		
		if (fill) g.drawRect(bounds, fillPaint);
		
		int offset = (textRenderer.getLineSpacing() - textRenderer.getMaxHeight()) / 2;
		textRenderer.setColor(-1);
		// Relies on the width cached by setItems; the advances below must add up to that same sum
		// for the row to stay centred.
		int x = bounds.centerX() - contentWidth / 2;
		// Both arrays are read with the same index, so iconIndices needs at least as many entries
		// as labelIndices.
		for (int i = 0; i < labelIndices.length; ++i) {
			iconSkin.drawIconAligned(g, x, bounds.centerY(), iconIndices[i], 1);
			x += iconSkin.width + iconMargin;
			
			String description = labels[labelIndices[i]];
			textRenderer.drawTextAligned(g, description, x, bounds.centerY() + offset, 
				1);
			x += textRenderer.measure(description) + gap;
		}
	}
	
	/** Set the icons and labels to be displayed by the info bar. */
	public void setItems(int[] iconIndices, int[] labelIndices) {
		this.iconIndices = iconIndices;
		this.labelIndices = labelIndices;
		contentWidth = 0;
		// Each item is icon, margin and label, with a gap only between items, e.g. icon 24, margin
		// 8, labels 40 and 30, gap 60 give 194.
		for (int i = 0; i < labelIndices.length; ++i) {
			if (i > 0) contentWidth += gap;
			contentWidth += iconSkin.width + iconMargin + textRenderer.measure(labels[labelIndices[i]]);
		}
	}
	
	/** Clear the active icons and labels from the info bar. */
	public void clear() {
		iconIndices = labelIndices = null;
	}
}
