package com.ixlelor.mysterycastle;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.ixlelor.render.IconPainter;
import com.ixlelor.render.SpriteReader;
import com.ixlelor.render.TickTimer;

import java.io.IOException;

/**
 * Draws the castle's sprites and animated layers. Loads sprites into
 * {@link IconPainter} instances, keeps the palette recorded in the castle
 * definition, and exposes a frame tick via {@link #advance(int)}.
 */
public class CastleRenderer implements CastleConstants {

    /**
     * Passed to frameTimer.setValues; frameTimer.value indexes the four tintBitmaps, so every
     * entry stays within 0..3.
     */
    private static final int[] TRANSITION_TABLE = { 0, 0, 0, 1, 2, 3, 1, 0,
            0, 0, 2, 1, 3, 1, 2 };

    public static final int[] ANIMATION_FRAMES = { 5, 6, 7 };

    /** Sprite palette for the current castle. */
    private IconPainter[] sprites;
    /** Alternate sprites for slot 5, chosen by the flash timer. */
    private IconPainter[] castleSprites;
    /** Alternate sprites for slot 6, chosen by the glow timer. */
    private IconPainter[] stateSprites;
    /** Sprite used to draw the layer frames. */
    private IconPainter baseSprite;
    /** Masks used for buffered drawing. */
    private Bitmap[] tintBitmaps;
    private Paint paint;
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private Rect bounds;
    private Layer[] layers;
    private int layerCount;
    private TickTimer flashTimer;
    private TickTimer glowTimer;
    /** Cycles through the tint bitmaps. */
    private TickTimer frameTimer;
    /** Map layer slot index → active layer record. */
    private int[] layerMap;
    /** Remaining time per slot until its layer's next cycle. */
    private int[] layerTimers;
    /** Palette colors read from the castle definition. */
    private int[] colors;
    /** Index of the loaded castle, -1 before any is loaded. */
    public int castleIndex;

    public CastleRenderer() {
        // Slots 0 to 6 come from loadCastle and slots 7 to 9 from loadCommon.
        sprites = new IconPainter[10];
        // Index 0 of this and stateSprites stays null; drawLayer uses the plain slot sprite when
        // its timer reads 0.
        castleSprites = new IconPainter[6];
        stateSprites = new IconPainter[6];
        tintBitmaps = new Bitmap[4];
        // readLayers fills this in order, so a layer blob may hold at most 16 records.
        layers = new Layer[16];
        flashTimer = new TickTimer();
        glowTimer = new TickTimer();
        frameTimer = new TickTimer();
        castleIndex = -1;
    }

    private IconPainter loadSprite(SpriteReader sr) throws IOException {
        return Layout.createPainter(sr, 72, 72);
    }

    public int getColor(int idx) {
        return colors[idx];
    }

    /**
     * Values at or beyond layerCount are ignored; a valid value restarts the slot's timer with a
     * fresh duration. Needs assignLayers to have run first.
     */
    public void setLayerFrame(int layerSlot, int value) {
        if (value < layerCount) {
            layerMap[layerSlot] = value;
            layerTimers[layerSlot] = layers[value].getDuration();
        }
    }

    /**
     * Pass rebuild only when a castle is already loaded, since it releases sprites that must
     * exist.
     */
    public void loadCastle(AssetManager am, int castle, boolean rebuild)
            throws IOException {
        if (rebuild) {
            for (int i = 0; i < 7; i++) {
                sprites[i].release();
                sprites[i] = null;
            }
            baseSprite.release();
            baseSprite = null;
            IconPainter.release(castleSprites);
            IconPainter.release(stateSprites);
        }
        SpriteReader sr = Layout.openAsset(am, "castle" + castle + "t.bin",
                "castle" + castle + "t_s.bin");
        // Only slots 0 to 6 are replaced; slots 7 to 9 from loadCommon survive a castle change.
        for (int i = 0; i < 7; i++) {
            sprites[i] = loadSprite(sr);
        }
        sr.close();
        sr = Layout.openAsset(am, "castle" + castle + "a.bin",
                "castle" + castle + "a_s.bin");
        // Sprites are read in sequence, so this order must match the file: base sprite, five
        // castle sprites, then five state sprites.
        baseSprite = loadSprite(sr);
        for (int i = 1; i < 6; i++) {
            castleSprites[i] = loadSprite(sr);
        }
        for (int i = 1; i < 6; i++) {
            stateSprites[i] = loadSprite(sr);
        }
        sr.close();
        // Set last, so a failed load leaves the previous index in place.
        castleIndex = castle;
    }

