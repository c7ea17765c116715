/*
 * Stand-in for protobuf's ByteString: an immutable byte sequence, equal to another with the same bytes,
 * under the shrinker name that AppUtils's library code uses (its first protobuf-lite copy).
 */
package c.c.a.a.i.c;

public abstract class y {

  /** The empty byte string. */
  public static final y c_4 = new c0(new byte[0]);

  public abstract int size();

  /** byteAt */
  public abstract byte y(int index);

  /** copyFrom: a copy of size bytes from offset. */
  public static y x(byte[] bytes, int offset, int size) {
    byte[] copy = new byte[size];
    System.arraycopy(bytes, offset, copy, 0, size);
    return new c0(copy);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof y) || ((y) other).size() != size()) {
      return false;
    }
    for (int index = 0; index < size(); index++) {
      if (((y) other).y(index) != y(index)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = size();
    for (int index = 0; index < size(); index++) {
      hash = hash * 31 + y(index);
    }
    return hash;
  }
}
