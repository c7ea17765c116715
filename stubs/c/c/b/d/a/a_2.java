/*
 * Stand-in for Firebase's analytics connector (com.google.firebase.analytics.connector) under the
 * shrinker name that AppUtils's library code uses. No analytics library is here; an implementation
 * registered on the class path is what c.c.b.b_2 hands out.
 */
package c.c.b.d.a;

import android.os.Bundle;

public interface a_2 {

  /** Logs an event from origin with its parameters. */
  void b(String origin, String name, Bundle params);
}
