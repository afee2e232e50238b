/*
 * Plain holder of an index, a frame, bounds and an actor, all set together by assign.
 */
package com.ixlelor.mysterycastle;

import android.graphics.Rect;

class Slot
{
	int frame;
	Actor view;
	Rect bounds;
	int index;

	final void assign(int index, int frame, Rect bounds, Actor view)
	{
		this.index = index;
		this.frame = frame;
		this.bounds = bounds;
		this.view = view;
	}
}
