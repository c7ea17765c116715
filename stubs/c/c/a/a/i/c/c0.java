/*
 * Stand-in for protobuf's LiteralByteString: a byte string over an array it owns,
 * under the shrinker name that AppUtils's library code uses (its first protobuf-lite copy).
 */
package c.c.a.a.i.c;

public class c0 extends y {

  private final byte[] bytes;

  public c0(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public int size() {
    return bytes.length;
  }

  @Override
  public byte y(int index) {
    return bytes[index];
  }
}
