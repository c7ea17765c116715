/*
 * Stand-in for protobuf-nano's MessageNano: a message printed by reflection over its fields,
 * under the shrinker name that AppUtils's library code uses (its third protobuf-lite copy).
 */
package c.c.a.a.i.i;

public abstract class b5 {
}
