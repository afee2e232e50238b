/*
 * CounterStore subclass whose constructor only passes the fixed name "MysteryCastle".
 */
package com.ixlelor.mysterycastle;

import com.ixlelor.render.platform.CounterStore;

public class BroadcastReceiver extends CounterStore {
	public BroadcastReceiver() {
		super("MysteryCastle");
	}
}