    /**
     * Load bitmaps shared between castle tiers.
     */
    public void loadCommon(Resources res) throws IOException {
        // Must run before drawBuffered, which needs the buffer, bounds and paint created here.
        SpriteReader sr = Layout.openResource(res, ResourceIds.common,
                ResourceIds.common_s);
        for (int i = 7; i < 10; i++) {
            sprites[i] = loadSprite(sr);
        }
        sprites[9].setXferMode(PorterDuff.Mode.DARKEN);
        for (int i2 = 0; i2 < 4; i2++) {
            Bitmap tintBmp = sr.readBitmapAtDensity();
            // setPixels needs a mutable bitmap, hence the mutable ARGB_8888 copy.
            tintBmp = tintBmp.copy(Bitmap.Config.ARGB_8888, true);
            int width = tintBmp.getWidth();
            int height = tintBmp.getHeight();
            int pixelCount = width * height;
            int[] pixels = new int[pixelCount];
            tintBmp.getPixels(pixels, 0, width, 0, 0, width, height);
            // Move the red channel into the alpha channel to build a mask.
            while (--pixelCount >= 0) {
                // E.g. 0xFF804020 becomes 0x80402000: alpha 0x80 comes from red, and the old alpha
                // is dropped.
                pixels[pixelCount] <<= 8;
            }
            tintBmp.setPixels(pixels, 0, width, 0, 0, width, height);
            tintBitmaps[i2] = tintBmp;
            // Only the first mask sets bounds, so all four masks must share its size.
            if (bounds == null) {
                bounds = new Rect(0, 0, width, height);
            }
        }
        sr.close();
        buffer = Layout.getScratchBitmap();
        bufferCanvas = new Canvas(buffer);
        paint = new Paint();
        // DST_IN keeps buffer pixels only where the mask has alpha, scaled by that alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // flashTimer.value and glowTimer.value index the 6-entry castleSprites and stateSprites,
        // so they must stay below 6.
        flashTimer.setLength(6, 200);
        glowTimer.setLength(6, 150);
        frameTimer.setValues(TRANSITION_TABLE, 100);
    }

    /**
     * A mode 0 layer bound to actor replaces the sprite with a baseSprite frame, and a mode 1
     * layer draws its frame over the sprite; a negative layer frame falls back to the plain
     * sprite.
     */
    public void drawLayer(Canvas canvas, int layerSlot, int frame, int x, int y,
                          int actor) {
        IconPainter sprite = sprites[layerSlot];
        if (layerSlot == 5) {
            if (flashTimer.value != 0) {
                sprite = castleSprites[flashTimer.value];
            }
        } else if (layerSlot == 6) {
            if (glowTimer.value != 0) {
                sprite = stateSprites[glowTimer.value];
            }
        } else if (layerSlot == 8) {
            // Slot 8 is drawn on top of frame 3 of slot 0.
            drawLayer(canvas, 0, 3, x, y, -1);
        }
        // Matches only a layer whose type equals the slot number; an actor outside layerMap, like
        // the -1 above, gets none.
        Layer layerComponent = findLayer(layerSlot, actor);
        int layerSlot2;
        // Mode 0 replaces the sprite only while the layer yields a frame; a negative frame falls
        // through to the plain sprite.
        if (layerComponent != null && layerComponent.mode == 0
                && (layerSlot2 = layerComponent.getValueAt(
                        layerTimers[actor])) >= 0) {
            baseSprite.draw(canvas, x, y, layerSlot2);
            return;
        }
        sprite.draw(canvas, x, y, frame);
        if (layerComponent == null || layerComponent.mode != 1) {
            return;
        }
        // Mode 1 puts its frame over the sprite just drawn.
        layerSlot2 = layerComponent.getValueAt(layerTimers[actor]);
        if (layerSlot2 >= 0) {
            baseSprite.draw(canvas, x, y, layerSlot2);
        }
    }

    /**
     * Draws the slot into the scratch buffer with actor 0, masks it with the current tint bitmap,
     * then copies the on-screen part to canvas moved by (posX, posY).
     */
    public void drawBuffered(Canvas canvas, int layerSlot, int frame, int posX, int posY,
                              int centerX, int centerY) {
        // A 120-wide mask centred on x 200 gets left 140.
        int left = centerX - (bounds.width() >> 1);
        int top = centerY - (bounds.height() >> 1);
        bounds.offsetTo(left, top);
        Rect clipRect = Layout.getScreenRect();
        // Returns when the mask lies fully off screen; otherwise intersect narrows clipRect to the
        // overlap used below.
        if (!clipRect.intersect(bounds)) {
            return;
        }
        // Clearing to transparent keeps the previous draw out of the mask.
        buffer.eraseColor(0);
        drawLayer(bufferCanvas, layerSlot, frame, 0, 0, 0);
        bufferCanvas.drawBitmap(tintBitmaps[frameTimer.value], left, top, paint);
        Rect destRect = new Rect(clipRect);
        destRect.offset(posX, posY);
        // clipRect is the source area in the buffer; destRect is that area moved by (posX, posY).
        canvas.drawBitmap(buffer, clipRect, destRect, null);
    }

