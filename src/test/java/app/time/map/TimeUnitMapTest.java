/*
 * Pins TimeUnitMap.TIME_UNIT_CASES to exactly the values 1 to 7, in that order.
 */
package app.time.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class TimeUnitMapTest {

    @Test
    void everyTimeUnitHasItsCase() {
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, TimeUnitMap.TIME_UNIT_CASES);
    }
}
