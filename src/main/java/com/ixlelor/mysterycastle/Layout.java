package com.ixlelor.mysterycastle;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixlelor.render.IconPainter;
import com.ixlelor.render.SpriteReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * The board of a level: tiles, walls, mechanisms, spawners, the camera and
 * the drawing. The rules of movement are in Actor; the board answers its
 * questions and reacts to its events.
 */
public class Layout {
    /**
     * Index d is a direction: 0 north, 1 east, 2 south, 3 west, matching wall bit 1 << d. y grows
     * downward, so north has dy -1.
     */
    public static final int[] dirDx = { 0, 1, 0, -1 };
    public static final int[] dirDy = { -1, 0, 1, 0 };
    /** Directions allowed after a step in direction d: all but going back. */
    public static final int[] directionMasks = { 11, 7, 14, 13 };
    /** Key-item subtypes in the order of their badges. */
    public static final int[] keyItemOrder = { 11, 12, 13, 14 };

    /**
     * Pixels per tile, set by fitRect. World coordinates use 72 units a tile and are scaled by
     * tileSize / 72.
     */
    public static int tileSize;
    private static boolean small;
    private static Rect area;
    private static IconPainter cursorSprites;

    public int width;
    public int height;
    public byte[] tiles;
    /** The tiles as the level starts; mechanisms revert to them. */
    public byte[] targets;
    /** Last value given to setTileFlag (2 entered, 3 plate down, 8 talk over), -1 none. */
    public byte[] cellTypes;
    /** Wall bits: 1 north, 2 east, 4 south, 8 west. */
    public byte[] cellFlags;
    public boolean animate;
    public boolean bonus;
    public int pauseTicks;
    public int anchor;

    private final CastleScreen screen;
    private final boolean compact;
    private CastleRenderer castle;
    private int level;
    private byte[] frame0;
    private byte[] frame1;
    private byte[] frame2;
    private byte[] decoSlot;
    private byte[] decoFrame;
    /** Per tile id: frame0, frame1, frame2, decoSlot, decoFrame of a changed cell. */
    private byte[] tileArt;
    private byte[] cellGroup;
    private Mechanism[] heads;
    private Mechanism[] records;
    private int[] recordData;
    private SpawnTimer[] spawners;
    private byte[] links;
    private byte[] triggers;
    private boolean[] used;
    private byte[] hints;
    private int marked;
    private boolean scripted;
    private int fade;
    private int fadeTarget;
    private float camX;
    private float camY;
    private float targetX;
    private float targetY;
    private float lookX;
    private float lookY;
    private int originX;
    private int originY;
    private int reserved;
    private int hintItem;
    private int bottom;
    private int clock;

    public Layout(CastleScreen screen, boolean compact) {
        this.screen = screen;
        this.compact = compact;
    }

    /**
     * Ties go to the vertical axis, and (0, 0) gives 2, south. Example: (3, -3) gives 0, and (4,
     * -3) gives 1.
     */
    public static int directionOf(int dx, int dy) {
        if (Math.abs(dy) >= Math.abs(dx)) {
            return dy < 0 ? 0 : 2;
        }
        return dx > 0 ? 1 : 3;
    }

    /** First allowed direction whose neighbour of (x, y) holds tileType, or -1. */
    public static int findTile(Layout b, int tileType, int x, int y, int allowedMask) {
        for (int d = 0; d < 4; d++) {
            int nx = x + dirDx[d];
            int ny = y + dirDy[d];
            // A mask of -1 allows all four directions; cells off the board never match.
            if ((allowedMask & (1 << d)) != 0 && nx >= 0 && ny >= 0 && nx < b.width && ny < b.height
                    && b.tiles[nx + ny * b.width] == tileType) {
                return d;
            }
        }
        return -1;
    }

    public static Actor createActor(Layout b, int effect, int col, int row) {
        Actor actor = Actor.acquire();
        actor.setupAs(7, effect);
        actor.setTile(col, row);
        return actor;
    }

    /** Chooses the tile size for the board area; small tiles read the _s files. */
    public static void fitRect(Rect rect, float densityDpi, boolean wide) {
        area = new Rect(rect);
        int side = wide ? rect.height() : rect.width();
        // At least nine tiles fit along side (the height when wide, else the width), and a tile is
        // at most half the dpi. Example: width 720 and densityDpi 320 give min(80, 160) = 80 px,
        // not small.
        tileSize = Math.min(side / 9, (int) (densityDpi / 2));
        small = tileSize < 48;
    }

