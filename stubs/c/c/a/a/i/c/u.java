/*
 * Stand-in for protobuf's decoder registers: what the last read gave,
 * under the shrinker name that AppUtils's library code uses (its first protobuf-lite copy).
 */
package c.c.a.a.i.c;

public final class u {

  /** An int value or length. */
  public int a;
  /** A long value. */
  public long b;
  /** An object value. */
  public Object c;
}
