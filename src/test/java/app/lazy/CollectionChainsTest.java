/*
 * Checks CollectionChains through its factories. Keys are counted, operations report changes by
 * their boolean results, and get picks in proportion to positive counts. The factory class cannot
 * be instantiated, even through reflection.
 */
package app.lazy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CollectionChainsTest {

    @Test
    void chainsCountKeysAndPickOnlyCountedOnes() {
        // "a" counted twice and "b" once gives two distinct keys.
        CollectionChain<String> chain = CollectionChains.createFrom(List.of("a", "b", "a"));
        assertEquals(2, chain.size());
        chain.remove("b");
        chain.addCount("c", 0);
        // After removing "b", only "a" has a positive count, since "c" has 0, so get must return
        // "a".
        assertEquals("a", chain.get());
        assertTrue(CollectionChains.create().isEmpty());
    }

    @Test
    void operationsChangeKeysAndSayWhetherAnythingChanged() {
        CollectionChain<String> chain = CollectionChains.create();
        chain.add("a");
        chain.putCounts(Map.of("b", 2, "c", 3));
        chain.addAll(List.of("d", "d"));
        // The keys are a, b, c and d; "d" has count 2 but is one key.
        assertEquals(4, chain.size());
        assertTrue(chain.remove("a"));
        assertFalse(chain.remove("a"));
        chain.removeAll(List.of("b"));
        // After a and b are gone the keys are c and d, so retaining c and d drops nothing and
        // returns false.
        assertFalse(chain.retainAll(List.of("c", "d")));
        // Dropping "d" makes this call return true.
        assertTrue(chain.retainAll(List.of("c")));
        assertEquals(1, chain.size());
        chain.clear();
        assertTrue(chain.isEmpty());
    }

    @Test
    void getPicksInProportionToCountsAndNeverZeroOrLess() {
        CollectionChain<String> chain = CollectionChains.create();
        assertNull(chain.get());
        chain.addCount("zero", 0);
        chain.addCount("negative", -3);
        // Zero and negative counts add nothing to the total, so get still returns null.
        assertNull(chain.get());
        chain.addCount("a", 3);
        chain.addCount("b", 1);
        int a = 0;
        for (int i = 0; i < 4000; i++) {
            String picked = chain.get();
            assertTrue(picked.equals("a") || picked.equals("b"), picked);
            a += picked.equals("a") ? 1 : 0;
        }
        // With counts 3 and 1, "a" should come up about 3000 times in 4000; the window allows 200
        // either way.
        assertTrue(a > 2800 && a < 3200, "a was picked " + a + " times of 4000");
    }

    @Test
    void theConstructorRefusesEvenReflectively() throws Exception {
        Constructor<CollectionChains> constructor = CollectionChains.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // Reflection wraps the constructor's exception in InvocationTargetException, so the real
        // exception is its cause.
        Throwable thrown = assertThrows(InvocationTargetException.class, constructor::newInstance).getCause();
        assertEquals(UnsupportedOperationException.class, thrown.getClass());
        assertEquals("4294967362", thrown.getMessage());
    }
}
