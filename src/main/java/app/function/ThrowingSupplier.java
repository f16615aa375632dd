/*
 * Supplier of an R whose get may throw the checked type E.
 */
package app.function;

@FunctionalInterface
public interface ThrowingSupplier<R,E extends Throwable>
{
    R get() throws E;
}
