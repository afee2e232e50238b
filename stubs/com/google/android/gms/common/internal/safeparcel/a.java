// Stand-in for Play Services' SafeParcelReader: reads the object header, field headers, int and Parcelable fields.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public class a {

    /** Reads the object header; returns the position where the object ends. */
    public static int b(Parcel parcel) {
        int header = a(parcel);
        int size = size(parcel, header);
        return parcel.dataPosition() + size;
    }

    /** Reads a field header: size in the high 16 bits (0xFFFF: the size follows as an int), id in the low 16. */
    public static int a(Parcel parcel) {
        return parcel.readInt();
    }

    public static int a(int header) {
        return header & 0xFFFF;
    }

    private static int size(Parcel parcel, int header) {
        if ((header & 0xFFFF0000) != 0xFFFF0000) {
            return header >>> 16;
        }
        return parcel.readInt();
    }

    public static int g(Parcel parcel, int header) {
        size(parcel, header);
        return parcel.readInt();
    }

    public static <T> T a(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = size(parcel, header);
        if (size == 0) {
            return null;
        }
        int start = parcel.dataPosition();
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    /** Skips a field this reader does not know. */
    public static void b(Parcel parcel, int header) {
        int size = size(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }
}
