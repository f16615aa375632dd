/*
 * Wraps a Supplier so its value can be mapped, peeked at or handed to consumers, optionally on a
 * Bukkit async scheduler task. map and of call the source again on each get, while peek fixes the
 * one value it read.
 */
package app.lazy;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.plugin.Plugin;

@FunctionalInterface
public interface Lazy<T> extends Supplier<T> {

    static <T> Lazy<T> of(Supplier<T> supplier) {
        // Nothing is cached, so each get on the result calls the supplier again.
        return supplier::get;
    }

    default Lazy<T> peek(Consumer<T> consumer) {
        // get runs once, right away, and the returned Lazy always yields that same value without
        // calling the source again.
        T value = get();
        consumer.accept(value);
        return () -> value;
    }

    default <R> Lazy<R> map(Function<T, R> mapper) {
        return () -> mapper.apply(get());
    }

    default void consume(Consumer<T> consumer) {
        consumer.accept(get());
    }

    default <R> R transform(Function<T, R> transformer) {
        return transformer.apply(get());
    }

    default void consumeAsync(Plugin plugin, Consumer<T> consumer) {
        // Unlike consumeAsyncNow, get also runs on the scheduler thread, when the task runs.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () ->
                consume(consumer)
        );
    }

    /**
     * get() runs now on the caller's thread; only the consumer runs on the scheduler thread.
     */
    default void consumeAsyncNow(Plugin plugin, Consumer<T> consumer) {
        T value = get();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () ->
                consumer.accept(value)
        );
    }

}
