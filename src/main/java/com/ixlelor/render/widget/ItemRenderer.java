package com.ixlelor.render.widget;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Interface used to render in-game objects and abilities for different views.
 */
public interface ItemRenderer {
	
	/** Draw the item with id itemId. */
	void drawItem(Canvas canvas, int itemId, int x, int y);
	
	/** Draw the item with id itemId. */
	void drawItemState(Canvas canvas, int itemId, int x, int y, boolean highlighted, boolean checked);
	
	/** Draw the item with id itemId within a rect. */
	void drawItemInRect(Canvas canvas, int itemId, Rect rect, boolean highlighted, boolean checked);
	
	/**
	 * OptionPicker calls this with panelId 2 when a press is released; action carries the chosen
	 * item index.
	 */
	void onPanelEvent(int panelId, int action);	
}
