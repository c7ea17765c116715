/*
 * Stand-in for protobuf's Schema: makes, fills from bytes and freezes messages of one type,
 * under the shrinker name that AppUtils's library code uses (its second protobuf-lite copy).
 */
package c.c.a.a.i.g;

public interface c5<T> {

  /** newInstance */
  T d();

  /** mergeFrom: reads the fields in data[start..end) into message. */
  void e(T message, byte[] data, int start, int end, z1 holder) throws o3;

  /** makeImmutable */
  void g(T message);
}
