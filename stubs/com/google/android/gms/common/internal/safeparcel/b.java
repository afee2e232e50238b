// Stand-in for Play Services' SafeParcelReader.ParseException: a parcel was read past its declared size.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public class b extends RuntimeException {

    public b(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
