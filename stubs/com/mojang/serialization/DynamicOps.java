// Stand-in for Mojang's DataFixerUpper: builds values of one data format.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    T createList(Stream<T> values);

    T createMap(Map<T, T> entries);
}
