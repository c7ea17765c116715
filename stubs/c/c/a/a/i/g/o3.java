/*
 * Stand-in for protobuf's InvalidProtocolBufferException, with its factories,
 * under the shrinker name that AppUtils's library code uses (its second protobuf-lite copy).
 */
package c.c.a.a.i.g;

import java.io.IOException;

public class o3 extends IOException {

  public o3(String message) {
    super(message);
  }

  /** The input ended inside a field. */
  public static o3 a() {
    return new o3("While parsing a protocol message, the input ended unexpectedly in the middle of a field.");
  }

  /** A length that is negative. */
  public static o3 b() {
    return new o3("Protocol message contained a negative size.");
  }

  /** A tag with an invalid field number or wire type. */
  public static o3 d() {
    return new o3("Protocol message contained an invalid tag.");
  }

  /** The message does not hold together, e.g. a group without its end tag. */
  public static o3 g() {
    return new o3("Failed to parse the message.");
  }

  /** A string field that is not valid UTF-8. */
  public static o3 h() {
    return new o3("Protocol message had invalid UTF-8.");
  }
}
