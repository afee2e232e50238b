/*
 * Tests the render package's parts one at a time. IconPainter is checked for frame choice, pivot,
 * alignment flags and tinting, all drawn into a small bitmap and checked by frameAt.
 * GameSurfaceView is checked for the gesture codes it reports for scripted touches, using a view
 * whose frame loop only updates. PrefsStore is checked for a save and load round trip in the test
 * application.
 */
package com.ixlelor.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test draws into a fresh, all-zero 20 x 20
     * bitmap.
     */
    private final Bitmap screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(screen);

    // a sheet of three 4 x 3 frames stacked in a column: red, green, blue
    private static IconPainter sheet() {
        Bitmap sheet = Bitmap.createBitmap(4, 9, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 4; x++) {
                // Frame n fills rows 3n to 3n+2, so y / 3 picks the colour: rows 3..5 are green.
                sheet.setPixel(x, y, new int[] { Color.RED, Color.GREEN, Color.BLUE }[y / 3]);
            }
        }
        // Cuts the sheet into 4 x 3 frames.
        return new IconPainter(sheet, 4, 3);
    }

    // the colour of a 4 x 3 frame drawn with its top left at (left, top), or 0 if it is not one colour or spills over
    private int frameAt(int left, int top) {
        // Reads a 6 x 5 window: the 4 x 3 frame must be the single colour c, and the ring of one
        // pixel around it must be 0. A frame drawn one pixel off therefore fails. frameAt(5, 5)
        // reads x 4..9 and y 4..8.
        int c = screen.getPixel(left, top);
        for (int y = top - 1; y <= top + 3; y++) {
            for (int x = left - 1; x <= left + 4; x++) {
                boolean in = x >= left && x < left + 4 && y >= top && y < top + 3;
                if (screen.getPixel(x, y) != (in ? c : 0)) {
                    return 0;
                }
            }
        }
        return c;
    }

    @Test
    public void aFrameIsItsRowsOfTheSheetPutAtThePivot() {
        IconPainter icon = sheet();
        icon.setAnchor(1, 2);
        icon.draw(canvas, 6, 7, 1);
        // The anchor (1, 2) drawn at (6, 7) puts the top left at (6 - 1, 7 - 2) = (5, 5). Frame 1
        // is the green rows.
        assertEquals(Color.GREEN, frameAt(5, 5));
        screen.eraseColor(0);
        icon.draw(canvas, 6, 7, 2);
        assertEquals(Color.BLUE, frameAt(5, 5));
    }

    @Test
    public void alignedDrawsFollowTheFlagsNotThePivot() {
        IconPainter icon = sheet();
        icon.setAnchor(3, 3);
        // Each case gives the flags and the expected top left for a draw at (10, 10). The anchor
        // alone would give (7, 7), and no case expects that. Flag 8 gives x 10 - 4 = 6 and 2 gives
        // 10 - 4 / 2 = 8, while 0x20 gives y 10 - 3 = 7 and 1 gives 10 - 3 / 2 = 9, the 3 / 2
        // rounding down to 1. Flags 0 keep (10, 10).
        int[][] cases = { { 0, 10, 10 }, { 8 | 0x20, 6, 7 }, { 2 | 1, 8, 9 }, { 8 | 1, 6, 9 }, { 2 | 0x20, 8, 7 } };
        for (int[] c : cases) {
            screen.eraseColor(0);
            icon.drawIconAligned(canvas, 10, 10, 0, c[0]);
            assertEquals("align " + c[0], Color.RED, frameAt(c[1], c[2]));
        }
    }

    @Test
    public void aTintColoursOnlyTheTintedDraws() {
        IconPainter icon = sheet();
        icon.setTint(Color.YELLOW);
        icon.draw(canvas, 2, 2, 0);
        icon.drawTinted(canvas, 8, 2, 0);
        icon.drawTinted(canvas, 14, 2, 0);
        icon.draw(canvas, 2, 8, 0);
        icon.drawIconAligned(canvas, 8, 8, 0, 0);
        // Only drawTinted uses the tint. Plain draw and drawIconAligned keep the frame's own red.
        assertArrayEquals(new int[] { Color.RED, Color.YELLOW, Color.YELLOW, Color.RED, Color.RED },
                new int[] { frameAt(2, 2), frameAt(8, 2), frameAt(14, 2), frameAt(2, 8), frameAt(8, 8) });
    }

    // a game view that records its gestures as "type" or "type@x,y" for a release
    private static class View extends GameSurfaceView {
        final List<String> gestures = new ArrayList<>();
        /**
         * The game thread increments this and the test thread polls it, so volatile makes each
         * update visible.
         */
        volatile int frames;

        View(Context context) {
            super(context);
        }

        @Override
        public void onTouchGesture(int type, Point p, Point q, int id) {
            // Only types 1 and 2 record the point of the release.
            gestures.add(type == 1 || type == 2 ? type + "@" + p.x + "," + p.y : "" + type);
        }

        @Override
        public void onUpdate(int delta) {
            frames++;
            // Slows each update, so frames advance at a bounded rate while touch() waits on them.
            SystemClock.sleep(2);
        }

        public void drawFrame(Canvas g) {}
        public void onDrawOverlay(Canvas g) {}
        public void onStart() {}
        public void onTick(int delta) {}
        public void onPanelEvent(int panelId, int action) {}
    }

    // a finger down at the first point, moved through the others and lifted at the last one (where it last
    // moved, as on a device); the game thread runs a couple of frames after each event
    private static List<String> touch(int... points) {
        View view = new View(RuntimeEnvironment.getApplication());
        view.paused = true;  // nothing drawn: the frame loop only updates
        // Starts the view's frame loop without a real surface.
        view.surfaceCreated(view.getHolder());
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step 32 ms apart, because i rises by 2 for each point.
            MotionEvent e = MotionEvent.obtain(down, down + 16 * i, action, points[i], points[i + 1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
            // Waits until the loop has run two more updates, so the view has handled the event
            // before the next one.
            for (int f = view.frames + 2; view.frames < f;) {
                SystemClock.sleep(1);
            }
        }
        // Ends the frame loop before the recorded list is returned.
        view.surfaceDestroyed(view.getHolder());
        return view.gestures;
    }

    @Test
    public void aTapIsReleasedWithTwo() {
        // A 3-pixel wander is released as type 2, a tap, at the point where the finger lifted.
        assertEquals(Arrays.asList("0", "0", "2@303,401"), touch(300, 400, 303, 401, 303, 401));
    }

    @Test
    public void aDragReportsEachNewDirectionThenOne() {
        // The rightward leg reports 12 and the downward leg 11, each with its own run of 0s, and a
        // drag is released as type 1.
        assertEquals(Arrays.asList("0", "0", "12", "0", "0", "11", "1@400,560"),
                touch(300, 400, 350, 400, 360, 400, 400, 560, 400, 560));
    }

    @Test
    public void eachSwipeDirectionHasItsCode() {
        // A 200-pixel swipe reports 10 for up, 11 for down, 12 for right and 13 for left, then
        // releases as type 1.
        assertEquals(Arrays.asList("0", "0", "10", "1@300,200"), touch(300, 400, 300, 200, 300, 200));
        assertEquals(Arrays.asList("0", "0", "11", "1@300,600"), touch(300, 400, 300, 600, 300, 600));
        assertEquals(Arrays.asList("0", "0", "12", "1@500,400"), touch(300, 400, 500, 400, 500, 400));
        assertEquals(Arrays.asList("0", "0", "13", "1@100,400"), touch(300, 400, 100, 400, 100, 400));
    }

    @Test
    public void prefsComeBackAsSavedAndNullBeforeAnySave() {
        assertNull(PrefsStore.load(app, "prefs"));
        byte[] data = new byte[100];
        // A negative last byte checks that signed values come back intact.
        data[99] = -1;
        assertTrue(PrefsStore.save(app, "prefs", data));
        assertArrayEquals(data, PrefsStore.load(app, "prefs"));
        // The shorter save fully replaces the earlier 100 bytes, with nothing of them left over.
        assertTrue(PrefsStore.save(app, "prefs", new byte[] { 1, 8, -1 }));
        assertArrayEquals(new byte[] { 1, 8, -1 }, PrefsStore.load(app, "prefs"));
    }
}
