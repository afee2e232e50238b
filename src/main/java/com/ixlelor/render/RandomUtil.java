/*
 * Static helpers: a lazily seeded shared random generator, an integer distance approximation and
 * reverse linear searches.
 */
package com.ixlelor.render;

import java.util.Random;

public class RandomUtil {
	private static Random random;
	
	public static int nextRandom(int maxValue) {
		// A bound of 0 returns 0 without touching the generator; Random.nextInt rejects negative
		// bounds.
		if (maxValue == 0)
			return 0;
		if (random == null)
			random = new Random(System.currentTimeMillis());
		return random.nextInt(maxValue);
	}
	
	public static int distance(int a, int b) {
		if (a < 0)
			a = -a;
		if (b < 0)
			b = -b;
		// Swaps through XOR so that a holds the larger magnitude.
		if (b >= a) {
			a = a ^ b;
			b = a ^ b;
			a = a ^ b;
		}
		// Larger magnitude plus 5/16 of the smaller: (100, 100) gives 100 + 31 = 131.
		return a + ((b * 5) >> 4);
	}
	
	public static int lastIndexOfByte(int key, byte[] arr) {
		// Scans from the end, so it returns the last match, or -1 if there is none.
		int idx = arr.length;
		while (--idx >= 0 && key != arr[idx]);
		return idx;
	}
	
	public static int lastIndexOfInt(int key, int[] arr) {
		int idx = arr.length;
		while (--idx >= 0 && key != arr[idx]);
		return idx;
	}
	
	public static int randomElement(int[] arr) {
		// An empty array gets index 0 from nextRandom and so throws
		// ArrayIndexOutOfBoundsException.
		return arr[nextRandom(arr.length)];
	}
}
