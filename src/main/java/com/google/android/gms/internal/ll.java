/*
 * Creates and writes ht objects for Parcel transport. The static a writes ht's a() as field 1 and
 * its b() as field 2 between an opening and a closing call. The reading a walks the fields up to
 * the end position it gets at the start and rebuilds an ht from them, and the Parcelable.Creator
 * methods only forward to the two a overloads.
 */
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class ll implements Parcelable.Creator {

    static void a(ht versionedWrapper, Parcel parcel, int flags) {
        // The int returned here is passed to the closing call after the two fields, so these two
        // calls must stay paired around the field writes.
        int i = com.google.android.gms.common.internal.safeparcel.c.a(parcel);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 1, versionedWrapper.a());
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 2, versionedWrapper.b(), flags, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, i);
    }

    public ht a(Parcel parcel) {
        int version = 0;
        int end = com.google.android.gms.common.internal.safeparcel.a.b(parcel);
        hv data = null;
        while (parcel.dataPosition() < end) {
            int field = com.google.android.gms.common.internal.safeparcel.a.a(parcel);
            // Field numbers other than 1 and 2 go to the default branch, so a parcel with extra
            // fields still reads; missing fields leave version 0 and data null.
            switch (com.google.android.gms.common.internal.safeparcel.a.a(field)) {
                case 1:
                    version = com.google.android.gms.common.internal.safeparcel.a.g(parcel, field);
                    break;
                case 2:
                    data = (hv) com.google.android.gms.common.internal.safeparcel.a.a(parcel, field, hv.CREATOR);
                    break;
                default:
                    com.google.android.gms.common.internal.safeparcel.a.b(parcel, field);
                    break;
            }
        }
        // Any final position other than exactly end is rejected by throwing, with end in the
        // message.
        if (parcel.dataPosition() == end) {
            return new ht(version, data);
        }
        throw new com.google.android.gms.common.internal.safeparcel.b("Overread allowed size end=" + end, parcel);
    }

    public ht[] a(int size) {
        return new ht[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return a(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return a(size);
    }
}
