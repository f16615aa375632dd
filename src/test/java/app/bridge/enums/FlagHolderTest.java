/*
 * Checks that FlagHolder.flag comes from a system property read during class initialization. It is
 * false by default and true when the property is set before a new copy of the class initializes.
 */
package app.bridge.enums;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class FlagHolderTest {

    @Test
    void flagIsFalseWithoutTheProperty() {
        // This relies on the property being unset when FlagHolder first initialized in this JVM.
        assertFalse(FlagHolder.flag);
    }

    @Test
    void flagFollowsThePropertyNamedByItsHiddenString() throws Exception {
        URL classes = FlagHolder.class.getProtectionDomain().getCodeSource().getLocation();
        System.setProperty("60129542195", "true");
        // The platform class loader as parent makes this loader define its own FlagHolder, so the
        // static initializer runs again and sees the property.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            Class<?> fresh = Class.forName(FlagHolder.class.getName(), true, loader);
            assertTrue(fresh.getField("flag").getBoolean(null));
        } finally {
            // Cleared so that later tests see the default again.
            System.clearProperty("60129542195");
        }
    }
}
