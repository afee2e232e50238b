/*
 * Walks the back key through each screen: map, help, board, credits, quit dialog, room grid, level
 * menu, hint card and the host's lines. It also checks that pausing stops the level's music and
 * that resuming brings back the music with the menu up. The second test finishes room 2 in one
 * Game, opens castle 5 and turns sound off. It then starts a second Game and checks that progress
 * and the prefs bytes come back from the files the first one saved.
 */
package com.ixlelor.mysterycastle.jobs;

import static com.ixlelor.mysterycastle.jobs.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import com.ixlelor.mysterycastle.ResourceIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The back key, pause and resume; what is saved outlives the app's process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class JobSystemTest {

    private Game g;

    @After
    public void stop() {
        g.d.close();
    }

    @Test
    public void theBackKeyInEachScreenAndPauseResume() {
        g = Game.start();
        g.d.back();
        g.waitState(HELP, 3000);
        g.menu();
        g.tap(BOARD_ITEM);
        g.waitState(BOARD, 3000);
        g.d.back();
        g.waitState(HELP, 3000);
        g.keys(1, 3, 7, 9);
        g.waitState(CREDITS, 3000);
        g.d.back();
        g.waitState(MAP, 3000);
        g.d.back();
        g.waitState(HELP, 3000);
        g.d.back();
        g.waitState(QUIT, 3000);
        g.d.waitMs(800);
        g.tap(QUIT_CANCEL);
        g.waitState(HELP, 3000);
        g.tap(RIGHT);
        g.waitState(MAP, 3000);
        g.openCastle0();
        g.d.back();
        g.waitState(MAP, 3000);
        g.openCastle0();
        g.room(1);
        g.d.back();
        // Inside a level, the first back opens the menu and the second closes it.
        g.waitFor("the menu", 3000, () -> g.screen.menu.isFull());
        g.d.back();
        g.waitFor("the menu to close", 3000, () -> !g.screen.menu.isActive());
        g.hint();
        g.d.back();
        g.waitState(PLAY, 3000);
        g.go("RRR");  // under the castle's host
        g.d.waitMs(500);
        g.tap(RIGHT);  // Talk
        g.waitState(LINES, 3000);
        g.d.back();
        g.waitState(PLAY, 3000);
        g.waitMusic(ResourceIds.castle0m);
        g.d.pause();
        // Pausing stops the level's music.
        assertEquals(0, g.music());
        g.d.resume();
        g.waitMusic(ResourceIds.castle0m);
        // After resuming, the same music starts again and the menu is shown.
        g.waitFor("the menu after the pause", 3000, () -> g.screen.menu.isFull());
    }

    @Test
    public void progressAndPrefsOutliveTheProcess() {
        Game first = Game.start();
        first.openCastle0();
        first.room(2);
        first.go("UUUUUU");
        first.waitState(WON, 5000);
        first.d.waitMs(800);
        first.tap(DONE);
        first.waitState(GRID, 5000);
        first.tap(LEFT);
        first.waitState(MAP, 3000);
        first.tap(500, 1000);  // castle 5: the map opens on it next time
        first.waitState(GRID, 15000);
        first.tap(LEFT);
        first.waitState(MAP, 3000);
        first.tap(LEFT);
        first.waitState(HELP, 3000);
        first.menu();
        first.tap(MUSIC);
        first.d.waitMs(300);
        // Sound is off (0), one room was finished (7 lives) and castle 5 was the last opened.
        assertArrayEquals(new byte[] { 0, 7, 5 }, first.prefs());
        // the app goes to the background and the system ends its process (MainActivity.onDestroy would end the
        // JVM): the first game's thread stops, and a new activity starts from the saved files
        first.d.pause();
        // The new Game runs in the same test application, so it reads the prefs file and progress
        // counters the first Game saved.
        g = Game.start();
        assertEquals("the sound stays off", 0, g.music());
        g.shot();
        // The pixel at (310, 927) is sampled for a blue channel above 130 where castle 5 is
        // expected.
        assertTrue("castle 5 in the middle", (g.shot().getPixel(310, 927) & 0xff) > 130);
        g.tap(220, 230);  // castle 0, left of the middle now
        g.waitState(GRID, 15000);
        g.d.waitMs(500);
        // Room 2's completion survived, so room 3 is open as well.
        assertEquals("GOGGGX", g.marks());
        // Opening castle 0 sets the last castle byte back to 0.
        assertArrayEquals(new byte[] { 0, 7, 0 }, g.prefs());
    }
}
