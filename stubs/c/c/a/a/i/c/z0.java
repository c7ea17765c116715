/*
 * Stand-in for protobuf's IntArrayList: repeated int values in an int array,
 * under the shrinker name that AppUtils's library code uses (its first protobuf-lite copy).
 */
package c.c.a.a.i.c;

import java.util.AbstractList;
import java.util.Arrays;

public final class z0 extends AbstractList<Integer> implements d1<Integer> {

  private int[] values = new int[10];
  /** Number of values. */
  public int d;

  /** Inserts value at index. */
  public void x(int index, int value) {
    if (index < 0 || index > d) {
      throw new IndexOutOfBoundsException("Index:" + index + ", Size:" + d);
    }
    if (d == values.length) {
      values = Arrays.copyOf(values, d * 3 / 2 + 1);
    }
    System.arraycopy(values, index, values, index + 1, d - index);
    values[index] = value;
    d++;
    modCount++;
  }

  @Override
  public void add(int index, Integer value) {
    x(index, value);
  }

  @Override
  public Integer get(int index) {
    if (index < 0 || index >= d) {
      throw new IndexOutOfBoundsException("Index:" + index + ", Size:" + d);
    }
    return values[index];
  }

  @Override
  public int size() {
    return d;
  }
}
