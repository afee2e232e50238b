/*
 * Touch picker that shows up to two side buttons on the bottom row while idle and, once opened, a
 * vertical list of choices on a tinted panel at the left edge. Opening, closing and the panel's
 * fade come from the inherited gauge: setItems or setChoicesWithMode starts it and sets the list
 * rect, close runs it down, and drawContents only draws the list once the gauge is full. onTouch
 * records which rect is pressed and, on release inside it, reports the item through
 * renderer.onPanelEvent(2, item). Drawing uses skin icon frames when a skin exists and otherwise
 * hands drawing to the renderer; the eight-argument constructor leaves every skin null.
 */
package com.ixlelor.render.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixlelor.render.IconPainter;
import com.ixlelor.render.ProgressGauge;
import com.ixlelor.render.RectLayout;

/** A touch picker using an iconPainter to display items and options. */
public class OptionPicker extends ProgressGauge {
	private ItemRenderer renderer;
	public int bottomOffset;
	private int[] choices;
	private boolean multiSelect;
	private boolean dragging;
	private Rect activeRect;
	private Rect listRect;
	private IconPainter skin;
	private IconPainter dimmedSkin;
	private IconPainter disabledSkin;
	private Paint fillPaint;
	private int bgColor;
	private int bgAlpha;
	private Rect bounds;
	private int buttonWidth;
	private int rowHeight;
	private int padding;
	private int rowSpacing;
	private int bottomMargin;
	private int selectedIndex;
	private int disabledMask;
	private Rect backgroundRect;
	private Rect leftButtonRect;
	private Rect rightButtonRect;
	private int leftChoice;
	private int rightChoice;
	
	/** The constructor for the option picker. */
	public OptionPicker(ItemRenderer renderer, int bgColor, Rect bounds, int buttonWidth,
		int rowHeight, int padding, int rowSpacing, int bottomMargin) {
		super(200);
		
		this.renderer = renderer;
		// Splits the ARGB colour so the alpha can be scaled by the gauge level when drawing, e.g.
		// 0x80FF0000 gives bgColor 0xFF0000 and bgAlpha 128.
		this.bgColor = bgColor & 0xFFFFFF;
		this.bgAlpha = bgColor >>> 24;
		this.bounds = bounds;
		this.buttonWidth = buttonWidth;
		this.rowHeight = rowHeight;
		this.padding = padding;
		this.rowSpacing = rowSpacing;
		this.bottomMargin = bottomMargin;
		
		// Top of the bottom button row, e.g. bottom 800, row 64 and spacing 8 give 728.
		bottomOffset = bounds.bottom - (rowHeight + rowSpacing);
		// The panel runs from y 0 to bounds.bottom and is one button wide plus padding on both
		// sides.
		backgroundRect = RectLayout.fromSize(bounds.left, 0, 2 * padding + buttonWidth, bounds.bottom);
		leftButtonRect = RectLayout.fromSize(bounds.left + padding, bottomOffset, buttonWidth, rowHeight);
		rightButtonRect = RectLayout.fromSize(bounds.right - (buttonWidth + padding), 
			bottomOffset, buttonWidth, rowHeight);
		
		reset();
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
	}
	
	/** The constructor for the option picker. */
	public OptionPicker(ItemRenderer renderer, int bgColor, Rect bounds, IconPainter iconPainter, 
		int padding, int bottomMargin) {
		this(renderer, bgColor, bounds, iconPainter, padding, padding, bottomMargin);
	}

	/** The constructor for the option picker. */
	public OptionPicker(ItemRenderer renderer, int bgColor, Rect bounds, IconPainter iconPainter, 
		int padding, int rowSpacing, int bottomMargin) {
		// Buttons and rows take the size of one icon frame.
		this(renderer, bgColor, bounds, iconPainter.width, iconPainter.height, 
			padding, rowSpacing, bottomMargin);
		
		skin = iconPainter;
		// Actions that are requested draw with a half-alpha copy, and disabled items draw with a
		// half-brightness copy whose bitmaps are copied first.
		dimmedSkin = new IconPainter(iconPainter);
		dimmedSkin.setAlpha(128);
		disabledSkin = new IconPainter(iconPainter);
		disabledSkin.copyBitmaps(Bitmap.Config.ARGB_8888, true);
		disabledSkin.setBrightness(0.5f);
	}
	
