/*
 * Checks FieldReader.read on a small holder class. A public field's value comes back, a null field
 * gives a NullPointerException with an exact expected message, and a private field is refused with
 * IllegalArgumentException.
 */
package app.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FieldReaderTest {

    static class Holder {
        public String open = "open";
        private String closed = "closed";
    }

    @Test
    void readsTheFieldsValue() throws Exception {
        assertEquals("open", FieldReader.read(Holder.class.getField("open"), new Holder()));
    }

    @Test
    void aNullFieldThrowsWithTheHiddenMessage() {
        NullPointerException thrown = assertThrows(NullPointerException.class, () -> FieldReader.read(null, new Holder()));
        assertEquals("64424509559", thrown.getMessage());
    }

    @Test
    void anInaccessibleFieldThrowsIllegalArgument() throws Exception {
        // getDeclaredField finds the private field where getField would not, but nothing here
        // makes it accessible, so the read is refused.
        assertThrows(IllegalArgumentException.class,
                () -> FieldReader.read(Holder.class.getDeclaredField("closed"), new Holder()));
    }
}
