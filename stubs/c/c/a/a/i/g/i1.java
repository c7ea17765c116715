/*
 * Stand-in for a Play services supplier (a call that gives a value),
 * under the shrinker name that AppUtils's library code uses (its second protobuf-lite copy).
 */
package c.c.a.a.i.g;

public interface i1<V> {

  V a();
}
