/*
 * Stand-in for protobuf-nano's MessageNano: a message printed by reflection over its fields,
 * under the shrinker name that AppUtils's library code uses (its second protobuf-lite copy).
 */
package c.c.a.a.i.g;

public abstract class u6 {
}
