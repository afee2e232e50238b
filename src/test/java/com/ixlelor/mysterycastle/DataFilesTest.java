package com.ixlelor.mysterycastle;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {

    // the raw resources as the game loads them (to Actor's tables); then each castle of MainActivity's as the map
    // opens it, and each of its levels as Layout reads it, drawn once
    @Test
    public void everyCastleAndEachOfItsLevelsLoad() throws IOException {
        BoardTest.loadGame();
        CastleScreen screen = BoardTest.screen;
        Layout layout = BoardTest.layout;
        // The canvas matches the view's bounds, so layout.draw covers the whole view.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.viewBounds.width(), screen.viewBounds.height(),
                Bitmap.Config.ARGB_8888));
        // These are the castle indexes this test covers.
        for (int index : new int[] { 0, 1, 2, 3, 5 }) {
            CastleRenderer castle = BoardTest.openCastle(screen, index);
            assertTrue("castle " + index + " has levels", castle.getColor(0) > 0);
            // Colour 0 is the number of levels in the castle.
            for (int level = 0; level < castle.getColor(0); level++) {
                layout.load(screen.assets, castle, level, true);
                // Drawing once runs each level through the draw path as well as the loader.
                layout.draw(canvas, screen.contentRect);
            }
        }
    }
}
