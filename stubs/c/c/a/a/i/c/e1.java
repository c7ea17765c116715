/*
 * Stand-in for protobuf's InvalidProtocolBufferException, with its factories,
 * under the shrinker name that AppUtils's library code uses (its first protobuf-lite copy).
 */
package c.c.a.a.i.c;

import java.io.IOException;

public class e1 extends IOException {

  public e1(String message) {
    super(message);
  }

  /** The input ended inside a field. */
  public static e1 a() {
    return new e1("While parsing a protocol message, the input ended unexpectedly in the middle of a field.");
  }

  /** A tag with an invalid field number or wire type. */
  public static e1 b() {
    return new e1("Protocol message contained an invalid tag.");
  }

  /** The message does not hold together, e.g. a group without its end tag. */
  public static e1 c() {
    return new e1("Failed to parse the message.");
  }

  /** A string field that is not valid UTF-8. */
  public static e1 d() {
    return new e1("Protocol message had invalid UTF-8.");
  }
}
