/*
 * Checks how CastleRenderer matches layer records to slots and plays their frames. The layers
 * helper builds the head of a castle<i>d.bin in memory and gives it to SpriteReader through a
 * Resources that serves that byte array, so no asset file is used. The first test feeds four
 * records to readLayers and three tables to assignLayers, then reads the result back with
 * findLayer. The second draws two slots through a Canvas that logs only the frame row of each
 * bitmap drawn, advancing 100 ms between rounds, to compare a looping layer with a one-shot layer.
 */
package com.ixlelor.mysterycastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixlelor.render.SpriteReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastleRendererTest {

    // the head of a castle<i>d.bin: an unused block, one colour, then the layer records, each
    // {type, variant, mode, frames...} with no pause and 100 ms a frame
    private static SpriteReader layers(int[]... records) throws IOException {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        for (int[] r : records) {
            // The first byte counts the whole record, itself included. For {2, 1, 0, 1} that is 3
            // + 4 = 7: the length byte, five header bytes and one frame.
            blob.write(new byte[] { (byte) (3 + r.length), (byte) r[0], (byte) r[1], 0, (byte) r[2], 5 });
            for (int i = 3; i < r.length; i++) {
                blob.write(r[i]);
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(2);
        // The records follow their total length in bytes.
        out.writeInt(blob.size());
        blob.writeTo(out);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Any id, the 0 below included, gets a new stream over the same bytes and the entry name
        // layers.
        return SpriteReader.openResource(new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(file.toByteArray());
            }

            @Override
            public String getResourceEntryName(int id) {
                return "layers";
            }
        }, 0);
    }

    @Test
    public void aSlotTakesTheLastMatchingRecord() throws IOException {
        CastleRenderer castle = new CastleRenderer();
        castle.readLayers(layers(new int[] { 2, 1, 0, 1 }, new int[] { 2, 1, 1, 2 }, new int[] { 1, 5, 0, 3 },
                new int[] { 0, 7, 0, 4 }));
        castle.assignLayers(new byte[] { 0, 0, 7, 0 }, new byte[] { 5, 0, 0, 0 }, new byte[] { 1, 1, 0, 0 });
        assertEquals(5, castle.findLayer(1, 0).variant);
        // The two type-2 records share variant 1 and differ only in mode; mode 1 shows that the
        // later one won.
        assertEquals(1, castle.findLayer(2, 1).mode);
        assertEquals(7, castle.findLayer(0, 2).variant);
        assertNull(castle.findLayer(2, 0));
        // Index 3 is 0 in all three tables, and no type gets a layer there.
        for (int type = 0; type < 3; type++) {
            assertNull(castle.findLayer(type, 3));
        }
    }

    // records the frame of every cell drawn (72 x 72 cells in one column)
    private static class Frames extends Canvas {
        final List<Integer> drawn = new ArrayList<>();

        Frames() {
            super(Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            // Cells are 72 px apart in one column, so a source top of 144 logs frame 2.
            drawn.add(src.top / 72);
        }
    }

    @Test
    public void aLayerPlaysOnItsSlotTimerOnceOrOverAgain() throws IOException {
        // Layout.tileSize is static, so it stays 72 for any later test in the same JVM.
        Layout.tileSize = 72;
        CastleRenderer castle = new CastleRenderer();
        castle.loadCastle(RuntimeEnvironment.getApplication().getAssets(), 0, false);
        castle.readLayers(layers(new int[] { 2, 1, 0, 1, 2 }, new int[] { 2, 2, 1, 3 }));
        castle.assignLayers(new byte[2], new byte[2], new byte[] { 1, 2 });
        Frames canvas = new Frames();
        for (int step = 0; step < 3; step++) {
            castle.drawOverlay(canvas, 7, 0, 0, 0, 0);
            castle.drawOverlay(canvas, 7, 0, 0, 1, 0);
            // One frame is 100 ms, so each round moves both timers by one frame. Slot 0 wraps from
            // frame 2 back to 1, while slot 1 runs past its only frame.
            castle.advance(100);
        }
        // slot 0, mode 0: frames 1, 2 and again; slot 1, mode 1: frame 3 once, then its own cell 7
        assertEquals(Arrays.asList(1, 3, 2, 7, 1, 7), canvas.drawn);
    }
}
