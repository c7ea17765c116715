/*
 * Stand-in for protobuf's Internal.UTF_8,
 * under the shrinker name that AppUtils's library code uses (its third protobuf-lite copy).
 */
package c.c.a.a.i.i;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class r1 {

  public static final Charset a = StandardCharsets.UTF_8;

  private r1() {
  }
}
