/*
 * Checks that the current-time formatters return their pattern strings as fixed text, and that
 * formatDuration fills each placeholder with its part of a millisecond duration.
 */
package app.lazy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeFormatTest {

    private static final String FORMAT = "4294967373d 4294967374h 4294967375m 4294967376s";

    @Test
    void currentTimeIsFormattedWithTheHiddenPatterns() {
        // The hidden patterns show as their keys, which hold no pattern letters.
        assertEquals("62", TimeFormat.formatCalendar());
        assertEquals("4294967372", TimeFormat.formatNow());
    }

    @Test
    void durationPartsReplaceTheirPlaceholders() {
        // 90061000 ms splits into 1 day, 1 hour, 1 minute and 1 second.
        assertEquals("1d 1h 1m 1s", TimeFormat.formatDuration(FORMAT, 90061000L));
        // A format with no placeholders is returned unchanged.
        assertEquals("no parts", TimeFormat.formatDuration("no parts", 90061000L));
    }

    @Test
    void daysWrapAt365() {
        // 366 days plus 5 s shows as 1 day, so days wrap at 365.
        assertEquals("1d 0h 0m 5s", TimeFormat.formatDuration(FORMAT, 366L * 24 * 60 * 60 * 1000 + 5000));
    }
}
