/*
 * Stand-in for protobuf's UnknownFieldSetLite: fields kept by tag, in the order read,
 * under the shrinker name that AppUtils's library code uses (its first protobuf-lite copy).
 */
package c.c.a.a.i.c;

import java.util.Arrays;

public final class h3 {

  /** Number of fields. */
  public int a;
  /** Their tags. */
  public int[] b;
  /** Their values. */
  public Object[] c_4;

  private h3() {
    b = new int[8];
    c_4 = new Object[8];
  }

  /** A new, empty set. */
  public static h3 e() {
    return new h3();
  }

  /** Stores value under tag. */
  public void b(int tag, Object value) {
    if (a == b.length) {
      b = Arrays.copyOf(b, a * 2);
      c_4 = Arrays.copyOf(c_4, a * 2);
    }
    b[a] = tag;
    c_4[a] = value;
    a++;
  }
}
