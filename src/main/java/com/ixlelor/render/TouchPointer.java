package com.ixlelor.render;

import android.graphics.Point;

/**
 * One finger. press/move/release come from the UI thread; update() runs once a frame on the
 * game thread and sends the gestures to view.onTouchGesture(type, p, q, id):
 * 0 while pressed (p = down point, q = move since touch-down), 10..13 a swipe up, down, right,
 * left once past touchSlop, then 2 for a tap or 1 for a release after a drag (p = release point).
 */
public class TouchPointer {
	private GameSurfaceView view;
	private int id;
	private boolean pressed, released;
	private boolean dragged;  // moved past touchSlop since touch-down
	private boolean started;  // a type 0 was sent for this press
	private int downX, downY, x, y;
	private int sentX, sentY;
	private int swipe;
	
	public TouchPointer(GameSurfaceView view, int id) {
		this.view = view;
		this.id = id;
	}
	
	// ignored while pressed or while the last release has not been sent yet
	public synchronized void press(float px, float py) {
		// The release check keeps a new press from dropping the previous release before update()
		// has sent it.
		if (pressed || released)
			return;
		pressed = true;
		downX = x = (int) px;
		downY = y = (int) py;
		dragged = false;
		started = false;
		swipe = -1;
	}
	
	public synchronized void move(float px, float py) {
		if (!pressed)
			return;
		x = (int) px;
		y = (int) py;
		// Once set, dragged stays true until the next press, even if the finger comes back inside
		// touchSlop.
		if (RandomUtil.distance(x - downX, y - downY) > view.touchSlop)
			dragged = true;
	}
	
	public synchronized void releaseAt(int duration, float px, float py) {
		move(px, py);
		release(duration);
	}
	
	public synchronized void release(int duration) {
		if (!pressed)
			return;
		pressed = false;
		released = true;
	}
	
	/**
	 * Drops a pending release without sending it.
	 */
	public synchronized void clear() {
		pressed = false;
		released = false;
	}
	
	public synchronized boolean isPressed() {
		return pressed;
	}
	
	public synchronized void update() {
		if (!pressed && !released)
			return;
		int dx = x - downX;
		int dy = y - downY;
		// Sent on the first update of a press, and again whenever the offset changes.
		if (!started || dx != sentX || dy != sentY) {
			started = true;
			sentX = dx;
			sentY = dy;
			send(0, downX, downY, dx, dy);
		}
		if (RandomUtil.distance(dx, dy) > view.touchSlop) {
			int type;
			// When |dx| equals |dy|, the swipe counts as horizontal.
			if (Math.abs(dy) > Math.abs(dx))
				type = dy < 0 ? 10 : 11;
			else
				type = dx > 0 ? 12 : 13;
			// Each direction is sent once, but it is judged from the current offset. So one drag
			// can send 10 and then 12 if it bends.
			if (type != swipe) {
				swipe = type;
				send(type, downX, downY, dx, dy);
			}
		}
		// This runs after type 0 and the swipe in the same update. A press released before any
		// update still gets its type 0 first.
		if (released) {
			released = false;
			send(dragged ? 1 : 2, x, y, dx, dy);
		}
	}
	
	// new Points every time: the receiver may change them
	private void send(int type, int px, int py, int qx, int qy) {
		view.onTouchGesture(type, new Point(px, py), new Point(qx, qy), id);
	}
}
