/*
 * Predicate over two values whose test declares no checked exceptions.
 */
package app.function;

/**
 * 两个值谓词
 *
 */
@FunctionalInterface
public interface ValueBiPredicate<T,U>
{
    boolean test(T t, U u);
}
