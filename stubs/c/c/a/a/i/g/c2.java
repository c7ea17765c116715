/*
 * Stand-in for protobuf's ByteString: an immutable byte sequence, equal to another with the same bytes,
 * under the shrinker name that AppUtils's library code uses (its second protobuf-lite copy).
 */
package c.c.a.a.i.g;

public abstract class c2 {

  /** The empty byte string. */
  public static final c2 c_4 = new g2(new byte[0]);

  public abstract int size();

  /** byteAt */
  public abstract byte z(int index);

  /** copyFrom: a copy of size bytes from offset. */
  public static c2 x(byte[] bytes, int offset, int size) {
    byte[] copy = new byte[size];
    System.arraycopy(bytes, offset, copy, 0, size);
    return new g2(copy);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof c2) || ((c2) other).size() != size()) {
      return false;
    }
    for (int index = 0; index < size(); index++) {
      if (((c2) other).z(index) != z(index)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = size();
    for (int index = 0; index < size(); index++) {
      hash = hash * 31 + z(index);
    }
    return hash;
  }
}
