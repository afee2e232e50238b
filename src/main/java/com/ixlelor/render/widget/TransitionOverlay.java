package com.ixlelor.render.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixlelor.render.RandomUtil;

/**
 * Draws a snapshot over a black area and reveals it with a transition effect
 * (mode 0: diffusion, mode 1: stripes, mode 2: slats).
 *
 * Each transition mode has different requirements, so the class stores a set of
 * state vars and initial values and then redraws things on every pass.
 */
public class TransitionOverlay {

  private Rect area;
  private Bitmap snapshot;
  private int mode;
  private Paint blackPaint;
  private int lifeRemaining;
  private int holdTime;
  private int fadeTime;
  private int snapshotWidth;
  private int snapshotHeight;
  private int cellSize;
  private int cellsPerRow;
  private int cellsPerColumn;
  private int originX;
  private int originY;
  private int cellCount;
  private boolean cellVisible[];
  private int stripeLeft;
  private int stripeRight;
  private int barWidth;
  private int barOriginX;
  private int barLengths[] = new int[12];

  public TransitionOverlay(Rect area, Bitmap snapshot, int mode) {
    this.area = area;
    this.snapshot = snapshot;
    this.mode = mode;

    snapshotWidth = snapshot.getWidth();
    snapshotHeight = snapshot.getHeight();
    switch (mode) {
    case 0:
      // calculate the cell sizes etc
      cellSize = snapshotWidth / 48;
      cellsPerRow = snapshotWidth / cellSize;
      int rowWidth = cellSize * cellsPerRow;
      if (rowWidth != snapshotWidth) {
        // add an extra cell for the remainder
        cellsPerRow++;
        rowWidth += cellSize;
      }
      cellsPerColumn = snapshotHeight / cellSize;
      int rowHeight = cellSize * cellsPerColumn;
      if (rowHeight != snapshotHeight) {
        rowHeight += cellSize;
        cellsPerColumn++;
      }
      // The grid is centred on the area and may stick out past the snapshot by less than one cell.
      originX = area.centerX() - (rowWidth >> 1);
      originY = area.centerY() - (rowHeight >> 1);

      // initialize the cell flags array
      cellCount = cellsPerRow * cellsPerColumn;
      cellVisible = new boolean[cellCount];
      for (int i = cellCount; --i >= 0;) {
        cellVisible[i] = true;
      }
      break;
    case 1:
      stripeLeft = 0;
      stripeRight = snapshotWidth;
      break;
    case 2:
      // Bars are rounded up and then made even, e.g. 490 px gives 41, then 42, total 504.
      barWidth = snapshotWidth / 12;
      int totalWidth = barWidth * 12;
      if (totalWidth != snapshotWidth) {
        totalWidth += 12;
        barWidth++;
      }
      if ((barWidth & 1) != 0) {
        totalWidth += 12;
        barWidth++;
      }
      barOriginX = area.centerX() - (totalWidth >> 1);
      for (int i = 12; --i >= 0;) {
        barLengths[i] = 0;
      }
      break;
    }

    // the overlay stays black for the hold time, then reveals the snapshot
    // over the fade time
    holdTime = 1000;
    fadeTime = 1200;
    lifeRemaining = 2300;

    blackPaint = new Paint();
    blackPaint.setStyle(Paint.Style.FILL);
    blackPaint.setColor(0xFF000000);
  }

