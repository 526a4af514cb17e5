package com.mivorio.dev476632.app473538;

/**
 * Null-safe equality: two nulls are equal, a null never equals a value.
 */
public final class EqualsHelper {
    public static boolean areEqual(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