	/** This function will set the choice for the side of the display (0 is the right side). */
	public void setSideChoice(int side, int choice) {
		// Any side other than 0 sets the left choice.
		if (side == 0) {
			rightChoice = choice;
		} else {
			leftChoice = choice;
		}
	}
	
	/** This function will handle the touch. */
	public void onTouch(int action, Point touch, Point touchOffset) {		
		// Action 0 is a press or move: an existing press is cancelled if the touch leaves its
		// rect, otherwise a new press is accepted.
		if (action == 0) {
			if (activeRect != null) {
				if (!activeRect.contains(touch.x + touchOffset.x, touch.y + touchOffset.y)) {
					activeRect = null;
					selectedIndex = -1;
				}
				if (isFull() && (activeRect == listRect)) {
					// Row pitch is rowHeight + rowSpacing, and half a gap is added before
					// dividing. With row 64 and spacing 8, a touch 140 below the list top gives
					// (140 + 4) / 72 = 2.
					selectedIndex = (touch.y + touchOffset.y - listRect.top + rowSpacing / 2) / (rowHeight + rowSpacing);
				}
			} else if (!dragging) {
				// While open, only the list accepts a press, and only once fully risen; while
				// closed, only a side button whose choice is not -1 does, and the right button
				// wins if both contain the touch.
				if (isActive()) {
					if (isFull() && listRect.contains(touch.x, touch.y)) {
						activeRect = listRect;
						dragging = true;
						selectedIndex = (touch.y + touchOffset.y - listRect.top + rowSpacing / 2) / (rowHeight + rowSpacing);
					}
				} else {
					if ((leftChoice >= 0) && leftButtonRect.contains(touch.x, touch.y)) {
						activeRect = leftButtonRect;
						dragging = true;
					}
					if ((rightChoice >= 0) && rightButtonRect.contains(touch.x, touch.y)) {
						activeRect = rightButtonRect;
						dragging = true;
					}
				}
			}
		} else if ((action == 1) || (action == 2)) {
			// Actions 1 and 2 end the gesture: the event fires only if the release is still inside
			// the pressed rect, and press state is cleared either way.
			if ((activeRect != null) && activeRect.contains(touch.x, touch.y)) {
				if (activeRect == listRect) {
					selectedIndex = (touch.y - listRect.top + rowSpacing / 2) / (rowHeight + rowSpacing);
					int itemIndex = choices[selectedIndex];
					// One bit of disabledMask per item id, set by disableItem.
					boolean disabled = ((1 << itemIndex) & disabledMask) != 0;
					if (!disabled) renderer.onPanelEvent(2, itemIndex);
				} else if (activeRect == leftButtonRect) {
					renderer.onPanelEvent(2, leftChoice);
				} else if (activeRect == rightButtonRect) {
					renderer.onPanelEvent(2, rightChoice);
				}
			}
			dragging = false;
			activeRect = null;
			selectedIndex = -1;
		}
	}

	/** This function will draw the picker. */
	public void draw(Canvas canvas, boolean actionRequested) {
		drawContents(canvas, actionRequested, false);
	}	

