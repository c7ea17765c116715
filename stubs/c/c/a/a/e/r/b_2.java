/*
 * Stand-in for the Play services wrappers holder (com.google.android.gms.common.wrappers) under the
 * shrinker name that AppUtils's library code uses: one wrapper per application context.
 */
package c.c.a.a.e.r;

import android.content.Context;

public final class b_2 {

  private static a_2 wrapper;

  private b_2() {
  }

  public static synchronized a_2 a(Context context) {
    Context application = context.getApplicationContext() == null ? context : context.getApplicationContext();
    if (wrapper == null || wrapper.a != application) {
      wrapper = new a_2(application);
    }
    return wrapper;
  }
}
