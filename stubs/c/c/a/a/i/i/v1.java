/*
 * Stand-in for protobuf's InvalidProtocolBufferException, with its factory,
 * under the shrinker name that AppUtils's library code uses (its third protobuf-lite copy).
 */
package c.c.a.a.i.i;

import java.io.IOException;

public class v1 extends IOException {

  public v1(String message) {
    super(message);
  }

  /** A string field that is not valid UTF-8. */
  public static v1 g() {
    return new v1("Protocol message had invalid UTF-8.");
  }
}
