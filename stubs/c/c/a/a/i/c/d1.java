/*
 * Stand-in for protobuf's ProtobufList: a list of field values,
 * under the shrinker name that AppUtils's library code uses (its first protobuf-lite copy).
 */
package c.c.a.a.i.c;

import java.util.List;

public interface d1<E> extends List<E> {
}
