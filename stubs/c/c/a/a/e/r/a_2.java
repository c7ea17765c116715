/*
 * Stand-in for the Play services package-manager wrapper (com.google.android.gms.common.wrappers)
 * under the shrinker name that AppUtils's library code uses: it holds the context it wraps.
 */
package c.c.a.a.e.r;

import android.content.Context;

public class a_2 {

  public final Context a;

  public a_2(Context context) {
    a = context;
  }
}
