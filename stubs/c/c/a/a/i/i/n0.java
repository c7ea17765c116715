/*
 * Stand-in for protobuf's LiteralByteString: a byte string over an array it owns,
 * under the shrinker name that AppUtils's library code uses (its third protobuf-lite copy).
 */
package c.c.a.a.i.i;

public class n0 extends j0 {

  private final byte[] bytes;

  public n0(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public int size() {
    return bytes.length;
  }

  @Override
  public byte w(int index) {
    return bytes[index];
  }
}
