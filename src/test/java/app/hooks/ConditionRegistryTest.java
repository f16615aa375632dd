/*
 * Checks that ConditionRegistry.provider starts as null and that a provider set by the caller is
 * used as given.
 */
package app.hooks;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConditionRegistryTest {

    @Test
    void providerStaysNullUntilTheCallerFillsIt() {
        assertNull(ConditionRegistry.provider);
        ConditionRegistry.provider = () -> () -> true;
        try {
            assertTrue(ConditionRegistry.provider.getCondition().isSatisfied());
        } finally {
            // Reset in finally so that the static field is null again for any other test.
            ConditionRegistry.provider = null;
        }
    }
}
