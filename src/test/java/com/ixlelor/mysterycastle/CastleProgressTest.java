/*
 * Checks CastleProgress over a CounterStore. The last stage of a castle stays locked until every
 * earlier stage is marked completed, and hints used are kept apart for each castle that is loaded.
 * Each test builds only as much of a castle as progress reads: its index and its colour table.
 */
package com.ixlelor.mysterycastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixlelor.render.SpriteReader;
import com.ixlelor.render.platform.CounterStore;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastleProgressTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final CastleProgress progress = new CastleProgress(
            new CounterStore(app, "MysteryCastle", "com.ixlelor.mysterycastle"));

    // castle i as startEpisode leaves it: its index, and the colours of castle<i>d.bin (colour 0 = stage count)
    private CastleRenderer castle(int i) throws IOException {
        CastleRenderer castle = new CastleRenderer();
        castle.castleIndex = i;
        SpriteReader reader = SpriteReader.openAsset(app.getAssets(), "castle" + i + "d.bin");
        castle.readLayers(reader);
        reader.close();
        return castle;
    }

    @Test
    public void theLastStageOpensWhenTheOthersAreDone() throws IOException {
        CastleRenderer castle = castle(0);
        progress.load(castle);
        // Stages count from 0, so a castle with 5 stages has stage 4 as its last.
        int last = castle.getColor(0) - 1;
        for (int stage = 0; stage < last; stage++) {
            assertTrue(progress.canAccess(castle, stage));
            // Checked on every round, so the last stage stays shut until the final earlier stage
            // is marked.
            assertFalse(progress.canAccess(castle, last));
            progress.markCompleted(stage);
        }
        assertTrue(progress.canAccess(castle, last));
    }

    @Test
    public void skipsAreCountedPerCastle() throws IOException {
        CastleRenderer first = castle(0), second = castle(1);
        progress.load(first);
        progress.markHintUsed(0);
        progress.markHintUsed(1);
        // Runs the work queued on the main looper before the castle changes, so anything the store
        // posted there is done first.
        shadowOf(Looper.getMainLooper()).idle();
        progress.load(second);
        // The second castle starts at none, even though the first already has two.
        assertEquals(0, progress.countHintsUsed(second.getColor(0)));
        progress.markHintUsed(0);
        shadowOf(Looper.getMainLooper()).idle();
        progress.load(first);
        // Loading the first castle again brings back its two hints, unchanged by the one marked on
        // the second.
        assertEquals(2, progress.countHintsUsed(first.getColor(0)));
        progress.load(second);
        assertEquals(1, progress.countHintsUsed(second.getColor(0)));
    }
}
