/*
 * Stand-in for protobuf's MessageLite: a message that knows its default instance,
 * under the shrinker name that AppUtils's library code uses (its first protobuf-lite copy).
 */
package c.c.a.a.i.c;

public interface d2 {

  /** getDefaultInstanceForType */
  d2 h();
}
