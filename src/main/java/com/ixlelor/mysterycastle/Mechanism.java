/*
 * Runs one timed board effect for a tile group, and mode chooses which effect. Callers initialize
 * it, then call update each frame. update counts delay down and, once it reaches zero, runs the
 * mode's step; when that step completes it returns true and sets started. finish applies the
 * closing tile state, and getBounds returns the affected pixel area. Modes 0 and 3 walk a path and
 * then fill the group with tile 3 or 9, mode 1 rewrites cells that match their target, and mode 4
 * toggles cells between 3 and 17.
 */
package com.ixlelor.mysterycastle;

import android.graphics.Rect;

public class Mechanism {
    final Layout board;

    public int group;
    public int tileId;
    public int column;
    public int row;
    /**
     * Read by update, finish and getBounds; in update and finish, values outside 0 to 4 complete
     * at once and leave the board unchanged.
     */
    public int mode;
    /**
     * Ticks left before update runs the next step; stepTowardGoal sets it to 80 after each move.
     */
    public int delay;
    public boolean started;
    public boolean active;

    public Mechanism(Layout board) {
        this.board = board;
    }

    private boolean advance() {
        boolean advanced = false;
        // A result other than -1 indexes the dirDx and dirDy offset tables for a one-cell step.
        int dir = Layout.findTile(board, 1, column, row, -1);
        if (dir != -1) {
            column += Layout.dirDx[dir];
            row += Layout.dirDy[dir];
            advanced = true;
        }
        return advanced;
    }

    private boolean stepTowardGoal() {
        // Uses the first mechanism that findNext yields for this group, which must not be null
        // here; that mechanism, not this one, is the one whose cell is restyled and which moves.
        Mechanism next = board.findNext(this, null, 0, group);
        int type = (mode == 0) ? 3 : 9;
        board.setCell((byte) type, next.column, next.row, group, false, false);
        Actor actor = Layout.createActor(board, 14, next.column, next.row);
        if (board.animate) actor.markReady();
        // While the walker can still move, wait 80 ticks and report no progress so that update
        // calls this again; once it is stuck, the walk counts as done.
        if (next.advance()) {
            delay = 80;
            return false;
        }
        return true;
    }

    private boolean sweepTiles() {
        Mechanism cursor = null;
        while (true) {
            cursor = board.findNext(this, cursor, 0, group);
            if (cursor == null) break;
            // Board arrays are row-major: column 2, row 3 on a board of width 8 is index 26.
            int index = cursor.column + cursor.row * board.width;
            byte tile = (byte) cursor.mode;
            // Only cells whose current tile equals their target are rewritten; with the bonus flag
            // set, tile 23 is written as 22.
            if (board.tiles[index] == board.targets[index]) {
                if (tile == 23 && board.bonus) tile = 22;
                board.setCell(tile, cursor.column, cursor.row, group, true, true);
                // Tiles 6, 7 and 0 get no actor; instead, when animating, the board pauses for 300
                // ticks.
                if (tile != 6 && tile != 7 && tile != 0) {
                    Actor actor = Layout.createActor(board, 14, cursor.column, cursor.row);
                    if (board.animate) actor.markReady();
                } else if (board.animate) {
                    board.pauseTicks = 300;
                }
            }
        }
        return true;
    }

    private boolean drainPath() {
        Mechanism cursor = null;
        do {
            cursor = board.findNext(this, cursor, 0, group);
        } while (cursor != null);
        return true;
    }

    private boolean alternateTiles() {
        Mechanism cursor = null;
        while (true) {
            cursor = board.findNext(this, cursor, 0, group);
            if (cursor == null) break;
            int index = cursor.column + cursor.row * board.width;
            // A 17 becomes 3 and any other tile becomes 17, so finish for mode 4 toggles every
            // cell once more.
            int type = (board.tiles[index] == 17) ? 3 : 17;
            board.setCell((byte) type, cursor.column, cursor.row, group, false, false);
            Actor actor = Layout.createActor(board, 14, cursor.column, cursor.row);
            if (board.animate) actor.markReady();
        }
        return true;
    }

    public void deactivate() {
        active = false;
    }

    public void initialize(int tile, int col, int r, int group, int mode) {
        this.tileId = tile;
        this.column = col;
        this.row = r;
        this.group = group;
        this.mode = mode;
        this.delay = 0;
        this.active = true;
        this.started = false;
    }

    public boolean update(int frameDelay) {
        boolean advanced = false;
        // Delay counts down only while it is positive: with delay 80 and 30-tick frames it goes
        // 50, 20, -10, and the step runs on the third frame.
        if (delay > 0) delay -= frameDelay;
        if (delay <= 0) {
            switch (mode) {
                case 0:
                    if (!started) advanced = stepTowardGoal();
                    else {
                        board.setGroupTiles((byte) 3, 1, group, true);
                        advanced = true;
                    }
                    break;
                case 1:
                    advanced = sweepTiles();
                    break;
                case 2:
                    advanced = drainPath();
                    break;
                case 3:
                    if (!started) advanced = stepTowardGoal();
                    else {
                        board.setGroupTiles((byte) 9, 1, group, true);
                        advanced = true;
                    }
                    break;
                case 4:
                    advanced = alternateTiles();
                    break;
                default:
                    advanced = true;
                    break;
            }
            if (advanced) started = true;
        }
        return advanced;
    }

    public void finish() {
        switch (mode) {
            case 0:
            case 3:
                board.setGroupTiles((byte) -1, -1, group, false);
                break;
            case 1:
                board.setGroupTiles((byte) -1, -1, group, true);
                break;
            case 4:
                alternateTiles();
                break;
        }
    }

    public Rect getBounds() {
        Rect bounds = null;
        if (mode == 0 || mode == 3) {
            Mechanism cursor = board.findNext(this, null, 0, group);
            int x = cursor.column;
            int y = cursor.row;
            int dir = -1;
            Rect previous = null;
            // follow the path and collect every tile it passes
            while (true) {
                bounds = com.ixlelor.render.RectLayout.fromSize(Layout.tileSize * x, Layout.tileSize * y, Layout.tileSize, Layout.tileSize);
                if (previous != null) {
                    previous.union(bounds);
                    bounds = previous;
                }
                // After the first step, the mask for the direction just taken is passed along; the
                // loop ends when findTile returns -1.
                dir = Layout.findTile(board, 1, x, y, dir < 0 ? -1 : Layout.directionMasks[dir]);
                if (dir == -1) break;
                x += Layout.dirDx[dir];
                y += Layout.dirDy[dir];
                previous = bounds;
            }
        } else {
            Mechanism cursor = null;
            while (true) {
                cursor = board.findNext(this, cursor, 0, group);
                if (cursor == null) break;
                Rect part = com.ixlelor.render.RectLayout.fromSize(cursor.column * Layout.tileSize, cursor.row * Layout.tileSize, Layout.tileSize, Layout.tileSize);
                // Union of the tiles of every mechanism that findNext yields; null when it yields
                // none.
                if (bounds == null) bounds = part;
                bounds.union(part);
            }
        }
        return bounds;
    }
}
