/*
 * Checks that Range factories store their bounds and exclusivity flag, and that formatIndex writes
 * a code point as surrogate chars in hexadecimal.
 */
package app.link.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class RangeTest {

    @Test
    void factoriesKeepTheirBoundsAndFlag() {
        // of(n) runs from 0 to n with the end excluded.
        Range count = Range.of(5);
        assertEquals(0, count.start);
        assertEquals(5, count.end);
        assertTrue(count.exclusive);
        Range from = Range.from(3);
        assertEquals(3, from.start);
        // from(n) uses Integer.MAX_VALUE as its end.
        assertEquals(Integer.MAX_VALUE, from.end);
        assertTrue(Range.ofExclusive(1, 2).exclusive);
        assertFalse(Range.ofBounds(1, 2).exclusive);
    }

    @Test
    void formatIndexWritesBothSurrogatesOfACodePoint() {
        // U+1F600 is outside the BMP, so it becomes the surrogates d83d and de00; each is written
        // in lowercase hex after the same literal.
        assertEquals("60129542267d83d60129542267de00", Range.of(1).formatIndex(0x1F600));
    }

    @Test
    void formatIndexOfAOneCharCodePointThrows() {
        // 'A' is a single char, so formatIndex reads past a one-element array and throws.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Range.of(1).formatIndex('A'));
    }
}