    public static int heightOffset(int units) {
        // Integer division rounds down. Example: with tileSize 48, 36 units give 24 px.
        return units * tileSize / 72;
    }

    public static void scaleArray(float[] values) {
        for (int i = values.length; --i >= 0;) {
            values[i] = values[i] * tileSize / 72;
        }
    }

    public static SpriteReader openAsset(AssetManager am, String name, String smallName) throws IOException {
        SpriteReader reader = SpriteReader.openAsset(am, small ? smallName : name);
        reader.setDensity(72, tileSize);
        return reader;
    }

    public static SpriteReader openResource(Resources res, int id, int smallId) {
        SpriteReader reader = SpriteReader.openResource(res, small ? smallId : id);
        reader.setDensity(72, tileSize);
        return reader;
    }

    /** One block: a column of width x height cells (72 units a tile) anchored at (pivotX, pivotY). */
    public static IconPainter cutFrame(SpriteReader reader, int pivotX, int pivotY, int width, int height) throws IOException {
        return reader.readTileSheet(width, height, pivotX, pivotY);
    }

    public static IconPainter createPainter(SpriteReader reader, int width, int height) throws IOException {
        return reader.readTileSheet(width, height, 0, 0);
    }

    /** The board's block of the ui resource: the cursor frames, 72 x 72 cells. */
    public static void load(SpriteReader reader) throws IOException {
        reader.setDensity(72, tileSize);
        cursorSprites = reader.readTileSheet(72, 72, 0, 0);
    }

    public static Bitmap getScratchBitmap() {
        return Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
    }

    public static Rect getScreenRect() {
        return new Rect(0, 0, tileSize, tileSize);
    }

