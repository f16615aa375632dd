/*
 * Checks the throwing functional interfaces. Composition order and value passing are traced
 * through a shared log and through arithmetic. Every andThen and compose must reject null at once,
 * before any function runs. The empty, identity and null instances must be shared singletons that
 * do nothing, pass the value through or return null.
 */
package app.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ThrowingFunctionsTest {

    /**
     * JUnit creates a new test instance per method by default, so each test starts with an empty
     * log.
     */
    private final StringBuilder log = new StringBuilder();

    @Test
    void functionsComposeInOrderAndPassValuesOn() {
        ThrowingFunction<Integer, Integer, RuntimeException> plusOne = x -> x + 1;
        // compose runs first: 1 times 10 is 10, plusOne makes 11, and andThen doubles it to 22.
        assertEquals(22, plusOne.andThen(x -> x * 2).compose((Integer x) -> x * 10).apply(1));

        ThrowingBiFunction<Integer, Integer, Integer, RuntimeException> sum = Integer::sum;
        // Adds 2 and 3 to get 5, then andThen appends "!".
        assertEquals("5!", sum.andThen(x -> x + "!").apply(2, 3));
    }

    @Test
    void consumersRunThisOneThenNextWithTheSameValue() {
        ThrowingConsumer<String, RuntimeException> consumer = v -> log.append("a").append(v);
        // The log gets "a1b1": this consumer runs first, then the next one, both with the same
        // value.
        consumer.andThen(v -> log.append("b").append(v)).accept("1");
        ThrowingBiConsumer<String, String, RuntimeException> bi = (u, v) -> log.append("c").append(u).append(v);
        bi.andThen((u, v) -> log.append("d").append(u).append(v)).accept("2", "3");
        ThrowingIntConsumer<RuntimeException> ints = v -> log.append("e").append(v);
        ints.andThen(v -> log.append("f").append(v)).accept(4);
        ThrowingLongConsumer<RuntimeException> longs = v -> log.append("g").append(v);
        longs.andThen(v -> log.append("h").append(v)).accept(5L);
        ThrowingDoubleConsumer<RuntimeException> doubles = v -> log.append("i").append(v);
        doubles.andThen(v -> log.append("j").append(v)).accept(6.5);
        // Each pair in the log shows this-then-next order with an unchanged value for all five
        // consumer types; 6.5 prints as "6.5".
        assertEquals("a1b1c23d23e4f4g5h5i6.5j6.5", log.toString());
    }

    @Test
    void aNullAfterNextOrBeforeThrowsBeforeComposing() {
        ThrowingFunction<Object, Object, RuntimeException> function = v -> v;
        // The null is rejected when composing, so no broken chain is ever built.
        assertThrows(NullPointerException.class, () -> function.andThen(null));
        assertThrows(NullPointerException.class, () -> function.compose(null));
        assertThrows(NullPointerException.class, () -> ThrowingBiFunction.empty().andThen(null));
        assertThrows(NullPointerException.class, () -> ThrowingConsumer.empty().andThen(null));
        assertThrows(NullPointerException.class, () -> ThrowingBiConsumer.empty().andThen(null));
        assertThrows(NullPointerException.class, () -> ThrowingIntConsumer.empty().andThen(null));
        assertThrows(NullPointerException.class, () -> ThrowingLongConsumer.empty().andThen(null));
        assertThrows(NullPointerException.class, () -> ThrowingDoubleConsumer.empty().andThen(null));
    }

    @Test
    void sharedInstancesDoWhatTheirCommentsSay() throws Throwable {
        // The empty consumer accepts null as well as any other value.
        ThrowingConsumer.empty().accept(null);
        ThrowingConsumer.empty().accept("anything");
        Object value = new Object();
        assertSame(value, ThrowingFunction.identity().apply(value));
        // nullFunction() hands out the shared NULL_FUNCTION rather than a new instance.
        assertSame(ThrowingFunction.NULL_FUNCTION, ThrowingFunction.nullFunction());
        assertNull(ThrowingFunction.nullFunction().apply(value));
        assertNull(ThrowingBiFunction.empty().apply(value, value));
        assertSame(ThrowingBiConsumer.EMPTY, ThrowingBiConsumer.empty());
        assertSame(ThrowingIntConsumer.NOOP, ThrowingIntConsumer.empty());
        assertSame(ThrowingLongConsumer.EMPTY, ThrowingLongConsumer.empty());
        assertSame(ThrowingDoubleConsumer.EMPTY, ThrowingDoubleConsumer.empty());
        // The empty primitive and bi-consumers accept any value, including null, -1 and NaN.
        ThrowingBiConsumer.empty().accept(null, null);
        ThrowingIntConsumer.empty().accept(1);
        ThrowingLongConsumer.empty().accept(-1L);
        ThrowingDoubleConsumer.empty().accept(Double.NaN);
    }
}
