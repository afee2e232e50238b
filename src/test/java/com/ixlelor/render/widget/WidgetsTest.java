/*
 * Tests OptionPicker and ScrollableText by drawing onto a shared 400 by 400 bitmap and by
 * recording the actions the picker reports. The item renderer draws nothing and only adds each
 * panel action to a list, so picker tests check either pixels or that list. The picker is placed
 * in the right three quarters of the screen. The text test draws once, clears the screen, scrolls,
 * draws again and compares, so any movement of short text would show as a difference.
 */
package com.ixlelor.render.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixlelor.mysterycastle.ResourceIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The bitmap is shared by the drawing calls inside one test; the text test clears it with
     * eraseColor between draws.
     */
    private final Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
    /**
     * Each action passed to onPanelEvent is added here, in order.
     */
    private final List<Integer> chosen = new ArrayList<>();

    // the picker's items: only what is chosen counts here
    private final ItemRenderer items = new ItemRenderer() {
        public void drawItem(Canvas canvas, int itemId, int x, int y) {}
        public void drawItemState(Canvas canvas, int itemId, int x, int y, boolean highlighted, boolean checked) {}
        public void drawItemInRect(Canvas canvas, int itemId, Rect rect, boolean highlighted, boolean checked) {}
        public void onPanelEvent(int panelId, int action) {
            chosen.add(action);
        }
    };

    // a picker in the right part of the screen, 40 x 40 buttons with a 10 pixel margin
    private OptionPicker picker(int color) {
        return new OptionPicker(items, color, new Rect(100, 0, 400, 400), 40, 40, 10, 10, 400);
    }

    @Test
    public void thePickersBackgroundFadesInToItsOwnAlpha() {
        OptionPicker picker = picker(0x88000000);
        picker.setItems(new int[] { 0 }, false);
        picker.update(100);  // half way
        picker.draw(new Canvas(screen), false);
        // Half of 0x88 (136) is 68, or 0x44, checked at a pixel just inside the picker's left edge
        // at x 100.
        assertEquals(0x44, Color.alpha(screen.getPixel(105, 10)));
    }

    @Test
    public void theLeftButtonLiesInsideThePicker() {
        OptionPicker picker = picker(0x88000000);
        picker.setSideChoice(1, 3);
        // The point is 30 pixels in from the picker's left edge and 30 up from its bottom edge.
        Point at = new Point(130, 370), none = new Point();
        picker.onTouch(0, at, none);
        picker.onTouch(2, at, none);
        // The two touch events at the same point report exactly one action, the 3 given to
        // setSideChoice.
        assertEquals(List.of(3), chosen);
    }

    @Test
    public void textThatFitsDoesNotScroll() throws IOException {
        BitmapFont font = new BitmapFont(RuntimeEnvironment.getApplication().getResources(), ResourceIds.font, true);
        ScrollableText box = new ScrollableText(font, 10, 5, 8);
        // "short" takes far less than the 400 by 300 box, so there is nothing to scroll.
        box.setText(0, "short", new Rect(0, 0, 400, 300));
        Paint paint = new Paint();
        box.draw(new Canvas(screen), paint);
        // The first drawing is kept so the drawing after the scroll can be compared with it.
        Bitmap before = screen.copy(Bitmap.Config.ARGB_8888, false);
        // Clearing to transparent ensures the second drawing starts from the same blank screen.
        screen.eraseColor(0);
        box.scroll(1, 3, 1f);
        box.draw(new Canvas(screen), paint);
        assertTrue(screen.sameAs(before));
    }
}
