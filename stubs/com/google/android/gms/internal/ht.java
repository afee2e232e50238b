// Stand-in for Play Services' ht: a version code and an hv, the object ll reads and writes.
package com.google.android.gms.internal;

public class ht {

    private final int versionCode;
    private final hv data;

    public ht(int versionCode, hv data) {
        this.versionCode = versionCode;
        this.data = data;
    }

    public int a() {
        return versionCode;
    }

    public hv b() {
        return data;
    }
}
