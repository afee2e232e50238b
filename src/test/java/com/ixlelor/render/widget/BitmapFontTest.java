/*
 * Tests BitmapFont's line wrapping, its drawing of wrapped text, and the line spacing of a font
 * built from a Typeface. wrapLines returns an int array: the widest line and total height first,
 * then groups of four per line, ending where a group starts with a negative value. The second
 * entry of a group is the line's y, and the third and fourth are its start offset and length in
 * the text. The helper turns these into strings so each expected layout can be written as a list.
 */
package com.ixlelor.render.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.ixlelor.mysterycastle.ResourceIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapFontTest {

    private BitmapFont font;
    private int spacing;

    @Before
    public void load() throws IOException {
        // The font is loaded again before every test, and its line spacing is kept as the unit for
        // expected y values and heights.
        font = new BitmapFont(RuntimeEnvironment.getApplication().getResources(), ResourceIds.font, true);
        spacing = font.getLineSpacing();
    }

    // wrapLines as "widest/height" and one "y:text" per line
    private List<String> wrap(String text, int width) {
        int[] lines = font.wrapLines(text, width);
        List<String> out = new ArrayList<>();
        out.add(lines[0] + "/" + lines[1]);
        // The loop stops at the first group whose leading value is negative.
        for (int i = 2; lines[i] >= 0; i += 4) {
            out.add(lines[i + 1] + ":" + text.substring(lines[i + 2], lines[i + 2] + lines[i + 3]));
        }
        return out;
    }

    @Test
    public void linesBreakBetweenWords() {
        // The width is exactly that of "one two", so "three" goes to a second line and the height
        // is two spacings.
        int width = (int) font.measure("one two");
        assertEquals(Arrays.asList(width + "/" + 2 * spacing, "0:one two", spacing + ":three"),
                wrap("one two three", width));
        // a one-letter word is a word too
        width = (int) font.measure("I a");
        assertEquals(Arrays.asList((int) font.measure("am") + "/" + 2 * spacing, "0:I", spacing + ":am"),
                wrap("I am", width));
    }

    @Test
    public void aWordWiderThanTheLineIsCut() {
        int width = (int) font.measure("aaaa");
        // With no space to break at, the eight letters are cut into two lines of four.
        assertEquals(Arrays.asList(width + "/" + 2 * spacing, "0:aaaa", spacing + ":aaaa"), wrap("aaaaaaaa", width));
    }

    @Test
    public void brkEndsTheLineAndLeavesAnEmptyOne() {
        int width = (int) font.measure("three");
        // A width of 0 sets no limit; the marker itself is left out of both lines, and "three"
        // lands on the third line at twice the spacing.
        assertEquals(Arrays.asList(width + "/" + 3 * spacing, "0:one", 2 * spacing + ":three"),
                wrap("one<brk>three", 0));
    }

    @Test
    public void linesScrolledAwayUseUpTheRevealedCharacters() {
        String text = "aaaa bbbb";
        int[] lines = font.wrapLines(text, (int) font.measure("aaaa"));
        Bitmap blank = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Bitmap shown = blank.copy(Bitmap.Config.ARGB_8888, true);
        // the first line is scrolled away with all four characters revealed so far: nothing is left to show
        font.drawWrappedAt(new Canvas(shown), text, lines, 4, spacing + 1, 0, 0, 100, 0);
        assertTrue(shown.sameAs(blank));
        // Revealing all nine characters leaves "bbbb" to draw on the second line, which a
        // one-pixel scroll past the first line keeps in view.
        font.drawWrappedAt(new Canvas(shown), text, lines, 9, spacing + 1, 0, 0, 100, 0);
        assertFalse(shown.sameAs(blank));
    }

    @Test
    public void theLinesOfATypefaceFontDoNotOverlap() {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(48);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Ascent is negative, so descent - ascent is the full glyph height that one line step must
        // cover.
        assertTrue(new BitmapFont(Typeface.SANS_SERIF, Typeface.NORMAL, 48).getLineSpacing()
                >= metrics.descent - metrics.ascent);
    }
}
