/*
 * Wrapping each value in a one-element array lets Arrays.deepEquals handle nulls and nested
 * arrays, so two separate int arrays {1,2} and {1,2} match.
 */
package com.prirenia.bests;

import java.util.Arrays;

public class Equality {

    /** Null-safe equality; arrays (of any element type, nested too) are compared element by element. */
    public static boolean equal(Object a, Object b) {
        return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
    }
}
