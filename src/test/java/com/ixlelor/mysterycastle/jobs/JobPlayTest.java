/*
 * Plays castle 0's rooms with scripted swipes and checks each outcome. Room 2 is won and its
 * completion saved, room 2 is lost and retried, room 1's in-level menu gives a hint and the lives
 * byte counts finished rooms. The ad entries logged by the listener that Game.start installs are
 * checked against the turns taken. Dialogs are recognised by the panel colour at fixed points of a
 * fresh screenshot, and hint counts by hashing a band of its text.
 */
package com.ixlelor.mysterycastle.jobs;

import static com.ixlelor.mysterycastle.jobs.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import com.ixlelor.mysterycastle.Actor;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Playing a room to its exit, losing it, the in-level menu and lives, the interstitial ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class JobPlayTest {

    private Game g;

    @After
    public void stop() {
        g.d.close();
    }

    // a dialog is up: three points of its panel
    private boolean dialog() {
        g.shot();
        // Either row of two points is enough, so a panel that covers only one of the two heights
        // still counts as a dialog.
        return g.dialogAt(180, 560) && g.dialogAt(540, 560) || g.dialogAt(180, 760) && g.dialogAt(540, 760);
    }

    // castle 0, room 2 (The Courtyard): straight up the left wall to the exit
    private void winRoom2() {
        g.room(2);
        g.go("UUUUUU");
        g.waitState(WON, 5000);
        g.d.waitMs(800);
    }

    // room 2: up and onto the ice, which slides Monty into the tongue creature's reach
    private void loseRoom2() {
        g.go("UUR");
        g.waitState(LOST, 10000);
        g.d.waitMs(800);
    }

    @Test
    public void aRoomPlayedToItsExitIsDoneAndSaved() {
        // With rooms 1, 3, 4 and 5 done, room 2 is open (G). Room 6 stays locked (X) until room 2
        // is done.
        Game.saved(new int[] { 1, 3, 4, 5 }, null);
        g = Game.start();
        g.openCastle0();
        assertEquals("OGOOOX", g.marks());
        winRoom2();
        assertTrue("Well done!", dialog());
        // Saved keys count rooms from 0, so room 2's counter is stage1.
        assertEquals(1, g.saved("castle0/stage1/completed"));
        g.tap(DONE);
        g.waitState(GRID, 5000);
        assertEquals("the last room opens", "OOOOOG", g.marks());
        assertEquals("a life less", 7, g.prefs()[1]);
    }

    @Test
    public void aLostRoomShowsGameOverAndStartsAgain() {
        g = Game.start();
        g.openCastle0();
        g.room(2);
        loseRoom2();
        assertTrue(Actor.playerDead);
        assertTrue("Oh no!", dialog());
        g.tap(RETRY);
        g.waitState(PLAY, 5000);
        assertFalse(Actor.playerDead);
        // Retry puts Monty back on room 2's start tile (1, 7).
        assertTrue(at(1, 7));
        g.go("U");
        assertEquals(0, g.saved("castle0/stage1/completed"));
    }

    // the line of the hint dialog that counts the hints left, as its pixels; the same twice in a row
    private int hintsLeftLine() {
        g.d.waitMs(1200);
        g.shot();
        int[] a = new int[500 * 30];
        // Copies a 500 x 30 block whose top left is (110, 570), then copies it again 300 ms later.
        // If the two copies match, the text has finished drawing, and the hash stands for the line
        // when it is compared with a later dialog.
        g.shot().getPixels(a, 0, 500, 110, 570, 500, 30);
        g.d.waitMs(300);
        int[] b = new int[a.length];
        g.shot().getPixels(b, 0, 500, 110, 570, 500, 30);
        assertArrayEquals(a, b);
        return Arrays.hashCode(a);
    }

    @Test
    public void theInLevelMenuAndTheLastLife() {
        // The second prefs byte, the lives, starts at 1, so the next finished room uses the last
        // life.
        Game.saved(new int[0], new byte[] { 1, 1, -1 });
        g = Game.start();
        g.openCastle0();
        g.room(1);
        g.menu();
        g.shot();
        // The exact ARGB colour of the menu's buttons at their left edge.
        assertEquals("the menu's buttons", 0xff3c64c8, g.shot().getPixel(30, 744));
        g.tap(CONTINUE);
        g.waitFor("the menu to close", 2000, () -> !g.screen.menu.isActive());
        g.go("R");
        g.menu();
        g.tap(RESTART);
        // Room 1's start tile is (4, 7).
        g.waitFor("Monty back at the start", 5000, () -> at(4, 7));
        g.waitState(PLAY, 3000);
        g.menu();
        g.tap(HINTS);
        g.waitState(HINT, 3000);
        int fiveLeft = hintsLeftLine();
        g.tap(OK);
        g.waitState(CARDS, 3000);
        g.tapThrough(CARDS);
        assertEquals(PLAY, g.state());
        assertEquals(1, g.saved("castle0/stage0/hintUsed"));
        g.menu();
        g.tap(LEVELS);  // give up: no life is lost
        g.waitState(GRID, 3000);
        // Leaving through Levels keeps the lives byte at 1.
        assertEquals(1, g.prefs()[1]);
        g.room(2);
        g.menu();
        g.tap(HINTS);
        g.waitState(HINT, 3000);
        assertNotEquals("4 of 5 hints left now", fiveLeft, hintsLeftLine());
        g.tap(CANCEL);
        g.waitState(PLAY, 3000);
        g.go("UUUUUU");
        g.waitState(WON, 5000);
        g.d.waitMs(800);
        g.tap(DONE);  // the last life: the poster, and the lives start again at six
        g.waitState(POSTER, 5000);
        // The lives byte holds 6 again after the poster.
        assertEquals(6, g.prefs()[1]);
        g.d.waitMs(800);
        g.tap(POSTER_OK);
        assertEquals("market://details?id=com.ixlelor.mysterycastle.episode1", g.started());
        g.waitState(GRID, 3000);
    }

    @Test
    public void adsComeAtTheirCountedTurnsAndPlayGoesOn() {
        g = Game.start();
        g.openCastle0();
        g.room(2);
        for (int i = 0; i < 3; i++) {
            loseRoom2();
            g.tap(RETRY);
            g.waitState(PLAY, 5000);
            assertTrue(at(1, 7));
        }
        // Each loss logs slot 1's turn, and an ad shows on the third loss here.
        assertEquals(Arrays.asList("1", "1", "ad 1"), g.ads);
        for (int i = 0; i < 6; i++) {
            g.go("U");
            g.menu();
            g.tap(RESTART);
            g.waitFor("a restart", 5000, () -> at(1, 7));
            g.waitState(PLAY, 3000);
        }
        // Each restart logs slot 2's turn, and the ad comes on the sixth restart here.
        assertEquals(Arrays.asList("1", "1", "ad 1", "2", "2", "2", "2", "2", "ad 2"), g.ads);
        g.go("UUUUUU");
        g.waitState(WON, 5000);
        g.d.waitMs(800);
        g.tap(DONE);
        g.waitState(GRID, 5000);
        // Finishing the room logs slot 0 with an ad.
        assertEquals("ad 0", g.ads.get(g.ads.size() - 1));
    }
}
