package com.ixlelor.mysterycastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlelor.mysterycastle.device.Device;
import com.ixlelor.render.SpriteReader;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    /**
     * Bit masks for findActorAt, one bit per actor kind.
     */
    private static final int BLOCKS = 1 << 3, PLATES = 1 << 5;  // Actor kinds 3 and 5

    static CastleScreen screen;
    static Layout layout;

    /**
     * The game started by the launcher; once its thread has begun the loading (step 0 shows the opening scene) it
     * stops, and the loading goes on here a step a tick, without drawing. At step 6 a board of ours takes the place
     * of CastleScreen's, joined to Actor as it joins its own, and steps 7 to 9 load Actor's tables and the sounds.
     */
    static void loadGame() {
        Device device = Device.start();
        screen = (CastleScreen) device.view;
        // Waits up to 30 s for the game thread to reach its loading, then closes the surface so
        // the thread stops.
        for (long end = System.currentTimeMillis() + 30000; screen.tileStrip == null
                && System.currentTimeMillis() < end;) {
            device.waitMs(10);
        }
        device.close();
        // The rest of the loading is ticked here, 16 ms a tick, with 5000 ticks as the limit.
        for (int tick = 0; tick < 5000 && Actor.sceneData == null; tick++) {
            screen.onTick(16);
        }
        // Our own board replaces CastleScreen's. Actor.init joins it the same way the game joins
        // its own.
        layout = new Layout(screen, screen.wide);
        Actor.init(screen, layout);
        for (int step = 7; step <= 9; step++) {
            screen.onTick(16);
        }
        // Only set when steps 7 to 9 loaded the tables.
        assertTrue("the game loaded Actor's tables", Actor.sceneData[21] != null);
    }

    /** The castle as loadNextStep step 5 and startEpisode load it (but the voice and music), to the d file's end. */
    static CastleRenderer openCastle(CastleScreen screen, int index) throws IOException {
        CastleRenderer castle = new CastleRenderer();
        castle.loadCommon(screen.resources);
        castle.loadCastle(screen.assets, index, false);
        SpriteReader reader = SpriteReader.openAsset(screen.assets, "castle" + index + "d.bin");
        castle.readLayers(reader);
        screen.loadAssets(reader, castle, false);
        // Skipping these three is needed so that loadScripts finds its own data next.
        reader.skip(3);  // the story (scriptB, scriptA) and a block the game skips
        Actor.loadScripts(reader);
        reader.extractFile(screen.getContext(), "voice");
        // -1 proves every byte of the file was read.
        assertEquals("castle" + index + "d.bin read to its end", -1, reader.read());
        reader.close();
        reader = Layout.openAsset(screen.assets, "castle" + index + "s.bin", "castle" + index + "s_s.bin");
        Actor.loadThemeFrames(reader, castle, false);
        reader.close();
        return castle;
    }

    @Before
    public void start() {
        loadGame();
    }

    private void play(int castle, int level) throws IOException {
        layout.load(screen.assets, openCastle(screen, castle), level, true);
    }

    // a swipe: the direction for one frame, then the board runs until all has settled
    private void swipe(int... dirs) {
        for (int dir : dirs) {
            // Set for one 16 ms frame only, then cleared, so Monty takes a single step.
            Actor.setPendingDirection(dir);
            run(16);
            Actor.setPendingDirection(-1);
            // 2500 ms leaves time for slides, pushes and mechanisms to end.
            run(2500);
        }
    }

    private void run(int ms) {
        // Steps of 16 ms, rounded up: run(2500) makes 157 updates.
        for (; ms > 0; ms -= 16) {
            layout.update(16);
        }
    }

    private static void assertAt(int x, int y, Actor actor) {
        assertNotNull(actor);
        assertEquals("(" + x + ", " + y + ")", "(" + actor.tileX + ", " + actor.tileY + ")");
    }

    private int tile(int x, int y) {
        return layout.tiles[x + y * layout.width];
    }

    // castle 0 room 1, the Gatehouse: Monty (4, 7), crate (4, 5), plate (6, 5) raising the bridge over row 3
    @Test
    public void wallsStopWalking() throws IOException {
        play(0, 0);
        // Directions in these tests are 0 up, 1 right, 2 down and 3 left, with y growing downward.
        swipe(3, 3, 2);  // (2, 7) and the row below are wall tiles
        assertAt(3, 7, Actor.player);
        layout.cellFlags[3 + 7 * layout.width] |= 1;  // a wall on the north side of (3, 7)
        swipe(0);
        assertAt(3, 7, Actor.player);
    }

    @Test
    public void aPushedBlockMovesAndSlidesOnIce() throws IOException {
        play(0, 0);
        swipe(0, 0);
        assertAt(4, 5, Actor.player);
        assertAt(4, 4, Actor.findActorAt(BLOCKS, 4, 4, true, null));
        // Turns (5, 4) and (6, 4) into the ice the next step slides over.
        layout.tiles[5 + 4 * layout.width] = layout.tiles[6 + 4 * layout.width] = 9;
        swipe(3, 0, 1);  // pushed from (4, 4) onto the ice at (5, 4), it slides on to the floor at (7, 4)
        assertAt(4, 4, Actor.player);
        assertAt(7, 4, Actor.findActorAt(BLOCKS, 7, 4, true, null));
    }

    @Test
    public void aSpringPlateRunsItsMechanismAndRevertsItWhenReleased() throws IOException {
        play(0, 0);
        Actor.findActorAt(PLATES, 6, 5, true, null).setSubtype(17);  // a plate that springs back
        // Path: (5, 7), (5, 6), (5, 5), then onto the plate at (6, 5).
        swipe(1, 0, 0, 1);  // Monty onto it: the bridge comes up
        for (int x = 1; x < 8; x++) {
            // Row 3 holds tile 3 across x 1..7 while the plate is held, and goes back to 1 once
            // Monty steps off.
            assertEquals(3, tile(x, 3));
        }
        swipe(3);
        for (int x = 1; x < 8; x++) {
            assertEquals(1, tile(x, 3));
        }
    }

    // castle 3 room 1: treasures (1, 3) and (5, 3), the closed exit (3, 1), Monty (3, 5)
    @Test
    public void theLastTreasureOpensTheExit() throws IOException {
        play(3, 0);
        // Path: (2, 5), (1, 5), (1, 4), then the first treasure at (1, 3). The exit is still
        // closed.
        swipe(3, 3, 0, 0);
        assertEquals(23, tile(3, 1));
        // Path: (1, 2), then right to (5, 2), then down onto the last treasure at (5, 3).
        swipe(0, 1, 1, 1, 1, 2);
        assertEquals(22, tile(3, 1));
    }

    @Test
    public void theOpenExitWinsTheLevelAndACreatureLosesIt() throws IOException {
        play(1, 0);  // castle 1 room 1: over the ice up to the exit (3, 1)
        swipe(0, 0, 0);
        assertTrue(Actor.exited);
        assertFalse(Actor.playerDead);
        play(0, 1);  // castle 0 room 2: Monty (1, 7) walks on, right into the lane of the walker (7, 6)
        // Never cleared, so Monty keeps walking for the whole 15 s.
        Actor.setPendingDirection(1);
        run(15000);
        assertTrue(Actor.playerDead);
        assertFalse(Actor.exited);
    }

    @Test
    public void aTypeWithoutAScriptHasNoFrames() {
        // Re-running init clears every script chunk the setup had loaded.
        Actor.init(screen, layout);  // no type has a script chunk yet
        assertFalse(Actor.hasFrames(5));
    }

    // castle 0 room 4: the mouths (1, 6) and (5, 3) are linked
    @Test
    public void aTunnelLeadsToItsLinkedMouth() throws IOException {
        play(0, 3);
        swipe(0, 0);
        assertAt(5, 4, Actor.player);
    }
}
