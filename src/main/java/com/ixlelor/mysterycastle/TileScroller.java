package com.ixlelor.mysterycastle;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixlelor.render.ProgressGauge;
import com.ixlelor.render.RectLayout;
import com.ixlelor.render.PointTween;
import com.ixlelor.render.RandomUtil;

/**
 * Scrollable map of 8 tiles placed from CASTLE_MAP_X and CASTLE_MAP_Y, handling drags, taps and
 * the label fade gauge.
 */
public class TileScroller implements CastleConstants
{
    private CastleScreen view;
    private int[][] layout;
    private int offsetX, offsetY;

    private Rect[] tileBounds;
    private int hitRadius;

    private Point dragPoint;
    private boolean dragging;
    private int pauseTimer;

    private PointTween scroller;
    private int focusX, focusY;
    private int selection;

    private ProgressGauge timer;

    public TileScroller(CastleScreen view,
	    float scaleX, float scaleY, int[][] layout)
    {
	this.dragPoint = new Point();
	this.scroller = new PointTween();
	this.view = view;
	this.layout = layout;

	// Uses the larger axis scale, e.g. scales 1.5 and 2.0 give a 300 px radius.
	hitRadius = (int)(((scaleX < scaleY)
	    ? scaleY : scaleX) * 150);

	// generate tile bounds
	tileBounds = new Rect[8];
	for (int i = 0; i < tileBounds.length; ++i) {
	    tileBounds[i] = RectLayout.makeCentered(
			(int)(CASTLE_MAP_X[i] * scaleX),
			(int)(CASTLE_MAP_Y[i] * scaleY),
			hitRadius);
	}

	timer = new ProgressGauge(500);
    }

    private void clampOffset(int x, int y,
		    Rect castleBounds, Rect clipBounds)
    {
	// The offset is kept between 0 and the castle size minus the clip size on each axis.
	int maxOffsetX = castleBounds.width() - clipBounds.width();
	int maxOffsetY = castleBounds.height() - clipBounds.height();

	if (x < 0) x = 0;
	else if (x > maxOffsetX) x = maxOffsetX;

	if (y < 0) y = 0;
	else if (y > maxOffsetY) y = maxOffsetY;

	this.offsetX = x;
	this.offsetY = y;
    }

    public void update(int delta)
    {
	// advance any in-progress scroll
	if (!scroller.finished) {
	    scroller.advance(delta);
	    focusX = scroller.posX;
	    focusY = scroller.posY;
	}

	// Dragging clears the hold and lowers the labels to 150. When neither drag nor gauge is
	// active, labels rise after a 500-tick hold.
	if (timer.isActive()) {
	    if (dragging) {
		pauseTimer = 0;
		timer.fallTo(150);
	    }
	} else if (!dragging) {
	    pauseTimer = 500;
	    timer.riseTo(500);
	}

	// The gauge only advances once the hold has run out.
	if (pauseTimer > 0) {
	    pauseTimer -= delta;
	} else {
	    timer.update(delta);
	}
    }

    public void focusTile(int index,
		    Rect castleBounds, Rect clipBounds,
		    boolean smooth)
    {
	// raise the room labels and hold them for a while
	pauseTimer = 500;
	timer.riseTo(500);

	// center selected room within clip rect
	int px = tileBounds[index].centerX();
	int py = tileBounds[index].centerY();
	// Offsets that center the tile, then clamped so the view stays inside the castle.
	int ofsX = px - clipBounds.centerX();
	int ofsY = py - clipBounds.centerY();

	clampOffset(ofsX, ofsY, castleBounds, clipBounds);

	selection = -1;
	// Without smooth, selection stays -1 and no marker is drawn.
	if (smooth) {
	    // show selector box
	    selection = index;

	    // place the selector on the room center
	    focusX = px;
	    focusY = py;

	    // keep the scroller from moving the selector
	    scroller.finished = true;
	}
    }

    public void draw(Canvas canvas)
    {
	// Everything is drawn shifted by the negative offset.
	view.drawUiSheet(canvas, -offsetX, -offsetY);

	for (int i = 0; i < tileBounds.length; ++i) {
	    Rect r = tileBounds[i];
	    int px = r.centerX();
	    int py = r.centerY();

	    view.drawLevelIcon(canvas, px - offsetX, py - offsetY, i);
	    view.drawCastleName(canvas, px - offsetX, r.bottom - offsetY, i,
		timer.scaledLevel(255));
	    view.drawNewTag(canvas, px - offsetX, py - offsetY, i);
	}

	if (selection >= 0)
	    view.drawMarker(canvas, focusX - offsetX, focusY - offsetY);
    }

    public void onTap(Point tap, int maxDragDistance)
    {
	// end any dragging
	dragging = false;

	// use the position of up event relative to
	// down to determine tap-or-drag-ness
	int dragDistance = RandomUtil.distance(dragPoint.x, dragPoint.y);
	// Resetting dragPoint means a release with no beginDrag since the last reset measures 0 and
	// counts as a tap.
	dragPoint.set(0, 0);

	// if it's a tap, start up the chosen room
	if (dragDistance < maxDragDistance) {
	    // This local shadows the field, so a tap never changes the drawn selection.
	    int selection = -1;

	    for (int i = 0; i < tileBounds.length; ++i) {
		// The hit test runs in castle coordinates. The first tile in index order within hitRadius
		// wins.
		int dx = tap.x + offsetX - tileBounds[i].centerX();
		int dy = tap.y + offsetY - tileBounds[i].centerY();
		int distance = RandomUtil.distance(dx, dy);

		// pick the room whose center is within the hit radius
		if (distance <= hitRadius) {
		    selection = i;
		    break;
		}
	    }

	    // start the selected room, if appropriate
	    if (selection == 4) {
		// Tile 4 opens showMoreGames instead of an episode.
		this.view.showMoreGames();
	    } else if (selection >= 0) {
		this.view.startEpisode(selection);
	    }
	}
    }

    public void beginDrag(
		Point down,
		Rect castleBounds,
		Rect clipBounds)
    {
	// update the view position with the touch movement
	int ofsX = offsetX;
	int ofsY = offsetY;
	// Previous minus current point, so the content follows the finger.
	ofsX += dragPoint.x - down.x;
	ofsY += dragPoint.y - down.y;

	// clip the (maybe new) view location
	clampOffset(ofsX, ofsY, castleBounds, clipBounds);

	// use the new down point as the reference
	// for the next scroll event
	dragPoint.set(down.x, down.y);
	dragging = true;
    }
}
