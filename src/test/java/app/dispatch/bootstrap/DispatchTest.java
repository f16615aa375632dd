/*
 * Drives DefaultCallSiteFactory and BootstrapDispatcher with lookups whose lookup class is chosen
 * per test. The lookup class and the index make the table key. The tests show that a missing or
 * unfitting row fails with a message naming both, that the call type chooses among the names of
 * one row, and that the dispatcher splits its long key between a factory and an index.
 */
package app.dispatch.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.Function;

import app.function.ThrowingConsumer;
import app.invoke.ArraySorter;

import org.junit.jupiter.api.Test;

class DispatchTest {

    /**
     * The factory holds no instance state, since the table is static, so one instance serves every
     * test.
     */
    private final DefaultCallSiteFactory factory = new DefaultCallSiteFactory();

    @Test
    void noRowOrNoFittingMethodFailsNamingCallerAndIndex() throws Exception {
        MethodType sortStrings = MethodType.methodType(void.class, String[].class);
        BootstrapMethodError noRow = assertThrows(BootstrapMethodError.class,
                () -> factory.createCallSite(MethodHandles.lookup(), sortStrings, 9, 1));
        assertTrue(noRow.getMessage().contains(DispatchTest.class.getName() + " index 9"), noRow.getMessage());
        // privateLookupIn makes ArraySorter the lookup class, so keys start with ArraySorter's
        // name.
        MethodHandles.Lookup sorter = MethodHandles.privateLookupIn(ArraySorter.class, MethodHandles.lookup());
        BootstrapMethodError noFit = assertThrows(BootstrapMethodError.class,
                () -> factory.createCallSite(sorter, sortStrings, 0, 1));
        assertTrue(noFit.getMessage().contains(ArraySorter.class.getName() + " index 0"), noFit.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theCallTypePicksAmongTheNamesOfOneIndex() throws Throwable {
        MethodHandles.Lookup consumer = MethodHandles.privateLookupIn(ThrowingConsumer.class, MethodHandles.lookup());
        // The same row, ThrowingConsumer index 0, yields a method taking nothing and returning a
        // Function for type ()Function.
        Function<Object, Object> identity = (Function<Object, Object>) factory
                .createCallSite(consumer, MethodType.methodType(Function.class), 0, 1).getTarget().invoke();
        assertEquals("v", identity.apply("v"));
        // For type (Object)Object the same row yields a method that returns its argument and
        // throws on null.
        CallSite requireNonNull = factory.createCallSite(consumer, MethodType.methodType(Object.class, Object.class), 0, 1);
        assertEquals("v", requireNonNull.getTarget().invoke("v"));
        assertThrows(NullPointerException.class, () -> requireNonNull.getTarget().invoke((Object) null));
    }

    @Test
    void theKeysHighBitsPickTheFactoryAndItsLowBitsTheIndex() throws Throwable {
        MethodHandles.Lookup sorter = MethodHandles.privateLookupIn(ArraySorter.class, MethodHandles.lookup());
        MethodType sortInts = MethodType.methodType(void.class, int[].class);
        int[] ints = {2, 1};
        // Key 4 has 0 in its high 32 bits and 4 in its low bits; the linked target sorts {2, 1} in
        // place.
        BootstrapDispatcher.bootstrap(sorter, "call", sortInts, 4L, 1).getTarget().invokeExact(ints);
        assertArrayEquals(new int[] {1, 2}, ints);
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> BootstrapDispatcher.bootstrap(sorter, "call", sortInts, (1L << 32) | 4L, 1));
    }
}