	/** This function will draw the picker, optionally drawing every item next to the list. */
	public void drawContents(Canvas canvas, boolean actionRequested, boolean drawAll) {
		IconPainter activeSkin = skin;
		if (isActive()) {
			// The panel alpha follows the gauge, so it fades in while rising.
			int color = (getAlpha(bgAlpha) << 24) | bgColor;
			fillPaint.setColor(color);
			canvas.drawRect(backgroundRect, fillPaint);
			if (isFull()) {
				int y = listRect.top;
				for (int i = 0; i < choices.length; ++i) {
					boolean selected = selectedIndex == i;
					int itemIndex = choices[i];
					boolean disabled = ((1 << itemIndex) & disabledMask) != 0;
					if (activeSkin == null) {
						// Without a skin the disabled flag is passed as the renderer's checked
						// argument.
						renderer.drawItemState(canvas, itemIndex, listRect.left, y, selected, disabled);
					} else {
						if (disabled) {
							// Each item owns two frames: 2 * item for normal and the next one for
							// highlighted.
							disabledSkin.drawIconAligned(canvas, listRect.left, y, 2 * itemIndex + (selected ? 1 : 0), 
								20);
						} else {
							activeSkin.drawIconAligned(canvas, listRect.left, y, 2 * itemIndex + (selected ? 1 : 0), 
								20);
							// The item preview is drawn beside the panel, vertically centred on
							// its icon row.
							if (drawAll || selected) {
								renderer.drawItem(canvas, choices[i], 
									backgroundRect.right + padding, activeSkin.frameCenterY(y));
							}
						}
					}
					y += rowHeight + rowSpacing;
				}
				return;
			}
		} else {
			// dimmedSkin is null when skin is, so the renderer path still applies.
			if (actionRequested) activeSkin = dimmedSkin;
			if (leftChoice >= 0) {
				if (activeSkin == null) {
					renderer.drawItemInRect(canvas, leftChoice, leftButtonRect, 
						activeRect == leftButtonRect, false);
				} else {
					int frame = 2 * leftChoice + ((activeRect == leftButtonRect) ? 1 : 0);
					activeSkin.drawIconAligned(canvas, leftButtonRect.centerX(), leftButtonRect.centerY(), 
						frame, 3);
				}
			}
			if (rightChoice >= 0) {
				if (activeSkin == null) {
					renderer.drawItemInRect(canvas, rightChoice, rightButtonRect, 
						activeRect == rightButtonRect, false);
				} else {
					int frame = 2 * rightChoice + ((activeRect == rightButtonRect) ? 1 : 0);
					activeSkin.drawIconAligned(canvas, rightButtonRect.centerX(), rightButtonRect.centerY(), frame, 
						3);
				}
			}
		}
	}

	/** This function will set the active state of the option picker. */
	public void close(boolean active) {
		// Multi-select lists and active closes vanish at once; otherwise the list animates away.
		if ((multiSelect || active)) {
			setEmpty();
		} else {
			startFalling();
		}
	}
	
	/** This function will set the choices for the picker. */
	public void setItems(int[] choices, boolean active) {
		setChoicesWithMode(choices, active, false);
	}
	
	/** This function will set the choices with an alternative render mode. */
	public void setChoicesWithMode(int[] choices, boolean active, boolean multiSelect) {
		this.multiSelect = multiSelect;
		
		// n rows plus n - 1 gaps: three rows of 64 with spacing 8 give 208. The list ends one
		// rowSpacing above bottomMargin.
		int listHeight = rowHeight * choices.length + rowSpacing * (choices.length - 1);
		listRect = RectLayout.fromSize(padding + bounds.left, 
			bottomMargin - (rowSpacing + listHeight), buttonWidth, listHeight);
		
		this.choices = choices;
		// An active list preselects its first row; otherwise nothing is selected.
		selectedIndex = active ? 0 : -1;
		// Disabled marks are cleared here, so disableItem must follow setItems.
		disabledMask = 0;
		
		if (multiSelect) {
			setFull();
		} else {
			startRising();
		}
	}
	
	/** This command will set the selected choice. */
	public void swapItem(int choiceIndex) {
		// Needs a selectedIndex of 0 or more, i.e. the list was set active or a row is being
		// pressed.
		choices[selectedIndex] = choiceIndex;
	}
	
	/** Mark the item as disabled. */
	public void disableItem(int itemIndex) {
		disabledMask |= (1 << itemIndex);
	}

	/** This function will return the scaled alpha level. */
	public int getAlpha(int maxAlpha) {
		return scaledLevel(maxAlpha);
	}

	/** This function will get the right edge of the background. */
	public int getRightEdge() {
		return backgroundRect.right;
	}

	/** This function will reset the picker. */
	public void reset() {
		// -1 hides both side buttons until setSideChoice is called.
		leftChoice = rightChoice = -1;
		dragging = false;
		activeRect = null;
		setEmpty();
	}

	/** This function will check if the picker is active. */
	public boolean isAnimating() {
		// True while a press is held or the gauge is not empty.
		return dragging || isActive();
	}
}
