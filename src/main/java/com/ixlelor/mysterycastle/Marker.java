/*
 * Final class with no fields and an empty public constructor.
 */
package com.ixlelor.mysterycastle;

public final class Marker {
	public Marker() {
	}
}