    /*
     * Level file: assets/castle<i>.bin holds one BLOCK (I32 length + bytes) per
     * level, in level order. A level block (u8 unsigned, s8 signed, N = W*H,
     * cell index = x + y*W):
     *   u8 W, u8 H
     *   N tiles, N wall bits (1 N, 2 E, 4 S, 8 W; set on both cells of a wall)
     *   N frame0, N frame1, N frame2 (s8, -1 none): frames of sprite slots 0, 1, 2
     *   N decoSlot (s8, -1 none, 3..9), N decoFrame: one more sprite; slot 4 shimmers
     *   u8 T, T x [tile, frame0, frame1, frame2, decoSlot, decoFrame]: art of a cell
     *       whose tile differs from its starting tile
     *   u8 A, A x [subtype, x, y, dir]: actors
     *   u8 M, M x [group, mode, plateX, plateY, u8 C, C x [x, y, tile]]: mechanisms
     *   u8 S, S x [tile, effect, u16 interval ms, multiplier]: ambient spawners
     *   u8 L, L x [x1, y1, x2, y2]: tunnel and flight links, both ways
     *   u8 K, K x [x, y, event]: script triggers
     *   u8 H, H x [x, y]: hint items
     */
    public void load(AssetManager am, CastleRenderer castle, int level, boolean instantly) throws IOException {
        // Blocks are in level order, and skip passes over the blocks of the earlier levels.
        SpriteReader reader = SpriteReader.openAsset(am, "castle" + castle.castleIndex + ".bin");
        reader.skip(level);
        byte[] d = reader.readBlock();
        reader.close();
        this.castle = castle;
        this.level = level;
        // Width and height are unsigned bytes, so a board is at most 255 x 255 cells.
        width = d[0] & 0xFF;
        height = d[1] & 0xFF;
        int n = width * height;
        int p = 2;
        tiles = Arrays.copyOfRange(d, p, p + n);
        targets = tiles.clone();
        cellFlags = Arrays.copyOfRange(d, p + n, p + 2 * n);
        frame0 = Arrays.copyOfRange(d, p + 2 * n, p + 3 * n);
        frame1 = Arrays.copyOfRange(d, p + 3 * n, p + 4 * n);
        frame2 = Arrays.copyOfRange(d, p + 4 * n, p + 5 * n);
        decoSlot = Arrays.copyOfRange(d, p + 5 * n, p + 6 * n);
        decoFrame = Arrays.copyOfRange(d, p + 6 * n, p + 7 * n);
        p += 7 * n;
        cellTypes = new byte[n];
        cellGroup = new byte[n];
        Arrays.fill(cellTypes, (byte) -1);
        Arrays.fill(cellGroup, (byte) -1);
        castle.assignLayers(frame0, frame1, frame2);

        tileArt = new byte[32 * 5];
        Arrays.fill(tileArt, (byte) -1);
        // Each record is 6 bytes. Its tile id indexes 5 bytes of art, so it must be 0..31 to fit
        // tileArt. A changed cell draws from this table, so a tile with no entry draws nothing
        // (-1).
        for (int k = d[p++] & 0xFF; --k >= 0; p += 6) {
            System.arraycopy(d, p + 1, tileArt, d[p] * 5, 5);
        }

        Actor.resetGame();
        for (int k = d[p++] & 0xFF; --k >= 0; p += 4) {
            Actor actor = Actor.acquire();
            actor.setSubtype(d[p]);
            actor.setTile(d[p + 1], d[p + 2]);
            actor.setFacing(d[p + 3]);
        }

        heads = new Mechanism[d[p++] & 0xFF];
        int total = 0;
        // A first pass with its own cursor q totals the cells, so records and recordData are sized
        // before the second pass reads them. Example: mechanisms of 3 and 4 cells span 5 + 9 and 5
        // + 12 bytes and give total 7.
        for (int k = 0, q = p; k < heads.length; k++) {
            total += d[q + 4] & 0xFF;
            q += 5 + 3 * (d[q + 4] & 0xFF);
        }
        records = new Mechanism[total];
        recordData = new int[total * 3];
        total = 0;
        for (int k = 0; k < heads.length; k++) {
            int group = d[p];
            int mode = d[p + 1];
            heads[k] = new Mechanism(this);
            // initialize marks a mechanism active, so each head is switched off at once; only a
            // pressed plate starts it.
            heads[k].initialize(0, d[p + 2], d[p + 3], group, mode);
            heads[k].deactivate();
            int cells = d[p + 4] & 0xFF;
            p += 5;
            for (; --cells >= 0; p += 3, total++) {
                records[total] = new Mechanism(this);
                // A cell record keeps its target tile in both tileId and mode; sweepTiles writes
                // cursor.mode onto the board as the tile.
                records[total].initialize(d[p + 2], d[p], d[p + 1], group, d[p + 2]);
                // The starting x, y and tile are kept here because path modes move a record's
                // column and row; start() restores them from these values.
                recordData[total * 3] = d[p];
                recordData[total * 3 + 1] = d[p + 1];
                recordData[total * 3 + 2] = d[p + 2];
                markGroup(mode, group, d[p], d[p + 1]);
            }
        }

        spawners = new SpawnTimer[d[p++] & 0xFF];
        for (int k = 0; k < spawners.length; k++, p += 5) {
            spawners[k] = new SpawnTimer(this);
            spawners[k].configure(d[p], d[p + 1]);
            // Each spawner starts with the number of cells that hold its tile when the level
            // loads.
            for (int i = n; --i >= 0;) {
                if (tiles[i] == d[p]) {
                    spawners[k].addCount(1);
                }
            }
            // The interval is big-endian. Example: bytes 0x01, 0xF4 give 500 ms.
            spawners[k].setRate((d[p + 2] & 0xFF) << 8 | d[p + 3] & 0xFF, d[p + 4]);
        }

        int count = d[p++] & 0xFF;
        links = Arrays.copyOfRange(d, p, p + 4 * count);
        p += 4 * count;
        count = d[p++] & 0xFF;
        triggers = Arrays.copyOfRange(d, p, p + 3 * count);
        p += 3 * count;
        // One flag per trigger, so each trigger's dialogue starts only once per load.
        used = new boolean[count];
        // Each trigger cell gets a cursor actor on layer 2; registerAt removes it when the trigger
        // fires.
        for (int k = 0; k < triggers.length; k += 3) {
            Actor cursor = Actor.acquire();
            cursor.setupAsCursor();
            cursor.setTile(triggers[k], triggers[k + 1]);
            cursor.layer = 2;
        }
        count = d[p++] & 0xFF;
        hints = Arrays.copyOfRange(d, p, p + 2 * count);
        // Hint rows are signed bytes. anchor is 0 when the average hinted row lies in the lower
        // half, and 1 with no hints. Example: height 10, rows 6 and 7 sum to 13; 26 >= 20 gives
        // anchor 0.
        int rows = 0;
        for (int k = 1; k < hints.length; k += 2) {
            rows += hints[k];
        }
        // the card goes to the half of the screen away from the hinted items
        anchor = count > 0 && rows * 2 >= height * count ? 0 : 1;

        animate = true;
        bonus = false;
        pauseTicks = 0;
        marked = -1;
        scripted = false;
        fade = 0;
        fadeTarget = 0;
        lookX = 0;
        lookY = 0;
        Actor.rebuildOrder();
        Actor.centerCamera();
        if (!instantly) {
            Actor.player.jump();
        }
    }

