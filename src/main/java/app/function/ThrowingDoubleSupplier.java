/*
 * Supplier of a primitive double whose getAsDouble may throw checked E.
 */
package app.function;

/**
 * Double接口异常表示
 *
 */
@FunctionalInterface
public interface ThrowingDoubleSupplier<E extends Throwable>
{
    double getAsDouble() throws E;
}
