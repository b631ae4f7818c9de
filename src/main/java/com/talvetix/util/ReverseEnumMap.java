package com.talvetix.util;

import java.util.HashMap;

/**
 * Used for easy reverse lookups of arbitrary enums that implement EnumConverter
 *
 * @param <V> the type of enum to be looked up
 * @param <T> the arbitrary type used for reverse lookup
 */
public class ReverseEnumMap< V extends Enum<V> & EnumConverter<V, T>, T > {
    /**
     * Filled once in the constructor and only read afterwards.
     */
    private HashMap<T, V> _map = new HashMap<T, V>();

    public ReverseEnumMap(Class<V> valueType) {
        for (V v : valueType.getEnumConstants()) {
            // When two constants convert to equal values, the later-declared one wins.
            _map.put(v.convert(), v);
        }
    }

    /**
     * Returns null for a value that no constant converts to.
     */
    public V get(T val) {
        return _map.get(val);
    }
}
