/*
 * Draws and measures text in one of two modes fixed by the constructor: glyph rectangles copied
 * out of an atlas bitmap read from a resource, or a Typeface drawn through a Paint, with a null
 * typeface marking atlas mode. In both modes the y given to the drawing methods is the top of the
 * line, not the baseline. wrapLines turns a string into an int array of lines that the drawWrapped
 * methods walk, optionally revealing only the first characters and drawing only lines inside a
 * vertical window.
 */
package com.ixlelor.render.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.ixlelor.render.SpriteReader;

import java.io.IOException;

/**
 * Draws text either from a bitmap font atlas or with a Typeface.
 */
public final class BitmapFont {

    public static final char[] LETTERS = "ABCEDFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    /**
     * Multiplies atlas glyph sizes, advances and gaps, and line spacing and max height in both
     * modes; 1 draws glyphs at their atlas pixel size.
     */
    private float scale = 1;
    private int maxHeight;
    private int spacing;
    private int spaceWidth;
    private int lineGap;
    private int defaultWidth;  // default char width if char not found
    private int lineHeight;
    /**
     * Slots form an open-addressed hash table searched by indexOfChar, and glyphX, glyphY,
     * advance, glyphH and glyphOffY are indexed by the same slot.
     */
    private char[] charIds; // array positions are glyph ids
    private short hashMask;
    private int charCount;
    private int[] glyphX;
    private int[] glyphY;
    private int[] advance;
    private int[] glyphH;
    private int[] glyphOffY;
    private Bitmap atlas;
    private Paint paint;
    private Typeface typeface;
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    /**
     * When nonzero, characters listed in breakChars, or all characters if breakChars is null, draw
     * and advance at fallbackWidth; 0x02 centers a narrower glyph in that width, 0x03 right-aligns
     * it, and other values keep it at the left.
     */
    private int align = 0;
    private int fallbackWidth;
    private char[] breakChars = null;

    public BitmapFont(Resources resources, int resId, boolean asMask) throws IOException {
        this(resources, resId, asMask, 0);
    }