    // Marks the cells a mechanism of the given mode changes as members of its group.
    private void markGroup(int mode, int group, int x, int y) {
        // For modes 0 and 3 the walk follows the tile-1 path and never turns back. A cell already
        // in the group ends it, so a path that closes on itself stops. Other modes mark only the
        // listed cell.
        int dir = -1;
        while (cellGroup[x + y * width] != group) {
            cellGroup[x + y * width] = (byte) group;
            if (mode != 0 && mode != 3) {
                break;
            }
            dir = findTile(this, 1, x, y, dir < 0 ? -1 : directionMasks[dir]);
            if (dir < 0) {
                break;
            }
            x += dirDx[dir];
            y += dirDy[dir];
        }
    }

    public void update(int ms) {
        // Mechanisms and spawners change the tiles before the actors update, so the actors see
        // this tick's board.
        fadeStep(ms);
        if (pauseTicks > 0) {
            // pauseTicks may go below zero; only a value above zero counts as paused.
            pauseTicks -= ms;
        }
        for (Mechanism head : heads) {
            if (head.active && head.update(ms)) {
                head.deactivate();
            }
        }
        for (SpawnTimer spawner : spawners) {
            spawner.tick(ms);
        }
        castle.advance(ms);
        Actor.updateAll(ms);
        Actor.rebuildOrder();
        // without the menu's hint button the search starts by itself
        if (compact && Actor.nearbyItem == 1 && !isBusy()) {
            search();
        }
        ease(ms);
    }

    /** The board under a hint card: only the tiles and the camera move. */
    public void updateIntro(int ms) {
        fadeStep(ms);
        castle.advance(ms);
        if (hintItem >= 0 && hintItem * 2 < hints.length) {
            // The target is the centre of the hinted tile in world units. Example: tile (2, 3)
            // gives (180, 252).
            targetX = hints[hintItem * 2] * 72 + 36;
            targetY = hints[hintItem * 2 + 1] * 72 + 36;
        }
        ease(ms);
    }

    private void fadeStep(int ms) {
        // The + 1 moves fade at least one step per call, so a fade ends even at ms 0; 204 levels
        // take about 250 ms. Example: ms 16 gives 16 * 204 / 250 + 1 = 14. fade never passes
        // fadeTarget.
        int step = ms * 204 / 250 + 1;
        if (fade < fadeTarget) {
            fade = Math.min(fadeTarget, fade + step);
        } else {
            fade = Math.max(fadeTarget, fade - step);
        }
    }

    private void ease(int ms) {
        // The camera covers ms / 150 of the remaining distance per call, and frames of 150 ms or
        // more land on the target. Example: ms 30 moves it a fifth of the way.
        float k = Math.min(1.0F, ms / 150.0F);
        camX += (targetX - camX) * k;
        camY += (targetY - camY) * k;
        // clock drives the cursor blink in drawCursor.
        clock += ms;
        place();
    }

    // Puts the board in the area (less the card's space): centred when it fits, else around the camera.
    private void place() {
        int top = area.top;
        // reserved pixels are kept for the hint card, taken at the top with anchor 0 and at the
        // bottom otherwise.
        int h = area.height() - reserved;
        if (anchor == 0) {
            top += reserved;
        }
        // camX is in world units and is cast to int before it is scaled to pixels.
        originX = area.left + offset(area.width(), width * tileSize, (int) camX * tileSize / 72);
        originY = top + offset(h, height * tileSize, (int) camY * tileSize / 72);
    }

    private static int offset(int view, int size, int center) {
        if (size <= view) {
            return (view - size) / 2;
        }
        // A board larger than the view keeps its offset between view - size and 0, so no gap shows
        // at either edge. Example: view 400, size 600, centre 500: 200 - 500 = -300, clamped to
        // -200.
        return Math.max(view - size, Math.min(0, view / 2 - center));
    }

    public boolean isBusy() {
        return fade != fadeTarget || isPaused();
    }

