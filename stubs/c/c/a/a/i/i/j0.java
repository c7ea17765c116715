/*
 * Stand-in for protobuf's ByteString: an immutable byte sequence, equal to another with the same bytes,
 * under the shrinker name that AppUtils's library code uses (its third protobuf-lite copy).
 */
package c.c.a.a.i.i;

public abstract class j0 {

  /** The empty byte string. */
  public static final j0 c_4 = new n0(new byte[0]);

  public abstract int size();

  /** byteAt */
  public abstract byte w(int index);

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof j0) || ((j0) other).size() != size()) {
      return false;
    }
    for (int index = 0; index < size(); index++) {
      if (((j0) other).w(index) != w(index)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = size();
    for (int index = 0; index < size(); index++) {
      hash = hash * 31 + w(index);
    }
    return hash;
  }
}