  public void draw(Canvas canvas) {
    int screenLeft;
    int screenTop;
    int cellX;
    int cellY;
    boolean stripe;

    // first make sure the entire view is black (fixes flicker with some
    // transitions)
    canvas.drawRect(area, blackPaint);

    // center the snapshot on the screen
    screenLeft = area.centerX() - (snapshotWidth >> 1);
    screenTop = area.centerY() - (snapshotHeight >> 1);
    int x;
    // Only black shows during the hold.
    if (holdTime <= 0) {
      // draw the snapshot as the background image
      canvas.drawBitmap(snapshot, screenLeft, screenTop, null);

      // slowly reveal the snapshot by drawing the mask in a particular way
      if (fadeTime > 0) {
        switch (mode) {
        case 0:
          cellX = originX;
          cellY = originY;
          for (int row = 0, index = 0; row < cellsPerColumn; row++) {
            for (int column = 0; column < cellsPerRow; column++, index++) {
              if (cellVisible[index]) {
                canvas.drawRect(cellX, cellY, cellX + cellSize, cellY + cellSize, blackPaint);
              }
              cellX += cellSize;
            }
            cellX = originX;
            cellY += cellSize;
          }
          break;

        case 1:
          stripe = true;
          // 4 px stripes alternate; even ones reveal left to right as stripeLeft grows, odd ones
          // right to left as stripeRight shrinks.
          for (x = 0; x < snapshotWidth; x += 4) {
            if (stripe) {
              if (x > stripeLeft) {
                canvas.drawRect(screenLeft + x, screenTop, screenLeft + x + 4, screenTop
                    + snapshotHeight, blackPaint);
              }
            } else {
              if (x < stripeRight) {
                canvas.drawRect(screenLeft + x, screenTop, screenLeft + x + 4, screenTop
                    + snapshotHeight, blackPaint);
              }
            }
            stripe = !stripe;
          }
          break;

        case 2:
          x = barOriginX;
          for (int i = 0; i < 12; i++) {
            // Bars open from the centre outwards; a length of 0 masks the whole bar.
            int margin = (barWidth - barLengths[i]) / 2;
            if (margin > 0) {
              canvas.drawRect(x, screenTop, x + margin, screenTop + snapshotHeight, blackPaint);
              canvas.drawRect(x + barWidth - margin, screenTop, x + barWidth, screenTop
                  + snapshotHeight, blackPaint);
            }
            x += barWidth;
          }
          break;
        }
      }
    }
  }

  public boolean update(int deltaTime) {
    int i;

    if (holdTime > 0) {
      holdTime -= deltaTime;
    } else if (fadeTime > 0) {
      int elapsed;

      fadeTime -= deltaTime;
      if (fadeTime < 0) {
        fadeTime = 0;
      }

      // Elapsed fade time, 0 to 1200 ms.
      elapsed = 1200 - fadeTime;
      float fade = elapsed / 1200f;

      switch (mode) {
      case 0:
        // Rebuilt on every tick, so hidden cells change from frame to frame.
        for (i = cellCount; --i >= 0;) {
          cellVisible[i] = true;
        }
        // Hides fade squared of the cells, e.g. fade 0.5 gives a quarter; picks can repeat, so
        // fewer may end up hidden.
        i = (int) (fade * fade * cellCount);
        while (--i >= 0) {
          cellVisible[RandomUtil.nextRandom(cellCount)] = false;
        }
        break;
      case 1:
        stripeLeft = snapshotWidth;
        stripeRight = snapshotWidth;
        if (fade >= 0.5f) {
          stripeRight = (int) ((snapshotWidth * 2) * (1.0f - fade));
        } else {
          stripeLeft = (int) ((snapshotWidth * 2) * fade);
        }
        break;
      case 2:
        // each bar starts 66ms after the previous one
        int delay = 0;
        // Bar i starts at 66*i ms and is fully open 400 ms later; the last opens by 1126, before
        // the fade ends. E.g. width 42 at 200 ms gives 21.
        for (i = 0; i < 12; i++) {
          int barElapsed;
          barElapsed = elapsed - delay;
          if (barElapsed > 400) {
            barLengths[i] = barWidth;
          } else if (barElapsed > 0) {
            barLengths[i] = (barElapsed * barWidth / 400);
          }
          delay += 66;
        }
        break;
      }
    } else {
      lifeRemaining -= deltaTime;
    }

    // Once true, every later call also returns true.
    return lifeRemaining <= 0;
  }
}