    public boolean isPaused() {
        return pauseTicks > 0 || scripted || isCinematic() || Actor.hasReadyActors();
    }

    /** A mechanism is at work: nobody moves while the camera shows it. */
    public boolean isCinematic() {
        for (Mechanism head : heads) {
            if (head.active) {
                return true;
            }
        }
        return false;
    }

    public void fadeTo(int alpha) {
        fadeTarget = alpha;
    }

    public int getTint() {
        // fade must stay 0..255. Shifted into the alpha byte, it gives black at that alpha.
        // Example: 128 gives 0x80000000.
        return fade << 24;
    }

    /** Controller's right stick: look up to three tiles away. */
    public void move(float ax, float ay) {
        lookX = ax * 216;
        lookY = ay * 216;
    }

    /** Menu action 10, Monty under the castle's host: talk (event = level number). */
    public void talk() {
        Actor.player.enterWait();
        scripted = true;
        screen.startScript(level);
    }

    /** Menu action 11, Monty facing a door he has the key of or rubble: search it. */
    public void search() {
        Actor.player.enterSearch();
    }

    public void drawChapter(CastleScreen view, Canvas canvas, int item) {
        if (item >= 0 && item * 2 < hints.length) {
            int x = screenX(hints[item * 2] * 72 + 36);
            int y = screenY(hints[item * 2 + 1] * 72 + 36);
            if (view.wide) {
                view.drawMarker(canvas, x, y);
            } else {
                view.drawOverlaySprite(canvas, x, y, 0);
            }
        }
    }

    public void draw(Canvas canvas, Rect content) {
        int ts = tileSize;
        bottom = content.bottom;
        // Columns and rows off the board are dropped, so the range covers only board cells that
        // touch content.
        int c0 = Math.max(0, (content.left - originX) / ts);
        int c1 = Math.min(width - 1, (content.right - originX) / ts);
        int r0 = Math.max(0, (content.top - originY) / ts);
        int r1 = Math.min(height - 1, (content.bottom - originY) / ts);
        canvas.save();
        canvas.clipRect(content);
        canvas.drawColor(0xFF000000);
        for (int row = r0; row <= r1; row++) {
            for (int col = c0; col <= c1; col++) {
                int i = col + row * width;
                int x = originX + col * ts;
                int y = originY + row * ts;
                int cell = i;
                int f0 = frame0[i];
                int f1 = frame1[i];
                int slot = decoSlot[i];
                int deco = decoFrame[i];
                // A cell whose tile has changed draws the art of its new tile from tileArt and
                // passes cell -1 instead of its index.
                if (tiles[i] != targets[i]) {
                    int a = tiles[i] * 5;
                    cell = -1;
                    f0 = tileArt[a];
                    f1 = tileArt[a + 1];
                    slot = tileArt[a + 3];
                    deco = tileArt[a + 4];
                }
                if (f0 >= 0) {
                    castle.drawLayer(canvas, 0, f0, x, y, cell);
                }
                // Slot 4 is drawn from a buffer at half a tile, slots 3 and up go through
                // drawLayer, and -1 draws nothing.
                if (slot == 4) {
                    castle.drawBuffered(canvas, 4, deco, x, y, ts / 2, ts / 2);
                } else if (slot >= 3) {
                    castle.drawLayer(canvas, slot, deco, x, y, cell);
                }
                if (f1 >= 0) {
                    castle.drawLayer(canvas, 1, f1, x, y, cell);
                }
            }
        }
        // The dim covers the tiles but is drawn before the actors, so the actors are not dimmed.
        // The overlay pass after them gets the tint instead.
        int tint = getTint();
        if (tint != 0) {
            canvas.drawColor(tint);
        }
        Actor.drawRings(canvas);
        Actor.drawAll(canvas);
        // Slot 2 is drawn after the actors so that it covers them.
        for (int row = r0; row <= r1; row++) {
            for (int col = c0; col <= c1; col++) {
                int i = col + row * width;
                int cell = i;
                int f2 = frame2[i];
                if (tiles[i] != targets[i]) {
                    cell = -1;
                    f2 = tileArt[tiles[i] * 5 + 2];
                }
                if (f2 >= 0) {
                    castle.drawOverlay(canvas, f2, originX + col * ts, originY + row * ts, cell, tint);
                }
            }
        }
        canvas.restore();
    }

    public int getBottomSpace() {
        // Pixels between the board's lower edge and the bottom of the last drawn content; the
        // value is negative when the board runs past it.
        return bottom - (originY + height * tileSize);
    }