    /**
     * Parse the palette and the layer definitions from a sprite file. The
     * definitions are stored in a compact binary format.
     */
    public void readLayers(SpriteReader sr) throws IOException {
        sr.skip(1);
        colors = sr.readIntArray();
        byte[] blob = sr.readBlock();
        // Restarting at 0 replaces all records from an earlier call.
        layerCount = 0;
        int off = 0;
        int len = blob.length;
        // Each record: a length byte counting its 6 header bytes, five
        // header values, then the keyframe bytes.
        while (off < len) {
            // Bytes are signed and each length byte must be at least 6. A length of 9 gives 3
            // keyframes; header bytes 2 and 5 give extraDelay 200 and frameDelay 100.
            int frameCount = blob[off] - 6;
            int type = blob[off + 1];
            int variant = blob[off + 2];
            int extraDelay = blob[off
                    + 3] * 100;
            int mode = blob[off + 4];
            int frameDelay = blob[off + 5]
                    * 20;
            byte[] frames = new byte[frameCount];
            int i = 0;
            for (off += 6; i < frameCount; i++) {
                frames[i] = blob[off];
                off++;
            }
            layers[layerCount++] = new Layer(this, type, variant, extraDelay, mode,
                    frameDelay, frames);
        }
    }

    /**
     * Bind each slot to the last layer definition whose variant matches the
     * slot's value in the array selected by the layer's type.
     */
    public void assignLayers(byte[] defIndex, byte[] types, byte[] defSlot) {
        // defIndex sets the slot count; types and defSlot must be at least as long.
        int i = defIndex.length;
        layerMap = new int[i];
        layerTimers = new int[i];
        while (--i >= 0) {
            int i2 = layerCount;
            int i3 = -1;
            while (true) {
                i2--;
                if (i2 < 0) {
                    break;
                }
                Layer layer = layers[i2];
                if ((layer.type == 0
                        && layer.variant == defIndex[i])
                        || (layer.type == 1
                        && layer.variant == types[i])
                        || (layer.type == 2
                        && layer.variant == defSlot[i])) {
                    i3 = i2;
                    break;
                }
            }
            if (i3 >= 0) {
                layerMap[i] = i3;
                layerTimers[i] = layers[i3].getDuration();
            } else {
                // Unmatched slots get -1, and advance, hasActiveLayer and findLayer then skip
                // them.
                layerMap[i] = -1;
                layerTimers[i] = 0;
            }
        }
    }

    /**
     * True if any layer slot holds a layer of mode 1.
     */
    public boolean hasActiveLayer() {
        int i = layerMap.length;
        while (true) {
            i--;
            if (i < 0) {
                break;
            }
            int i2 = layerMap[i];
            if (i2 >= 0 && layers[i2].mode == 1) {
                return true;
            }
        }
        return false;
    }

    public int getOpaqueColor(int idx) {
        // Forces full alpha: 0x00336699 becomes 0xFF336699.
        return 0xff000000 | colors[idx];
    }

    /**
     * Null for an actor outside layerMap, an unbound slot, or a bound layer of another type.
     */
    public Layer findLayer(int type, int actorId) {
        Layer layer = null;
        if (actorId >= 0 && actorId < layerMap.length) {
            int defIdx = layerMap[actorId];
            if (defIdx >= 0) {
                Layer candidate = layers[defIdx];
                if (candidate.type == type) {
                    layer = candidate;
                }
            }
        }
        return layer;
    }

    /**
     * Draw slot 2, drawing it a second time with the given tint when the
     * tint is non-zero.
     */
    public void drawOverlay(Canvas canvas, int frame, int x, int y,
                             int actor, int tint) {
        // A type 2 layer with a non-negative frame swaps in baseSprite at that frame.
        IconPainter overlaySprite = sprites[2];
        Layer layer = findLayer(2, actor);
        if (layer != null) {
            int newFrame = layer.getValueAt(layerTimers[actor]);
            if (newFrame >= 0) {
                frame = newFrame;
                overlaySprite = baseSprite;
            }
        }
        overlaySprite.draw(canvas, x, y, frame);
        if (tint != 0) {
            overlaySprite.setTint(tint);
            overlaySprite.drawTinted(canvas, x, y, frame);
        }
    }

    /**
     * Advance the timers by dt; slots whose timer ran out either drop their
     * mode 1 layer or start the layer's next cycle.
     */
    public void advance(int dt) {
        flashTimer.advance(dt);
        glowTimer.advance(dt);
        frameTimer.advance(dt);
        int i = layerMap.length;
        while (true) {
            i--;
            if (i < 0) {
                return;
            }
            int i2 = layerMap[i];
            if (i2 >= 0) {
                layerTimers[i] -= dt;
                if (layerTimers[i] <= 0) {
                    Layer layer = layers[i2];
                    if (layer.mode == 1) {
                        // Mode 1 layers play once: the slot is unbound and later calls skip it.
                        layerMap[i] = -1;
                    } else {
                        // Leftover time carries over: timer 20 with dt 50 reaches -30, and a 400
                        // cycle leaves 370.
                        layerTimers[i] += layer.getDuration();
                    }
                }
            }
        }
    }

}
