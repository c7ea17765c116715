/*
 * Stand-in for protobuf's UnknownFieldSetLite: fields kept by tag, in the order read,
 * under the shrinker name that AppUtils's library code uses (its second protobuf-lite copy).
 */
package c.c.a.a.i.g;

import java.util.Arrays;

public final class r5 {

  /** Number of fields. */
  public int a;
  /** Their tags. */
  public int[] b;
  /** Their values. */
  public Object[] c_4;

  private r5() {
    b = new int[8];
    c_4 = new Object[8];
  }

  /** A new, empty set. */
  public static r5 e() {
    return new r5();
  }

  private boolean frozen;

  /** Stores value under tag; a frozen set refuses. */
  public void a(int tag, Object value) {
    if (frozen) {
      throw new UnsupportedOperationException();
    }
    if (a == b.length) {
      b = Arrays.copyOf(b, a * 2);
      c_4 = Arrays.copyOf(c_4, a * 2);
    }
    b[a] = tag;
    c_4[a] = value;
    a++;
  }

  /** No field is stored after this. */
  void freeze() {
    frozen = true;
  }
}
