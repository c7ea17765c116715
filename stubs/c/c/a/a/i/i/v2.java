/*
 * Stand-in for protobuf's MessageLite: a message that knows its default instance,
 * under the shrinker name that AppUtils's library code uses (its third protobuf-lite copy).
 */
package c.c.a.a.i.i;

public interface v2 {

  /** getDefaultInstanceForType */
  v2 b();
}
