/*
 * Stand-in for a Play services device check (com.google.android.gms.common) under the shrinker
 * name that AppUtils's library code uses: whether debug-signed packages are trusted here.
 */
package c.c.a.a.e;

import android.content.Context;
import android.os.Build;

public final class i {

  private i() {
  }

  /** True on development builds of the system ("eng" or "userdebug"). */
  public static boolean a(Context context) {
    return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
  }
}
