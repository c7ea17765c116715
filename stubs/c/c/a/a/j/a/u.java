/*
 * Stand-in for the Play services measurement log (its "Monitor") under the shrinker name that
 * AppUtils's library code uses: f reports errors and i warnings, to the Android log.
 */
package c.c.a.a.j.a;

import android.util.Log;

public class u {

  public final Channel f = new Channel(Log.ERROR);
  public final Channel i = new Channel(Log.WARN);

  /** One log level; arguments follow the message. */
  public static final class Channel {
    private final int priority;

    Channel(int priority) {
      this.priority = priority;
    }

    public void d(String message) {
      Log.println(priority, "Monitor", message);
    }

    public void a(String message, Object argument) {
      Log.println(priority, "Monitor", message + ": " + argument);
    }

    public void b(String message, Object first, Object second) {
      Log.println(priority, "Monitor", message + ": " + first + ", " + second);
    }
  }
}
