/*
 * Stand-in for protobuf's MessageSchema. Its messages are r5 field sets that keep every field under its tag,
 * under the shrinker name that AppUtils's library code uses (its second protobuf-lite copy).
 */
package c.c.a.a.i.g;

public class r4<T> implements c5<T> {

  @SuppressWarnings("unchecked")
  @Override
  public T d() {
    return (T) r5.e();
  }

  @Override
  public void e(T message, byte[] data, int start, int end, z1 holder) throws o3 {
    if (read((r5) message, data, start, end, 0, holder) != end) {
      throw o3.g();
    }
  }

  /** Reads fields up to end, or up to and including endGroupTag when it isn't 0; returns the position after. */
  public int n(T message, byte[] data, int start, int end, int endGroupTag, z1 holder) {
    try {
      return read((r5) message, data, start, end, endGroupTag, holder);
    } catch (o3 e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  @Override
  public void g(T message) {
    ((r5) message).freeze();
  }

  private static int read(r5 fields, byte[] data, int position, int end, int endGroupTag, z1 holder)
      throws o3 {
    while (position < end) {
      position = varint(data, position, end, holder);
      int tag = (int) holder.b;
      if (endGroupTag != 0 && tag == endGroupTag) {
        return position;
      }
      if (tag >>> 3 == 0) {
        throw o3.d();
      }
      switch (tag & 7) {
        case 0:
          position = varint(data, position, end, holder);
          fields.a(tag, holder.b);
          break;
        case 1:
          fields.a(tag, fixed(data, position, end, 8));
          position += 8;
          break;
        case 2: {
          position = varint(data, position, end, holder);
          int length = (int) holder.b;
          if (length < 0) {
            throw o3.b();
          }
          if (length > end - position) {
            throw o3.a();
          }
          fields.a(tag, length == 0 ? c2.c_4 : c2.x(data, position, length));
          position += length;
          break;
        }
        case 3: {
          r5 group = r5.e();
          position = read(group, data, position, end, tag & ~7 | 4, holder);
          group.freeze();
          fields.a(tag, group);
          break;
        }
        case 5:
          fields.a(tag, (int) fixed(data, position, end, 4));
          position += 4;
          break;
        default:
          throw o3.d();
      }
    }
    if (position > end || endGroupTag != 0) {
      throw o3.g();
    }
    return position;
  }

  /** Reads a varint into holder.b and returns the position after it. */
  private static int varint(byte[] data, int position, int end, z1 holder) throws o3 {
    long value = 0;
    for (int shift = 0; shift < 64; shift += 7) {
      if (position >= end) {
        throw o3.a();
      }
      byte b = data[position++];
      value |= (long) (b & 0x7F) << shift;
      if (b >= 0) {
        holder.b = value;
        return position;
      }
    }
    throw o3.g();
  }

  /** Reads size little-endian bytes. */
  private static long fixed(byte[] data, int position, int end, int size) throws o3 {
    if (size > end - position) {
      throw o3.a();
    }
    long value = 0;
    for (int index = size - 1; index >= 0; index--) {
      value = value << 8 | data[position + index] & 0xFF;
    }
    return value;
  }
}
