/*
 * Checks that each linked message class returns its fixed message string unchanged and has no
 * params, and that ParamException and AggregateException give back what their constructors
 * received.
 */
package app.errors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.checks.Violation;

import org.junit.jupiter.api.Test;

class ErrorsTest {

    @Test
    void linkedMessagesCarryTheirHiddenMessage() {
        assertEquals("12884901905", new LinkedMessageA().getMessage());
        assertEquals("12884901907", new LinkedMessageB().getMessage());
        assertEquals("12884901904", new LinkedMessageC().getMessage());
        // The params are an empty array, not null.
        assertArrayEquals(new Object[0], new LinkedMessageA().getParams());
    }

    @Test
    void paramAndAggregateExceptionsKeepWhatTheyAreGiven() {
        ParamException param = new ParamException("{0} of {1}", 1, 2);
        assertEquals("{0} of {1}", param.getMessage());
        assertArrayEquals(new Object[] {1, 2}, param.getParams());

        Violation first = new Violation() { };
        Violation second = new Violation() { };
        // The causes come back in the order they were passed.
        assertArrayEquals(new Violation[] {first, second}, new AggregateException(first, second).getCauses());
    }
}
