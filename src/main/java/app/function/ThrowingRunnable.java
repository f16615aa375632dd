/*
 * Action with no argument or result whose run may throw checked E.
 */
package app.function;

@FunctionalInterface
public interface ThrowingRunnable<E extends Throwable>
{
    void run() throws E;
}
