/*
 * Stand-in for protobuf's LiteralByteString: a byte string over an array it owns,
 * under the shrinker name that AppUtils's library code uses (its second protobuf-lite copy).
 */
package c.c.a.a.i.g;

public class g2 extends c2 {

  private final byte[] bytes;

  public g2(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public int size() {
    return bytes.length;
  }

  @Override
  public byte z(int index) {
    return bytes[index];
  }
}
