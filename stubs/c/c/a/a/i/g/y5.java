/*
 * Stand-in for protobuf's Utf8 decoder,
 * under the shrinker name that AppUtils's library code uses (its second protobuf-lite copy).
 */
package c.c.a.a.i.g;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public final class y5 {

  public static final y5 a = new y5();

  private y5() {
  }

  /** decodeUtf8: the text in size bytes from index; malformed UTF-8 throws o3.h(). */
  public String e(byte[] bytes, int index, int size) throws o3 {
    if ((index | size | bytes.length - index - size) < 0) {
      throw new ArrayIndexOutOfBoundsException(
          String.format("buffer length=%d, index=%d, size=%d", bytes.length, index, size));
    }
    try {
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes, index, size))
          .toString();
    } catch (CharacterCodingException e) {
      throw o3.h();
    }
  }
}
