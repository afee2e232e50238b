package com.ixlelor.ui;

import android.app.Activity;

/**
 * Base class for screens bound to an activity, with an optional set of
 * per-slot counters.
 */
public abstract class BaseScreen {

	/**
	 * Currently selected index.
	 */
	public int selectedIndex = -1;

	public Activity activity;

	/**
	 * Listener for observing value changes.
	 */
	public ValueListener listener;

	/**
	 * Initial counter values.
	 */
	private int[] initialCounts;

	/**
	 * Remaining counts, restored from {@link #initialCounts}.
	 */
	private int[] counters;

	public BaseScreen(Activity activity) {
		this.activity = activity;
		enabled = true;
	}

	public boolean enabled;

	public boolean paused;

	public abstract void show(int count);

	/**
	 * Set a listener for value changes.
	 */
	public void setListener(ValueListener listener) {
		this.listener = listener;
	}

	/**
	 * Set initial counters for iteration.
	 */
	public void resetCounters( int[] values) {
		// Null keeps any existing counters unchanged.
		if (values == null) {
			return;
		}
		initialCounts = values;
		// initialCounts keeps the caller's array while counters is a copy, so decrements never
		// change the caller's values.
		counters = new int[initialCounts.length];
		System.arraycopy( values, 0, counters, 0, initialCounts.length);
	}

	/**
	 * Check if any selection has been made.
	 */
	public boolean isShowing() {
		// selectedIndex starts at -1, so this is false until an index is set.
		return selectedIndex >= 0;
	}

	/**
	 * Decrement a counter and check if it reached zero.
	 *
	 * @return true if no counters are set or the counter reached zero
	 */
	public boolean decrementCounter(int index) {
		// With no counters every call returns true; repeated calls keep lowering the counter below
		// zero.
		return counters == null || --counters[index] <= 0;
	}

	/**
	 * Restore a counter to its initial value.
	 */
	public void restoreCounter(int index) {
		if (counters != null) {
			counters[index] = initialCounts[index];
		}
	}
}
