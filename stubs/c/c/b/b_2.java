/*
 * Stand-in for FirebaseApp (com.google.firebase) under the shrinker name that AppUtils's library
 * code uses: the default app and its components. A component is the first implementation of its
 * interface registered on the class path (java.util.ServiceLoader), or null when there is none.
 */
package c.c.b;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

public class b_2 {

  private static b_2 defaultApp;

  public final Components d = new Components();

  /** The default app, made on first use. */
  public static synchronized b_2 a() {
    if (defaultApp == null) {
      defaultApp = new b_2();
    }
    return defaultApp;
  }

  /** Checks that the app is still the default one. */
  public void e() {
    synchronized (b_2.class) {
      if (defaultApp != this) {
        throw new IllegalStateException("FirebaseApp was deleted");
      }
    }
  }

  /** The app's components, each looked up once. */
  public static final class Components {
    private final Map<Class<?>, Object> found = new HashMap<>();

    public synchronized <T> T a(Class<T> type) {
      if (!found.containsKey(type)) {
        Iterator<T> it = ServiceLoader.load(type, type.getClassLoader()).iterator();
        found.put(type, it.hasNext() ? it.next() : null);
      }
      return type.cast(found.get(type));
    }
  }
}
