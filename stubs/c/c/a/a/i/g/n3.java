/*
 * Stand-in for protobuf's ProtobufList: a list of field values,
 * under the shrinker name that AppUtils's library code uses (its second protobuf-lite copy).
 */
package c.c.a.a.i.g;

import java.util.List;

public interface n3<E> extends List<E> {
}