    /**
     * Reads in a fixed order: one ignored value, spacing, spaceWidth, lineGap, defaultWidth,
     * lineHeight, the character string, hashMask, five values per glyph, then the image length and
     * bytes.
     */
    public BitmapFont(Resources resources, int resId, boolean asMask, int sizeEstimate) throws IOException {
        SpriteReader sr = SpriteReader.openResource(resources, resId);
        sr.read(); // unused
        spacing = sr.readByte();
        spaceWidth = sr.read();
        lineGap = sr.read();
        defaultWidth = sr.read();
        lineHeight = sr.read();
        fallbackWidth = defaultWidth;
        String letters = sr.readUTF();
        charIds = letters.toCharArray();
        hashMask = sr.readShort();
        charCount = charIds.length;
        glyphX = new int[charCount];
        glyphY = new int[charCount];
        advance = new int[charCount];
        glyphH = new int[charCount];
        glyphOffY = new int[charCount];
        for (int i = 0; i < charCount; i++) {
            glyphX[i] = sr.readShort();
            glyphY[i] = sr.readShort();
            // Advance and height are masked to 0 to 255, while the vertical offset keeps its sign.
            advance[i] = sr.readByte() & 255;
            glyphH[i] = sr.readByte() & 255;
            glyphOffY[i] = sr.readByte();
        }
        // maxHeight is the largest offset plus height among the letters present; e.g. offset 2
        // with height 18 and offset 0 with height 22 give 22.
        for (int i = 0; i < LETTERS.length; i++) {
            int index = indexOfChar(LETTERS[i]);
            if (index >= 0) {
                int h = glyphOffY[index] + glyphH[index];
                if (h > maxHeight) {
                    maxHeight = h;
                }
            }
        }
        // With sizeEstimate 0, as the three-argument constructor passes, the length is the stored
        // short read as unsigned, so a stored -1 gives 65535; a nonzero estimate is combined with
        // it by bitwise OR.
        byte[] atlasBuffer = new byte[(sr.readShort() & 65535) | sizeEstimate];
        sr.readFully(atlasBuffer);
        sr.close();
        atlas = BitmapFactory.decodeByteArray(atlasBuffer, 0, atlasBuffer.length);
        // An ALPHA_8 copy keeps only coverage, so Canvas draws the glyphs in the color set through
        // setColor.
        if (asMask) {
            atlas = atlas.copy(Bitmap.Config.ALPHA_8, false);
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    public BitmapFont(BitmapFont bf) {
        spacing = bf.spacing;
        spaceWidth = bf.spaceWidth;
        lineGap = bf.lineGap;
        maxHeight = bf.maxHeight;
        defaultWidth = bf.defaultWidth;
        lineHeight = bf.lineHeight;
        fallbackWidth = defaultWidth;
        // Glyph tables and the atlas are shared with bf, not copied; only the Paint is new, so
        // setColor on the copy leaves bf unchanged. scale, align and breakChars start from their
        // defaults.
        charIds = bf.charIds;
        hashMask = bf.hashMask;
        charCount = bf.charCount;
        glyphX = bf.glyphX;
        glyphY = bf.glyphY;
        advance = bf.advance;
        glyphH = bf.glyphH;
        glyphOffY = bf.glyphOffY;
        atlas = bf.atlas;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    /**
     * Base for typeface mode: the glyph arrays and atlas stay null, and the measuring and drawing
     * paths test typeface before using them.
     */
    private BitmapFont(Typeface typeface, int style) {
        this.typeface = Typeface.create(typeface, style);
        paint = new Paint();
        paint.setTypeface(this.typeface);
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);
    }

    public BitmapFont(Typeface typeface, int style, int textSize) {
        this(typeface, style);
        paint.setTextSize(textSize);
        int ascent = paint.getFontMetricsInt().ascent;
        int descent = paint.getFontMetricsInt().descent;
        int top = paint.getFontMetricsInt().top;
        int fmLeading = paint.getFontMetricsInt().leading;
        int fmBottom = paint.getFontMetricsInt().bottom;
        // ascent and top are negative, so ascent -20, descent 5, top -22, bottom 6 and leading 0
        // give lineHeight 25, lineGap 28 and maxHeight 20.
        lineHeight = descent - ascent;
        lineGap = fmLeading + fmBottom - top;
        maxHeight = -ascent;
    }

    /**
     * In atlas mode a space gives spaceWidth, a known glyph its advance and an unknown one
     * fallbackWidth, and align switches covered non-space characters to fallbackWidth, all times
     * scale; typeface widths come from the paint and ignore scale.
     */
    private float charAdvance(char c) {
        boolean align = (this.align != 0);
        if (align && breakChars != null) {
            int i = breakChars.length;
            boolean found = false;
            while (--i >= 0) {
                if (breakChars[i] == c) {
                    found = true;
                    break;
                }
            }
            align = found;
        }
        if (typeface == null) {
            float result = spaceWidth;
            if (c != ' ') {
                int index = indexOfChar(c);
                result = index < 0 ? fallbackWidth : advance[index];
                if (align) {
                    result = fallbackWidth;
                }
            }
            return result * scale;
        } else {
            return paint.measureText(new char[]{c}, 0, 1);
        }
    }

    private float drawChar(Canvas canvas, char c, float x, float y, Paint paint) {
        if (typeface == null) {
            // The gap after each atlas character; a positive spacing never drops below one pixel,
            // so spacing 1 at scale 0.4 still gives 1.
            float delta = spacing * scale;
            if (spacing > 0 && delta < 1) {
                delta = 1;
            }
            if (c == ' ') {
                x += spaceWidth * scale;
            } else {
                int index = indexOfChar(c);
                if (index < 0) { // not found
                    x += fallbackWidth * scale;
                } else {
                    int width = advance[index];
                    boolean align = (this.align != 0);
                    if (align && breakChars != null) {
                        int i = breakChars.length;
                        boolean found = false;
                        while (--i >= 0) {
                            if (breakChars[i] == c) {
                                found = true;
                                break;
                            }
                        }
                        align = found;
                    }
                    int h = glyphH[index];
                    int sx = glyphX[index];
                    int sy = glyphY[index];
                    y += glyphOffY[index] * scale;
                    float localDx = 0;
                    // localDx shifts a fixed-width glyph inside fallbackWidth: with fallbackWidth
                    // 20 and a 12-pixel glyph, 0x02 gives 4 and 0x03 gives 8.
                    if (align) {
                        localDx = fallbackWidth - width;
                        switch (this.align) {
                            case 0x02:
                                localDx *= 0.5f;
                                break;
                            case 0x03:
                                break;
                            default:
                                localDx = 0;
                        }
                    }
                    srcRect.set(sx, sy, sx + width, sy + h);
                    dstRect.set(x + localDx,
                            y,
                            x + localDx + width * scale,
                            y + h * scale);
                    canvas.drawBitmap(atlas, srcRect, dstRect, paint);
                    x = align ? x + fallbackWidth * scale : x + width * scale;
                }
            }
            return x + delta;
        } else {
            // The top-of-line y becomes a baseline by subtracting the negative ascent; x comes
            // back as passed, and drawRange draws typeface text with one drawText call instead.
            y -= paint.getFontMetricsInt().ascent;
            canvas.drawText(new char[]{c}, 0, 1, x, y, paint);
            return x;
        }
    }

    private void drawChars(Canvas canvas, char[] chars, float x, int y, Paint paint) {
        drawRange(canvas, chars, 0, chars.length, x, y, paint);
    }

    /**
     * Atlas mode chains drawChar so each character begins where the last one ended, plus the gap;
     * typeface mode draws the whole run at once.
     */
    private void drawRange(Canvas canvas, char[] text, int start, int count, float xStart, int y, Paint paint) {
        if (typeface == null) {
            float x = xStart;
            for (int i = start; i < start + count; i++) {
                x = drawChar(canvas, text[i], x, y, paint);
            }
        } else {
            canvas.drawText(text, start, count, xStart, y - paint.getFontMetricsInt().ascent, paint);
        }
    }

    /**
     * Bits of align pick the anchor: 8 puts x at the right edge and 2 at the center, 0x20 puts y
     * at the bottom and 1 at the middle; e.g. align 2 with a 100-pixel string moves x left by 50.
     */
    private void drawAligned(Canvas canvas, char[] text, int x, int y, int align, Paint paint) {
        if ((align & 0x2b) > 0) {
            int w = (int) measureRange(text, 0, text.length);
            int h = (int) (lineHeight * scale);
            if ((align & 8) > 0) {
                x -= w;
            } else if ((align & 2) > 0) {
                x -= w / 2;
            }
            if ((align & 0x20) > 0) {
                y -= h;
            } else if ((align & 1) > 0) {
                y -= h / 2;
            }
        }
        drawRange(canvas, text, 0, text.length, x, y, paint);
    }

    /**
     * Starts at codepoint & hashMask and probes forward, wrapping to slot 0, through at most
     * charCount + 1 slots before returning -1; e.g. with hashMask 63, 'A' (65) starts at slot 1.
     */
    private int indexOfChar(int codepoint) {
        int index = codepoint & hashMask;
        int retries = charCount;
        while (true) {
            if (index >= charCount) {
                index = 0;
            }
            char c = charIds[index];
            if (c == codepoint) {
                return index;
            }
            if (retries == 0) {
                return -1;
            }
            index++;
            retries--;
        }
    }

    public float measure(String s) {
        return measureRange(s.toCharArray(), 0, s.length());
    }

    /**
     * Adds each advance plus a gap between characters but not after the last; e.g. advances 10, 12
     * and 10 with a gap of 2 give 36.
     */
    public float measureRange(char[] buf, int start, int count) {
        int i;
        float w = 0;
        float delta;
        if (typeface == null) {
            delta = spacing * scale;
            if (spacing > 0 && delta < 1) {
                delta = 1;
            }
            i = count;
            while (--i >= 0) {
                w += charAdvance(buf[start]);
                if (i != 0) {
                    w += delta;
                }
                ++start;
            }
        } else {
            w = paint.measureText(buf, start, count);
        }
        return w;
    }

    public int getLineSpacing() {
        return (int) (lineGap * scale);
    }

    /**
     * e.g. a layout designed 480 wide on a 720-pixel screen gives scale 1.5.
     */
    public void setScaleByWidth(float naturalWidth, int realWidth) {
        scale = realWidth / naturalWidth;
    }

    /**
     * Takes the larger of the width ratio and the height ratio; e.g. a width ratio of 1.5 with
     * realHeight 40 and lineHeight 20 gives scale 2.
     */
    public void setScaleToFit(float naturalWidth, int realWidth, int realHeight) {
        scale = realWidth / naturalWidth;
        float scaleY = (float) realHeight / lineHeight;
        if (scale < scaleY) { // scale too large on y
            scale = scaleY;
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void drawNumber(Canvas canvas, int num, int x, int y, int align) {
        drawAligned(canvas, Integer.toString(num).toCharArray(), x, y, align, paint);
    }

    /**
     * centerX is used as the left edge and baseY as the line top; nothing is centered.
     */
    public void drawText(Canvas canvas, String s, int centerX, int baseY) {
        drawChars(canvas, s.toCharArray(), centerX, baseY, paint);
    }

    public void drawTextAligned(Canvas canvas, String s, int x, int y, int align) {
        drawAligned(canvas, s.toCharArray(), x, y, align, paint);
    }

    public void drawWrapped(Canvas canvas, String s, int[] lines, int baseX, int baseY, int align) {
        drawWrappedColored(canvas, s, lines, null, -1, 0, 0, baseX, baseY, align, paint);
    }

    public void drawWrappedAt(Canvas canvas, String text, int[] lines, int charCount,
                              int skipTop, int skipBottom, int baseX, int baseY, int align) {
        drawWrappedColored(canvas, text, lines, null, charCount, skipTop, skipBottom, baseX, baseY, align, paint);
    }

    /**
     * Walks the wrapLines array after its two-value header, four values per line, until the -1
     * marker, the array end or the revealed characters run out. charCount counts characters from
     * the text start, skipTop and skipBottom set the visible window, and colors[n] colors line n.
     */
    public void drawWrappedColored(Canvas canvas, String text, int[] lines, int[] colors, int charCount,
                                   int skipTop, int skipBottom, int baseX, int baseY, int align, Paint paint) {
        if (charCount < 0) {
            charCount = text.length();
        }
        char[] buf = text.toCharArray();
        int i = 2;
        int n = 0;
        while (charCount > 0 && i < lines.length) {
            int w = lines[i++];
            int y = lines[i++];
            if (w < 0) { // end of line list
                break;
            }
            int ofs = lines[i++];
            int len = lines[i++];
            if (len > charCount) {
                len = charCount;
            }
            // A line whose bottom is above skipTop is not drawn but still uses up its revealed
            // characters; skipBottom 0 means no lower limit.
            if (y + getLineSpacing() < skipTop) {
                // not yet visible, but its characters are revealed
                charCount -= len;
            } else if (skipBottom > 0 && y >= skipTop + skipBottom) {
                // beyond end of visible range
                break;
            } else {
                int dx = baseX;
                // Only align 2 changes placement, centering each line on baseX by half its own
                // width; lines are drawn shifted up by skipTop.
                if (align == 2) {
                    dx -= w >> 1;
                }
                if (colors != null && n < colors.length) {
                    paint.setColor(colors[n]);
                }
                drawRange(canvas, buf, ofs, len, dx, y + baseY - skipTop, paint);
                charCount -= len;
            }
            ++n; // line number
        }
    }

    /**
     * Splits text into lines. Returns the widest line width, the total height
     * and then width, y, start and length per line, ended by -1.
     */
    public int[] wrapLines(String text, int width) {
        int n = 0;
        int w = 0;
        // 512 ints hold the header, four values per line and the -1 marker, room for 127 lines.
        int[] buf = new int[512];
        int maxCursor = 0;      // start of the current line
        int cursor = 0;
        int lastChar = 0;       // last non-space char seen
        int lineX = 2;
        boolean flush = false;
        boolean done = false;
        int y = 0;
        int old = 0;            // start of the next line
        int wrapCursor = -1;    // last char of the current line
        boolean newLine = false;
        while (true) {
            if (flush) {
                // No break point in this line, so it ends just before the current character, which
                // starts the next line.
                if (wrapCursor < maxCursor) {
                    wrapCursor = cursor - 1;
                    old = cursor;
                }
                w = (int) measure(text.substring(maxCursor, wrapCursor + 1));
                buf[lineX++] = w;
                buf[lineX++] = y;
                buf[lineX++] = maxCursor;
                buf[lineX++] = wrapCursor + 1 - maxCursor;
                if (w > n) {    // widest line so far
                    n = w;
                }
                y += getLineSpacing();
                flush = false;
                maxCursor = old;
                newLine = true;
            }
            if (newLine) {
                cursor = maxCursor;
                newLine = false;
            }
            if (done) {
                buf[0] = n;
                buf[1] = y;
                buf[lineX] = -1;
                return buf;
            }
            // cursor scans from the line start maxCursor, and wrapCursor remembers the last
            // character before a space, where the line may break.
            char c = text.charAt(cursor);
            if (c == '<') { // markup tag to be parsed
                // A tag in mid-line ends the line at its last non-space character and starts the
                // next line at the tag.
                if (maxCursor < cursor) {
                    old = cursor;
                    wrapCursor = lastChar;
                    flush = true;
                    continue;
                }
                // tag at beginning of line
                int end = text.indexOf('>', cursor + 1);
                String tag = text.substring(cursor + 1, end);
                // brk adds one extra line spacing, leaving an empty line; other tags are skipped.
                if (tag.equals("brk")) {
                    y += getLineSpacing();
                }
                maxCursor = end + 1;
                cursor = end; // continue after '>'
            } else if (c == ' ') {
                if (maxCursor == cursor) {  // skip leading space
                    maxCursor = cursor + 1;
                    wrapCursor = cursor;
                } else {
                    wrapCursor = lastChar;
                }
            } else {
                // Once the text so far exceeds width, the line breaks after wrapCursor and the
                // following space is skipped. e.g. width 45 with 10-pixel characters: in 'ab cd'
                // the 'd' reaches 50, giving lines 'ab' and 'cd'. A width of 0 or less never
                // breaks.
                w = (int) measure(text.substring(maxCursor, cursor + 1));
                lastChar = cursor;
                if (width > 0 && w > width) {
                    old = wrapCursor + 1;
                    flush = true;
                    continue;
                }
            }
            ++cursor;
            // At the end the last line is flushed up to its last non-space character, and then the
            // header is filled with the widest line and total height.
            if (cursor >= text.length()) {
                wrapCursor = lastChar;
                done = true;
                flush = true;
            }
        }
    }

    public int getMaxHeight() {
        return (int) (maxHeight * scale);
    }

}
