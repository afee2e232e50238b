/*
 * Key-value contract with int values: put, get, increment, remove, test and clear.
 */
package com.ixlelor.ui;

public interface Storage {

	void clear();

	void removeKey(String hash);

	void putInt(String key, int value);

	int getInt(String key);

	int increment(String key);

	boolean containsKey(String format);

	void flagEntry(String hex);
}
