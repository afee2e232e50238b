/*
 * Tests SpriteReader on packed resource and asset files under Robolectric. Each test opens a fresh
 * reader, walks the file with read calls in a fixed order, and usually ends by checking that
 * read() returns -1, so every byte was consumed. In the castle file, earlier blocks give the sizes
 * of later ones: the first colour entry is passed as the name count, and the two prefixed string
 * tables set the lengths of the two blocks after them. The image and sound tests compare cut
 * pixels and written files against what the same reader yields uncut or unextracted.
 */
package com.ixlelor.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixlelor.mysterycastle.ResourceIds;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpriteReaderTest {

    /**
     * Robolectric's application supplies the resources, assets and files directory that every test
     * reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aStringTableIsReadToItsEnd() throws IOException {
        SpriteReader reader = SpriteReader.openResource(app.getResources(), ResourceIds.misc);
        String[] misc = reader.readStringArrayPrefixed(false);
        assertTrue(misc.length > 0 && !misc[0].isEmpty());
        assertEquals(-1, reader.read());
    }

    // in the order of CastleScreen.startEpisode and GameView.loadAssets
    @Test
    public void aCastleFileIsReadBlockByBlockToItsEnd() throws IOException {
        SpriteReader reader = SpriteReader.openAsset(app.getAssets(), "castle0d.bin");
        reader.skip(1);
        int[] colours = reader.readIntArray();
        reader.skip(6);
        // The first value of the colour array is passed as the number of names to read.
        String[] names = reader.readStringArray(colours[0], true);
        String[] cards = reader.readStringArrayPrefixed(true);
        String[] lines = reader.readStringArrayPrefixed(true);
        // Each card and each line owns four bytes in the next block, so 10 cards would give a
        // 40-byte block.
        assertEquals(cards.length * 4, reader.readBlock().length);
        assertEquals(lines.length * 4, reader.readBlock().length);
        reader.skip(1);
        assertEquals(22, reader.readByteArrays(22).length);
        // The final block is a RIFF container, which starts with those four ASCII bytes.
        assertEquals("RIFF", new String(reader.readBlock(), 0, 4));
        assertEquals(-1, reader.read());
        assertTrue(names.length > 0 && !names[names.length - 1].isEmpty());
    }

    @Test
    public void aWideImageIsCutToTheMiddleOfItsWidth() throws IOException {
        Bitmap full = SpriteReader.openResource(app.getResources(), ResourceIds.ui).readBitmap(750, 480, false);
        // The full image is 750 wide, so cutting to 100 with mode 2 keeps columns 325 to 424: (750
        // - 100) / 2 = 325.
        Bitmap cut = SpriteReader.openResource(app.getResources(), ResourceIds.ui).readBitmapFit(100, 480, 2);
        assertEquals(100, cut.getWidth());
        for (int x = 0; x < 100; x += 3) {
            // Every third column of the middle row is sampled, so cut column x must equal full
            // column 325 + x.
            assertEquals(full.getPixel(325 + x, 240), cut.getPixel(x, 240));
        }
    }

    @Test
    public void soundBlocksBecomeNumberedFiles() throws IOException {
        SpriteReader reader = SpriteReader.openResource(app.getResources(), ResourceIds.sound);
        // Twenty blocks are written as files named 0 to 19 in the "sound" directory.
        reader.extractFrames(app, 20, false);
        assertEquals(-1, reader.read());
        File dir = new File(app.getFilesDir(), "sound");
        assertEquals(20, dir.list().length);
        for (int i = 0; i < 20; i++) {
            assertEquals("RIFF", new String(Files.readAllBytes(new File(dir, "" + i).toPath()), 0, 4));
        }
        // A fresh reader is needed because the first one is already at its end.
        reader = SpriteReader.openResource(app.getResources(), ResourceIds.sound);
        reader.extractFrames(app, 20, true);  // already there: nothing is read
        assertEquals("RIFF", new String(reader.readBlock(), 0, 4));
    }
}
