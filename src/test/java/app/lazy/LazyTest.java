/*
 * Checks which Lazy operations evaluate the supplier once and which evaluate it on every use. A
 * counter supplier numbers the evaluations. It also checks which thread the async consumers run
 * on.
 */
package app.lazy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class LazyTest {

    private final AtomicInteger evaluations = new AtomicInteger();
    /**
     * Each evaluation increments the counter, so the returned number counts the evaluations so
     * far.
     */
    private final Lazy<Integer> counter = Lazy.of(evaluations::incrementAndGet);

    @Test
    void peekEvaluatesOnceWhileOthersEvaluateEachTime() {
        StringBuilder seen = new StringBuilder();
        Lazy<Integer> fixed = counter.peek(seen::append);
        // peek evaluates once (giving 1) and calls the consumer once; the second get reuses 1.
        assertEquals(1, fixed.get());
        assertEquals(1, fixed.get());
        assertEquals("1", seen.toString());
        Lazy<String> mapped = counter.map(v -> "v" + v);
        // map evaluates again on each get: evaluations 2 and 3.
        assertEquals("v2", mapped.get());
        assertEquals("v3", mapped.get());
        counter.consume(seen::append);
        // consume runs a fourth evaluation, so the log becomes "1" followed by "4".
        assertEquals("14", seen.toString());
        // transform evaluates a fifth time: 5 times 2 is 10.
        assertEquals("10", counter.transform(v -> "" + v * 2));
    }

    @Test
    void asyncConsumersRunOnTheSchedulersThread() throws Exception {
        JavaPlugin plugin = new JavaPlugin() { };
        CompletableFuture<Thread> later = new CompletableFuture<>();
        counter.consumeAsync(plugin, v -> later.complete(Thread.currentThread()));
        // consumeAsync runs the consumer on a thread other than the test's.
        assertNotSame(Thread.currentThread(), later.get(5, TimeUnit.SECONDS));
        CompletableFuture<Thread[]> now = new CompletableFuture<>();
        Lazy.of(Thread::currentThread).consumeAsyncNow(plugin, t -> now.complete(new Thread[] {t, Thread.currentThread()}));
        Thread[] threads = now.get(5, TimeUnit.SECONDS);
        // consumeAsyncNow evaluates on the calling thread (threads[0]) and runs the consumer on
        // another thread (threads[1]).
        assertSame(Thread.currentThread(), threads[0]);
        assertNotSame(Thread.currentThread(), threads[1]);
    }
}
