/*
 * Plays castle 0's last room after rooms 1 to 5 are preset done. It takes a hint, hits the boss,
 * then checks that the dialogue lines type on and can be skipped, followed by the title card and
 * the credits. The second test follows which music resource each screen starts, and counts
 * SoundPool playbacks to show that turning music off in the menu also silences effects. Text
 * checks count the sampled pixels that pass a brightness limit inside fixed boxes of a screenshot.
 */
package com.ixlelor.mysterycastle.jobs;

import static com.ixlelor.mysterycastle.jobs.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import com.ixlelor.mysterycastle.ResourceIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The story of castle 0's last room to the credits; music and sound effects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class JobStoryTest {

    private Game g;

    @After
    public void stop() {
        g.d.close();
    }

    // the text typed so far in the dialogue box (right of the speaker's picture)
    private int typed() {
        g.shot();
        // Counts the sampled pixels with any channel at 120 or more. The count grows as each
        // character of the line is drawn.
        return g.lit(245, 1075, 690, 1190, 120);
    }

    @Test
    public void theLastRoomEndsTheCastleWithLinesTitleCardAndCredits() {
        Game.saved(new int[] { 1, 2, 3, 4, 5 }, null);
        g = Game.start();
        g.openCastle0();
        g.room(6);
        // hint() returns once the hint card state CARDS is up.
        g.hint();
        g.d.waitMs(500);
        g.shot();
        assertTrue("the hint card", g.bright(20, 180, 700, 260, 200) + g.bright(20, 1080, 700, 1160, 200) > 100);
        g.tapThrough(CARDS);
        g.go("UUU");  // three bombs into the boss
        g.go("DDLUU");
        g.go("DDRRUU");
        g.waitState(LINES, 10000);
        g.d.waitMs(700);
        int early = typed();
        g.d.waitMs(700);
        int later = typed();
        // Two samples 700 ms apart must grow, which shows the line is still typing.
        assertTrue("the line types on: " + early + " < " + later, early < later);
        g.tap(360, 640);  // the whole line at once
        g.d.waitMs(150);
        int whole = typed();
        g.d.waitMs(400);
        // An unchanged count 400 ms later shows that the whole line was out at once.
        assertEquals(whole, typed());
        assertTrue(whole > later);
        g.tap(360, 640);  // the next line
        g.d.waitMs(150);
        assertEquals(LINES, g.state());
        // The next line starts typing from empty, so it holds fewer lit pixels than the full line
        // before it.
        assertTrue(typed() < whole);
        g.tapThrough(LINES);
        assertEquals(TITLE, g.state());
        g.d.waitMs(500);
        g.shot();
        assertTrue("Castle complete!", g.bright(100, 505, 620, 560, 200) > 100);
        g.tap(360, 640);
        g.waitState(LINES, 3000);
        g.tapThrough(LINES);
        g.waitState(CREDITS, 3000);
        g.d.waitMs(2500);
        g.shot();
        assertTrue("the credits' text", g.bright(60, 570, 660, 690, 200) > 50);
    }

    @Test
    public void musicFollowsTheScreenAndSoundsFollowTheSwitch() {
        Game.saved(new int[] { 1, 3, 4, 5 }, null);
        g = Game.start();
        assertEquals(ResourceIds.theme, g.music());
        g.tap(LEFT);
        g.waitState(HELP, 3000);
        g.keys(1, 3, 7, 9);
        g.waitState(CREDITS, 3000);
        g.waitMusic(ResourceIds.finale);
        g.d.back();
        g.waitMusic(ResourceIds.theme);
        g.openCastle0();
        // The room grid plays no music.
        assertEquals(0, g.music());
        g.room(2);
        g.waitMusic(ResourceIds.castle0m);
        int before = g.sounds();
        g.go("UUUUUU");
        g.waitState(WON, 5000);
        // sounds() sums playbacks of the files named 0 to 19 in the sound directory.
        g.waitFor("a sound at the exit", 3000, () -> g.sounds() > before);
        g.d.waitMs(800);
        g.tap(DONE);
        g.waitState(GRID, 5000);
        g.room(6);
        g.waitMusic(ResourceIds.boss_fight);
        g.menu();
        g.tap(MUSIC);
        // Music off from the in-level menu stops the boss music. The next check shows it also
        // mutes the effects.
        g.waitMusic(0);
        g.tap(CONTINUE);
        int off = g.sounds();
        g.go("UUU");  // the first bomb hits the boss, silently
        g.d.waitMs(4000);
        // No effect played during the hit while the switch was off.
        assertEquals(off, g.sounds());
        g.menu();
        g.tap(MUSIC);
        g.waitMusic(ResourceIds.boss_fight);
        g.tap(CONTINUE);
        g.go("DDLUU");
        // With the switch back on, the second hit raises the count again.
        g.waitFor("the second hit's sounds", 6000, () -> g.sounds() > off);
    }
}