    public void setMinHeight(int px) {
        reserved = px;
    }

    /** The hint card for item needs px at the anchor side. */
    public void reserve(int item, int px) {
        hintItem = item;
        // reserved only grows here; snapCamera or setMinHeight lowers it.
        reserved = Math.max(reserved, px);
    }

    public int screenX(int worldX) {
        // Example: tileSize 48, originX 10 and worldX 144 give 106.
        return originX + worldX * tileSize / 72;
    }

    public int screenY(int worldY) {
        return originY + worldY * tileSize / 72;
    }

    public void follow(int worldX, int worldY) {
        // While a mechanism runs, the camera target stays where start() put it.
        if (!isCinematic()) {
            targetX = worldX + lookX;
            targetY = worldY + lookY;
        }
    }

    /** Play starts (again): the camera is on the point and the hint card is gone. */
    public void snapCamera(int worldX, int worldY) {
        camX = targetX = worldX;
        camY = targetY = worldY;
        reserved = 0;
        hintItem = -1;
        place();
    }

    /** The drop-in is over: the dim and the camera reach their targets at once. */
    public void stopAll() {
        fade = fadeTarget;
        camX = targetX;
        camY = targetY;
        place();
    }

    public int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            // Off-board cells read as 0, which is none of the tiles canMove lets an actor onto.
            return 0;
        }
        return tiles[x + y * width];
    }

    public boolean isTile(int x, int y, int tile) {
        return tileAt(x, y) == tile;
    }

    // A wall, or the board's edge, between (x, y) and its neighbour in direction dir.
    private boolean walled(int x, int y, int dir) {
        int nx = x + dirDx[dir];
        int ny = y + dirDy[dir];
        if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
            return true;
        }
        // A bit on either cell blocks, so a wall set on one side only still holds. dir + 2 & 3 is
        // (dir + 2) & 3, the opposite direction: east 1 gives west 3, bit 8.
        return (cellFlags[x + y * width] & 1 << dir) != 0 || (cellFlags[nx + ny * width] & 1 << (dir + 2 & 3)) != 0;
    }

    public boolean canMove(Actor a, int fromX, int fromY, int dir, int depth, Actor pusher) {
        // walled also stops at the board's edge, so the index below is in range.
        if (walled(fromX, fromY, dir)) {
            return false;
        }
        int x = fromX + dirDx[dir];
        int y = fromY + dirDy[dir];
        switch (tiles[x + y * width]) {
        case 3: case 5: case 6: case 7: case 9:
        case 10: case 11: case 12: case 13: case 14: case 18:
            return true;
        case 15:
            // stairs lead Monty on to the cell beyond
            return a.subtype == 0 && (dir & 1) == 0 && canMove(a, x, y, dir, depth, pusher);
        case 16:
            // Monty enters a tunnel mouth only from below; blocks fall in from any side
            return a.kind == 3 || a.subtype == 0 && dir == 0;
        case 22:
            return a.subtype == 0;
        default:
            return false;
        }
    }

    private static boolean isWall(int tile) {
        return tile == 2 || tile == 8 || tile == 17 || tile >= 23;
    }

    /** The line from the creature at player - (dx, dy) to the player is free of walls. */
    public boolean canSlide(Actor player, int dx, int dy) {
        int x = player.tileX - dx;
        int y = player.tileY - dy;
        // Only offsets on one row or column can reach the player. Any other offset walks to the
        // board edge, where walled ends it with false. Offset (0, 0) gives true. Neither end cell
        // is tested with isWall.
        int dir = directionOf(dx, dy);
        while (x != player.tileX || y != player.tileY) {
            if (walled(x, y, dir)) {
                return false;
            }
            x += dirDx[dir];
            y += dirDy[dir];
            if ((x != player.tileX || y != player.tileY) && isWall(tileAt(x, y))) {
                return false;
            }
        }
        return true;
    }

    /** Only bombs may be pushed into the boss. */
    public boolean isBomb(int subtype) {
        return subtype == 9;
    }

    /** Direction of a neighbour Monty can search: rubble, or a door whose key he holds. */
    public int findTarget(int x, int y) {
        for (int d = 0; d < 4; d++) {
            if (!walled(x, y, d)) {
                int tile = tileAt(x + dirDx[d], y + dirDy[d]);
                // Door tiles 24..27 need key subtype tile - 13, which is 11..14 of keyItemOrder.
                // Example: tile 25 needs key 12.
                if (tile == 8 || tile >= 24 && tile <= 27 && Actor.hasKeyItem(tile - 13)) {
                    return d;
                }
            }
        }
        return -1;
    }

    private Point linkFrom(int x, int y) {
        // The first link naming the cell at either end wins; a cell with no link maps to itself.
        for (int k = 0; k < links.length; k += 4) {
            if (links[k] == x && links[k + 1] == y) {
                return new Point(links[k + 2], links[k + 3]);
            }
            if (links[k + 2] == x && links[k + 3] == y) {
                return new Point(links[k], links[k + 1]);
            }
        }
        return new Point(x, y);
    }

    /** Landing cell of a flight from (x, y); (-1, -1) = from Monty's cell. */
    public Point routeTarget(int x, int y) {
        if (x < 0) {
            return linkFrom(Actor.player.tileX, Actor.player.tileY);
        }
        return linkFrom(x, y);
    }

    public void enterTrack(Actor a, int x, int y, boolean force) {
        Point exit = linkFrom(x, y);
        a.moveTo(exit.x, exit.y, force);
    }

    // Occupancy is kept by the actors; pads act when an actor stops (triggerTile).
    public void arriveAt(Actor a, int x, int y) {
    }

    /** Cracked floor falls in behind a walker; heavy Monty cracks plain floor. */
    public void leaveTile(Actor a, int x, int y, boolean heavy) {
        int tile = tileAt(x, y);
        // Cracked floor 5 becomes 4, and plain floor 3 under a heavy walker becomes 5. The dust is
        // created either way but starts only when animate.
        if (tile == 5 || heavy && tile == 3) {
            setCell((byte) (tile == 5 ? 4 : 5), x, y, -1, false, false);
            Actor dust = createActor(this, 14, x, y);
            if (animate) {
                dust.markReady();
            }
        }
    }

    /** An actor stopped on (x, y): pads act on the player. True when the board took it over. */
    public boolean triggerTile(Actor a, int x, int y) {
        int i = x + y * width;
        // While the player stands on marked, the pad stays quiet. marked clears at his next stop
        // on another cell.
        if (a != Actor.player || i == marked) {
            return false;
        }
        marked = -1;
        int tile = tiles[i];
        if (tile == 18) {
            a.beginBridge();
            // The bridge counts as taken over only when beginBridge found a target.
            return Actor.targetActor != null;
        }
        // Pads 10..14 are route modes 0..4 and act only for subtype 0 in the matching mode.
        if (tile >= 10 && tile <= 14 && a.subtype == 0 && Actor.matchesMode(tile - 10)) {
            a.startRoute(tile - 10, -1, -1);
            return true;
        }
        return false;
    }

    /** The pad under a player who just changed form does not act until he leaves it. */
    public void markTile(int x, int y) {
        marked = x + y * width;
    }

    /** The player rests on (x, y): a flight lands, or a script trigger starts its dialogue once. */
    public void registerAt(Actor a, int x, int y) {
        // A flight in mode 1 lands before any trigger is checked.
        if (Actor.isMode(1)) {
            a.startRoute(1, -1, -1);
            return;
        }
        for (int k = 0; k < triggers.length; k += 3) {
            if (triggers[k] == x && triggers[k + 1] == y && !used[k / 3]) {
                used[k / 3] = true;
                // The trigger's cursor actor goes. scripted stays set until setTileFlag gets 8.
                Actor.removeAt(x, y);
                a.enterWait();
                scripted = true;
                screen.startScript(triggers[k + 2]);
                return;
            }
        }
    }

    public void setTileFlag(int x, int y, int value) {
        cellTypes[x + y * width] = (byte) value;
        if (value == 8) {
            scripted = false;
        } else if (value == 3) {
            // Every head whose plate is at (x, y) starts, so several mechanisms may share one
            // plate.
            for (Mechanism head : heads) {
                if (head.column == x && head.row == y) {
                    start(head);
                }
            }
        }
    }

    public void clearTileFlag(int x, int y) {
        cellTypes[x + y * width] = -1;
        for (Mechanism head : heads) {
            if (head.column == x && head.row == y) {
                // finish restores the group's tiles before the head is switched off.
                head.finish();
                head.deactivate();
            }
        }
    }

    // Resets the mechanism's cells, runs it from the start and points the camera at it.
    private void start(Mechanism head) {
        for (int k = 0; k < records.length; k++) {
            // Records are re-read from recordData, so a path mode replays from its first cell.
            if (records[k].group == head.group) {
                int tile = recordData[k * 3 + 2];
                records[k].initialize(tile, recordData[k * 3], recordData[k * 3 + 1], head.group, tile);
            }
        }
        head.initialize(0, head.column, head.row, head.group, head.mode);
        Rect bounds = head.getBounds();
        // getBounds gives board pixels without the origin; * 72 / tileSize turns them into world
        // units. Example: tileSize 48, centreX 120 gives 180.
        targetX = bounds.centerX() * 72 / tileSize;
        targetY = bounds.centerY() * 72 / tileSize;
    }

    /** Monty searched (x, y): rubble opens, a door opens and takes its key. */
    public void openTile(int x, int y) {
        int tile = tileAt(x, y);
        if (tile >= 24 && tile <= 27) {
            // The key is used up with the door; tiles other than rubble and doors are left as they
            // are.
            Actor.removeKeyItem(tile - 13);
        } else if (tile != 8) {
            return;
        }
        setCell((byte) 3, x, y, -1, false, false);
    }

    /** A bomb went off at (x, y): rubble there and next to it is cleared. */
    public void clearTile(int x, int y) {
        // d = -1 is the bomb's own cell, then come its four neighbours; walls do not stop it.
        for (int d = -1; d < 4; d++) {
            int nx = d < 0 ? x : x + dirDx[d];
            int ny = d < 0 ? y : y + dirDy[d];
            if (tileAt(nx, ny) == 8) {
                setCell((byte) 3, nx, ny, -1, false, false);
            }
        }
    }

    // A vanished or released object leaves nothing on the board to change.
    public void onEnter(Actor a) {
    }

    public void releaseActor(Actor a) {
    }

    public void absorb(Actor block) {
        block.enterHold();
    }

    /** The last collectible is taken: closed exits open. */
    public void finishLevel() {
        bonus = true;
        for (int i = tiles.length; --i >= 0;) {
            // Closed exits 23 become 22. Once bonus is set, sweepTiles also writes 22 for 23, so a
            // later mechanism does not close them again.
            if (tiles[i] == 23) {
                setCell((byte) 22, i % width, i / width, -1, false, false);
                Actor dust = createActor(this, 14, i % width, i / width);
                if (animate) {
                    dust.markReady();
                }
            }
        }
    }

    /** Control moved to another body: the context action of the old one is gone. */
    public void setBridge(boolean onCreature) {
        Actor.nearbyItem = -1;
    }

    public void drawCursor(Canvas canvas, int tileX, int tileY, int tint) {
        int x = screenX(tileX * 72);
        int y = screenY(tileY * 72);
        // The two frames alternate every 500 ms of clock.
        int frame = clock / 500 & 1;
        cursorSprites.draw(canvas, x, y, frame);
        // A tint draws the same frame a second time, tinted, over the plain one.
        if (tint != 0) {
            cursorSprites.setTint(tint);
            cursorSprites.drawTinted(canvas, x, y, frame);
        }
    }

    /** Next mechanism cell record of group after `after` (the first if null); sel is unused. */
    public Mechanism findNext(Mechanism owner, Mechanism after, int sel, int group) {
        int k = 0;
        // after must be one of records; the search resumes just past it.
        if (after != null) {
            while (records[k++] != after) {
            }
        }
        for (; k < records.length; k++) {
            if (records[k].group == group && records[k] != owner) {
                return records[k];
            }
        }
        return null;
    }

    /** Writes a tile; a cell a mechanism writes joins its group (group < 0 keeps it). The flags are not needed here. */
    public void setCell(byte tile, int col, int row, int group, boolean f1, boolean f2) {
        int i = col + row * width;
        tiles[i] = tile;
        if (group >= 0) {
            cellGroup[i] = (byte) group;
        }
    }

    /** Sets every cell of group whose tile is match (-1 any) to tile (-1 = its starting tile). */
    public void setGroupTiles(byte tile, int match, int group, boolean f) {
        for (int i = tiles.length; --i >= 0;) {
            if (cellGroup[i] == group && (match < 0 || tiles[i] == match)) {
                // A negative tile restores each cell's starting tile from targets.
                setCell(tile < 0 ? targets[i] : tile, i % width, i / width, group, f, f);
            }
        }
    }
}
