/*
 * Stand-in for protobuf's GeneratedMessageLite: a message with its unknown fields, and its extendable form,
 * under the shrinker name that AppUtils's library code uses (its first protobuf-lite copy).
 */
package c.c.a.a.i.c;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class y0 implements d2 {

  /** The fields read that the message does not declare. */
  public h3 zzjp = h3.e();

  /** Calls a no-argument method of message; what it throws is thrown unchecked. */
  public static Object l(Method method, Object message) {
    try {
      return method.invoke(message);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("Couldn't use Java reflection to implement protocol message reflection.", e);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      throw new RuntimeException("Unexpected exception thrown by generated accessor method.", cause);
    }
  }

  /** A message that can carry extensions. */
  public abstract static class c_2 extends y0 {
    public final Extensions zzjv = new Extensions();
  }

  /** Extension values by their descriptor, in the order set. */
  public static final class Extensions {
    private final Map<Object, Object> values = new LinkedHashMap<>();

    public Iterator<Map.Entry<Object, Object>> c() {
      return values.entrySet().iterator();
    }
  }
}
