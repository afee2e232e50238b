/*
 * Drives the game through the Game helpers and checks its start, the castle map, the room grid,
 * the help screen's menu and the keypad codes. Each test reads the screen's private state, samples
 * pixels of fresh screenshots, and checks the prefs bytes and the intents the game starts. A test
 * that needs earlier progress calls Game.saved before Game.start, because the saved keys are read
 * when the game loads. Each test keeps its own Game in g, and the @After method closes that Game's
 * device.
 */
package com.ixlelor.mysterycastle.jobs;

import static com.ixlelor.mysterycastle.jobs.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import com.ixlelor.mysterycastle.ResourceIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start, the castle map, the level grid, the map's options and the help keypad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class JobMapTest {

    private Game g;

    @After
    public void stop() {
        g.d.close();
    }

    /**
     * Matches the castle's grey stone: red must lie in 131..189, with green within 9 of it and
     * blue within 19. For example, 0xa0a4b0 gives r 160, g 164, b 176, with gaps of 4 and 16, so
     * it passes.
     */
    private static boolean gray(int c) {
        int r = c >> 16 & 255, b = c & 255;
        return r > 130 && r < 190 && Math.abs(r - (c >> 8 & 255)) < 10 && Math.abs(r - b) < 20;
    }

    /**
     * The map's grass has green above 90 and red below 80. Blue is not checked.
     */
    private static boolean green(int c) {
        return (c >> 8 & 255) > 90 && (c >> 16 & 255) < 80;
    }

    @Test
    public void startShowsTheLoadingScreensThenTheMap() {
        // Uses the bare constructor rather than Game.start, so the loop below can sample the
        // loading screens before the map arrives.
        g = new Game();
        boolean splash = false, loading = false;
        long end = System.currentTimeMillis() + 40000;
        // Polls every 100 ms for up to 40 s. Both flags only ever turn on, so each screen needs to
        // be caught in just one frame.
        while (g.state() != MAP && System.currentTimeMillis() < end) {
            int c = g.shot().getPixel(200, 600) & 0xffffff;
            if (g.state() < 0) {  // the title picture is revealed first, then "Loading..." on black
                splash |= c != 0;
                // Loading counts only after the splash was seen. It needs nothing lit at 30 or
                // more above y 620 or below y 660, and over 20 bright samples in the band between.
                // Samples are taken every other pixel each way, so 20 samples stand for about 80
                // pixels.
                boolean onlyText = g.lit(0, 0, 720, 620, 30) == 0 && g.lit(0, 660, 720, 1280, 30) == 0;
                loading |= splash && onlyText && g.bright(270, 620, 450, 660, 200) > 20;
            }
            g.d.waitMs(100);
        }
        assertEquals(MAP, g.state());
        assertTrue("the title picture", splash);
        assertTrue("Loading... on black", loading);
        // The pause lets the map's fade finish before its ground at (100, 600) and the centred
        // castle at (310, 200) are sampled.
        g.d.waitMs(500);
        g.shot();
        assertTrue("the map's ground", green(g.shot().getPixel(100, 600)));
        assertTrue("castle 0 in the middle", gray(g.shot().getPixel(310, 200)));
    }

    @Test
    public void theMapScrollsAndOpensInstalledCastles() {
        g = Game.start();
        g.tap(353, 667);  // castle 4: the publisher's other games
        // started() takes the next started intent, so the tap must already have fired it.
        assertEquals("market://search?q=pub:Runestone Games", g.started());
        assertEquals(MAP, g.state());
        g.d.drag(200, 640, 600, 640, 300);  // the map follows the finger to its left end
        g.d.waitMs(300);
        g.shot();
        // Once the drag has moved the view, the spot where castle 0 stood is no longer grey.
        assertFalse(gray(g.shot().getPixel(310, 200)));
        assertTrue("castle 3 came into view", gray(g.shot().getPixel(210, 340)));
        g.tap(313, 867);  // castle 6 has no data
        g.d.waitMs(1500);
        assertEquals(MAP, g.state());
        g.tap(260, 413);
        g.waitState(GRID, 15000);
        // Opening castle 3 writes 3 into the third prefs byte, the last castle.
        assertEquals(3, g.prefs()[2]);
    }

    @Test
    public void theLevelGridMarksItsRoomsAndGoesBack() {
        Game.saved(new int[] { 1, 2, 3, 4 }, null);
        g = Game.start();
        g.openCastle0();
        // Rooms 1 to 4 are saved done (O), room 5 is the next open one (G) and room 6 is locked
        // (X).
        assertEquals("OOOOGX", g.marks());
        g.tap(283, 478);  // room 6 stays locked
        g.d.waitMs(1000);
        assertEquals(GRID, g.state());
        g.tap(591, 870);  // where a next page button would be: one page only
        g.tap(128, 870);
        g.d.waitMs(500);
        assertEquals(GRID, g.state());
        // Neither tap turns a page: the grid stays up, still on page 0.
        assertEquals(0, g.screen.pageIndex);
        g.tap(LEFT);
        g.waitState(MAP, 3000);
    }

    @Test
    public void theHelpScreenHasMusicHelpTheWebsiteAndQuit() {
        g = Game.start();
        g.tap(LEFT);
        g.waitState(HELP, 3000);
        g.menu();
        g.tap(MUSIC);
        g.d.waitMs(300);
        assertEquals(0, g.prefs()[0]);
        assertEquals(0, g.music());
        g.tap(MUSIC);
        g.waitMusic(ResourceIds.theme);
        assertEquals(1, g.prefs()[0]);
        g.tap(BOARD_ITEM);
        g.waitState(BOARD, 3000);
        g.d.waitMs(500);
        g.shot();
        assertTrue("the help text", g.bright(40, 390, 680, 740, 200) > 300);
        assertTrue("the back button over the dimmed screen", g.bright(20, 1160, 120, 1260, 200) > 100);
        g.tap(LEFT);
        g.waitState(HELP, 3000);
        g.menu();
        g.tap(SITE);
        assertEquals("http://www.studio.example/", g.started());
        g.d.back();
        g.waitState(QUIT, 3000);
        g.d.waitMs(800);
        g.tap(QUIT_OK);
        g.waitFor("the activity to finish", 3000, () -> g.d.activity.isFinishing());
    }

    @Test
    public void theKeypadCodesShowCreditsUnlockAllAndSetCheats() {
        Game.saved(new int[] { 2 }, null);
        g = Game.start();
        g.tap(LEFT);
        g.waitState(HELP, 3000);
        g.keys(4, 6, 4, 6);  // cheat 3: every room open
        g.tap(RIGHT);
        g.waitState(MAP, 3000);
        g.openCastle0();
        // Room 2 was saved done, and the code has opened every other room.
        assertEquals("GOGGGG", g.marks());
        g.tap(437, 478);  // past the last room: an empty cell, and no level starts
        g.d.waitMs(1000);
        assertEquals(GRID, g.state());
        // A currentLevel of -1 shows that the empty cell selected no level.
        assertEquals(-1, peek(g.screen, "currentLevel"));
        g.room(6);
        g.menu();
        g.tap(LEVELS);
        g.waitState(GRID, 3000);
        g.tap(LEFT);
        g.waitState(MAP, 3000);
        g.tap(LEFT);
        g.waitState(HELP, 3000);
        // The four corner cells open the credits.
        g.keys(1, 3, 7, 9);
        g.waitState(CREDITS, 2000);
        g.d.back();
        g.waitState(MAP, 3000);
        g.tap(LEFT);
        g.waitState(HELP, 3000);
        assertEquals(1, g.saved("castle0/stage1/completed"));
        g.keys(5, 8, 1, 4, 5, 9, 6);  // clears the saved progress of every castle
        // After the code, both the room's counter and castle0/visited read 0. A key that is
        // missing also reads 0.
        assertEquals(0, g.saved("castle0/stage1/completed"));
        assertEquals(0, g.saved("castle0/visited"));
        g.tap(RIGHT);
        g.waitState(MAP, 3000);
        g.tap(360, 230);
        g.waitState(GRID, 15000);
        g.d.waitMs(500);
        // No room is done any more, yet all six remain open.
        assertEquals("GGGGGG", g.marks());
    }
}
