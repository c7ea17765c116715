/*
 * Stand-in for protobuf's Internal.UTF_8,
 * under the shrinker name that AppUtils's library code uses (its second protobuf-lite copy).
 */
package c.c.a.a.i.g;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class j3 {

  public static final Charset a = StandardCharsets.UTF_8;

  private j3() {
  }
}
