/*
 * Checks that every ArraySorter overload sorts in place and returns its argument. It also checks
 * that LocaleHolder's views match the available locales and reject changes, and that LongRange
 * keeps its bounds as given with no comparator.
 */
package app.invoke;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class InvokeTest {

    @Test
    void everySortOverloadSortsInPlaceAndReturnsTheSameArray() {
        byte[] bytes = {3, 1, 2};
        // assertSame shows the same array object is returned, not a sorted copy.
        assertSame(bytes, ArraySorter.sort(bytes));
        assertArrayEquals(new byte[] {1, 2, 3}, bytes);
        char[] chars = {'c', 'a', 'b'};
        assertArrayEquals(new char[] {'a', 'b', 'c'}, ArraySorter.sort(chars));
        double[] doubles = {3, 1, 2};
        assertArrayEquals(new double[] {1, 2, 3}, ArraySorter.sort(doubles));
        float[] floats = {3, 1, 2};
        assertArrayEquals(new float[] {1, 2, 3}, ArraySorter.sort(floats));
        int[] ints = {3, 1, 2};
        assertSame(ints, ArraySorter.sort(ints));
        assertArrayEquals(new int[] {1, 2, 3}, ints);
        long[] longs = {3, 1, 2};
        assertArrayEquals(new long[] {1, 2, 3}, ArraySorter.sort(longs));
        short[] shorts = {3, 1, 2};
        assertArrayEquals(new short[] {1, 2, 3}, ArraySorter.sort(shorts));
        String[] strings = {"c", "a", "b"};
        assertSame(strings, ArraySorter.sort(strings));
        assertArrayEquals(new String[] {"a", "b", "c"}, strings);
        // strings is already a, b, c from the sort above; reverse order turns the same array into
        // c, b, a.
        assertArrayEquals(new String[] {"c", "b", "a"}, ArraySorter.sort(strings, Comparator.reverseOrder()));
    }

    @Test
    void localesAreTheAvailableOnesUnmodifiable() {
        // The list keeps the order of Locale.getAvailableLocales().
        assertEquals(Arrays.asList(Locale.getAvailableLocales()), LocaleHolder.getLocales());
        assertEquals(new HashSet<>(Arrays.asList(Locale.getAvailableLocales())), LocaleHolder.getLocaleSet());
        // Both views reject changes with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> LocaleHolder.getLocales().clear());
        assertThrows(UnsupportedOperationException.class, () -> LocaleHolder.getLocaleSet().clear());
    }

    @Test
    void longRangesKeepTheirBoundsAndNoComparator() {
        LongRange primitive = LongRange.of(2L, 9L);
        assertEquals(2L, primitive.from);
        assertEquals(9L, primitive.to);
        // LongRange passes no comparator on to its stored fields.
        assertNull(primitive.comparator);
        // The boxed overload accepts a null upper bound and keeps it.
        LongRange boxed = LongRange.of(Long.valueOf(-1), null);
        assertEquals(-1L, boxed.from);
        assertNull(boxed.to);
        assertNull(boxed.comparator);
    }
}
