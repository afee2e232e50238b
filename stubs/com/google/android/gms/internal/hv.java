// Stand-in for Play Services' hv: an empty Parcelable, the field ll reads through hv.CREATOR.
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class hv implements Parcelable {

    public static final Parcelable.Creator<hv> CREATOR = new Parcelable.Creator<hv>() {
        @Override
        public hv createFromParcel(Parcel parcel) {
            return new hv();
        }

        @Override
        public hv[] newArray(int size) {
            return new hv[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
