/*
 * Stand-in for protobuf's MessageLite: a message that knows its default instance,
 * under the shrinker name that AppUtils's library code uses (its second protobuf-lite copy).
 */
package c.c.a.a.i.g;

public interface o4 {

  /** getDefaultInstanceForType */
  o4 b();
}
