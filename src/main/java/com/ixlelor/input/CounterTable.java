package com.ixlelor.input;

/**
 * A table of rows with one counter per row.
 */
public class CounterTable {
	private int[][] rows;
	/** One counter per row. */
	private int[] counts;

	public CounterTable(int[][] rows) {
		this.rows = rows;
		// counts always has the same length as rows, and every counter starts at zero.
		counts = new int[rows.length];
	}
}
