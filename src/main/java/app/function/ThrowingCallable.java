/*
 * Value-returning task whose call may throw the checked exception type E.
 */
package app.function;

@FunctionalInterface
public interface ThrowingCallable<R,E extends Throwable>
{
    R call() throws E;
}
