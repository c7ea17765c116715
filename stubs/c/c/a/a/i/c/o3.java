/*
 * Stand-in for protobuf's Utf8 check,
 * under the shrinker name that AppUtils's library code uses (its first protobuf-lite copy).
 */
package c.c.a.a.i.c;

public final class o3 {

  private o3() {
  }

  /** isValidUtf8: whether bytes[start..end) are well-formed UTF-8 (no overlong forms or surrogates). */
  public static boolean e(byte[] bytes, int start, int end) {
    int index = start;
    while (index < end) {
      int lead = bytes[index] & 0xFF;
      if (lead < 0x80) {
        index++;
        continue;
      }
      int count;
      int min = 0x80;
      int max = 0xBF;
      if (lead >= 0xC2 && lead <= 0xDF) {
        count = 1;
      } else if (lead >= 0xE0 && lead <= 0xEF) {
        count = 2;
        if (lead == 0xE0) {
          min = 0xA0;
        } else if (lead == 0xED) {
          max = 0x9F;
        }
      } else if (lead >= 0xF0 && lead <= 0xF4) {
        count = 3;
        if (lead == 0xF0) {
          min = 0x90;
        } else if (lead == 0xF4) {
          max = 0x8F;
        }
      } else {
        return false;
      }
      if (index + count >= end) {
        return false;
      }
      int second = bytes[index + 1] & 0xFF;
      if (second < min || second > max) {
        return false;
      }
      for (int next = 2; next <= count; next++) {
        int continuation = bytes[index + next] & 0xFF;
        if (continuation < 0x80 || continuation > 0xBF) {
          return false;
        }
      }
      index += count + 1;
    }
    return true;
  }
}
