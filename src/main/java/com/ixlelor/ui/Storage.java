package com.ixlelor.ui;

public interface Storage {

	void clear();

	void removeKey(String hash);

	void putInt(String key, int value);

	int getInt2(String key);

	int getCount(String key);

	boolean containsKey(String format);

	void flagEntry(String hex);
}
