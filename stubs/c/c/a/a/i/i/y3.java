/*
 * Stand-in for protobuf's UnknownFieldSetLite: fields kept by tag,
 * under the shrinker name that AppUtils's library code uses (its third protobuf-lite copy).
 */
package c.c.a.a.i.i;

public final class y3 {

  /** Number of fields. */
  public int a;
  /** Their tags. */
  public int[] b = new int[0];
  /** Their values. */
  public Object[] c_4 = new Object[0];
}
