/*
 * Lays out and draws a panel with a centered label above either an icon or a wrapped subtitle,
 * optionally followed by a row of option buttons, and turns taps on those buttons into listener
 * events. One of the layout methods must run before draw or onTouch, since it stores the label,
 * the content and every bounds rectangle those two read, and it clears any press. onTouch
 * remembers which button went down and reports onPanelEvent(3, value) when the touch ends inside
 * it; draw shows that button in its pressed state meanwhile.
 */
package com.ixlelor.render.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.ixlelor.render.GameSurfaceView;
import com.ixlelor.render.IconPainter;
import com.ixlelor.render.RectLayout;

public class OptionPanel {

    private boolean pressed;
    private Rect panelBounds;
    private Rect selectedOption;
    /**
     * Room for at most three option buttons, one per entry of optionValues.
     */
    private Rect[] optionBounds = new Rect[3];
    private String label;
    private String subtitle;
    private int[] subtitleWidths;
    /**
     * Null when the panel has no buttons, which makes onTouch return at once.
     */
    private int[] optionValues;
    private Rect labelBounds;
    private Rect subtitleBounds;

    private BitmapFont textFont;
    private BitmapFont smallFont;
    private int maxWidth;
    private int padding;
    private int gap;
    private Bitmap icon;
    private IconPainter painter;
    private ItemRenderer listener;

    public OptionPanel(ItemRenderer listener, BitmapFont textFont,
                       BitmapFont smallFont, int maxWidth, int padding, IconPainter painter) {
        this.textFont = textFont;
        this.smallFont = smallFont;
        this.maxWidth = maxWidth;
        this.padding = padding;
        gap = padding;
        this.painter = painter;
        this.listener = listener;
    }

    /**
     * Stacks the label, the content of size w by h and the button row, and returns their union
     * grown by padding on each side.
     */
    private Rect layoutPanel(int w, int h, int x, int y) {
        int textWidth;
        int textHeight;
        if (icon == null) {
            textWidth = (int) textFont.measure(label);
            textHeight = textFont.getLineSpacing();
        } else {
            textWidth = (int) smallFont.measure(label);
            textHeight = smallFont.getLineSpacing();
        }
        // Moves y up by half the stack height so the panel is centered on the given y; e.g. label
        // 20, content 40, buttons 30 and gap 10 give 110 and a shift of 55. Button height counts
        // even without buttons.
        y -= (textHeight + h + painter.height + gap + gap) / 2;
        labelBounds = RectLayout.alignedRect(x, y,
                textWidth, textHeight, 2);
        subtitleBounds = RectLayout.alignedRect(x, labelBounds.bottom + gap,
                w, h, 2);
        panelBounds = new Rect(labelBounds);
        panelBounds.union(subtitleBounds);
        if (optionValues != null) { // if choice list provided
            // The width is split into equal slots with one button centered in each; e.g. 300
            // pixels and three values give centers at left + 50, 150 and 250.
            int optionWidth = panelBounds.width() / optionValues.length;
            int optionX = panelBounds.left + (optionWidth / 2);  // shift to center
            for (int i = 0; i < optionValues.length; i++, optionX += optionWidth) {
                optionBounds[i] = RectLayout.alignedRect(optionX, subtitleBounds.bottom + gap,
                        painter.width, painter.height, 2);
                panelBounds.union(optionBounds[i]);
            }
        }
        // Negative insets enlarge the rectangle by padding.
        panelBounds.inset(-padding, -padding);
        return panelBounds;
    }

    public Rect layoutIcon(String label, Bitmap icon, int x, int y) {
        return layoutIconOptions(label, icon, null, x, y);
    }

    public Rect layoutIconOptions(String label, Bitmap icon, int[] levels, int x, int y) {
        this.label = label;
        this.subtitle = null;
        this.subtitleWidths = null;
        this.icon = icon;
        optionValues = levels;
        reset();
        return layoutPanel(icon.getWidth(), icon.getHeight(), x, y);
    }

    public Rect layoutText(String label, String subtitle, int x, int y) {
        return layoutTextOptions(label, subtitle, null, x, y);
    }

    public Rect layoutTextOptions(String label, String subtitle, int[] levels, int x, int y) {
        this.label = label;
        this.subtitle = subtitle;
        // Wrapped to the width less padding on both sides; the returned widest line and total
        // height become the content size.
        subtitleWidths = smallFont.wrapLines(subtitle, maxWidth - padding - padding);
        icon = null;
        optionValues = levels;
        reset();
        return layoutPanel(subtitleWidths[0], subtitleWidths[1], x, y);
    }

    public void reset() {
        pressed = false;
        selectedOption = null;
    }

    public void onTouch(int event, Point touchPos, Point scroll) {
        if (optionValues == null) {
            return; // not an options panel
        }
        switch (event) {
            case MotionEvent.ACTION_DOWN:
                if (selectedOption != null) {
                    // Option button is pressed.
                    if (!selectedOption.contains(touchPos.x + scroll.x, touchPos.y + scroll.y)) {
                        // Touch moved outside of pressed button, forget it.
                        selectedOption = null;
                    }
                } else if (!pressed) {
                    // check if button has been hit
                    for (int i = 0; i < optionValues.length; i++) {
                        // The first button containing the touch becomes the pressed one.
                        Rect b = optionBounds[i];
                        if (b.contains(touchPos.x, touchPos.y)) {
                            selectedOption = b;
                            pressed = true;
                            return;
                        }
                    }
                }
                break;
            // Up and move are treated alike: either one ends the press, sending the option's value
            // if the touch is still inside the pressed button.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                if (selectedOption != null) {
                    if (selectedOption.contains(touchPos.x, touchPos.y)) {
                        for (int i = 0; i < optionValues.length; i++) {
                            // selectedOption is one of the optionBounds objects, so an identity
                            // test finds its index.
                            if (selectedOption == optionBounds[i]) {
                                listener.onPanelEvent(3, optionValues[i]);
                                break;
                            }
                        }
                    }
                }
                pressed = false;
                selectedOption = null;
                break;
        }
    }

    /**
     * shiftY offsets every item vertically without changing the stored bounds.
     */
    public void draw(Canvas canvas, int shiftY) {
        if (icon == null) {
            textFont.drawTextAligned(canvas, label, labelBounds.centerX(),
                    labelBounds.top + shiftY, 2);
        } else {
            smallFont.drawTextAligned(canvas, label, labelBounds.centerX(),
                    labelBounds.top + shiftY, 2);
        }
        if (subtitle != null) {
            smallFont.drawWrapped(canvas, subtitle, subtitleWidths,
                    subtitleBounds.centerX(), subtitleBounds.top + shiftY, 2);
        }
        if (icon != null) {
            GameSurfaceView.drawBitmapAligned(canvas, icon,
                    subtitleBounds.centerX(), subtitleBounds.top + shiftY,
                    18);
        }
        if (optionValues != null) {
            for (int i = 0; i < optionValues.length; i++) {
                // e.g. value 2 draws icon 4, or 5 while its button is held.
                int k = optionValues[i] << 1; // odd index for the pressed state
                if (selectedOption == optionBounds[i]) {
                    ++k;
                }
                painter.drawIconAligned(canvas, optionBounds[i].centerX(),
                        optionBounds[i].centerY() + shiftY, k, 3);
            }
        }
    }

}
