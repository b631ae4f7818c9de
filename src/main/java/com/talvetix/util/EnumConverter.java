package com.talvetix.util;

/**
 * Interface for enums that should have easy conversion back and forth to other types
 *
 * @param <E> type of Enum this will be used with
 * @param <T> arbitrary type that enum should have conversions to
 */
public interface EnumConverter< E extends Enum<E> & EnumConverter<E, T>, T > {
    /**
     * Maps this constant to its value of type T.
     */
    public T convert();

    /**
     * Maps a T value back to a constant; the instance it is called on only serves as a way to
     * reach the mapping.
     */
    public E convert(T concreteValue);
}
