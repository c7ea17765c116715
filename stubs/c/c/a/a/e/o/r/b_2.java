/*
 * Stand-in for the Play services SafeParcel parse exception
 * (com.google.android.gms.common.internal.safeparcel) under the shrinker name that AppUtils's
 * library code uses: a malformed parcel, with the parcel's position and size in its message.
 */
package c.c.a.a.e.o.r;

import android.os.Parcel;

public class b_2 extends RuntimeException {

  public b_2(String message, Parcel parcel) {
    super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
  }
}
