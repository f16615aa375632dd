/*
 * Checks that the ordinal-to-case tables give each enum's constants the numbers 1, 2, 3 and so on,
 * in declaration order. It also checks that the TimeUnit table numbers only milliseconds through
 * days.
 */
package app.bridge.enums;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SwitchTablesTest {

    @Test
    void enumTablesNumberTheirCasesInOrder() {
        assertArrayEquals(new int[] {1, 2, 3}, AltStateOrdinalMap.altStateOrdinals);
        assertArrayEquals(new int[] {1, 2, 3}, StateOrdinalMap.stateOrdinals);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, SlotOrdinalMap.slotOrdinals);
        assertArrayEquals(new int[] {1, 2, 3}, LevelTimer$1.levelMap);
    }

    @Test
    void levelTimerNumbersOnlyMillisecondsToDays() {
        int[] map = LevelTimer$1.timeUnitMap;
        // The table is indexed by TimeUnit ordinal, so it needs one slot per constant.
        assertEquals(TimeUnit.values().length, map.length);
        assertEquals(1, map[TimeUnit.MILLISECONDS.ordinal()]);
        assertEquals(2, map[TimeUnit.MINUTES.ordinal()]);
        assertEquals(3, map[TimeUnit.HOURS.ordinal()]);
        assertEquals(4, map[TimeUnit.DAYS.ordinal()]);
        // Adding the three slots checks together that nanoseconds, microseconds and seconds hold
        // 0, assuming none is negative.
        assertEquals(0, map[TimeUnit.NANOSECONDS.ordinal()] + map[TimeUnit.MICROSECONDS.ordinal()]
                + map[TimeUnit.SECONDS.ordinal()]);
    }
}
