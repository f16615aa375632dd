/*
 * Supplier of a primitive boolean whose getAsBoolean may throw checked E.
 */
package app.function;

/**
 * Boolean接口异常表示
 *
 */
@FunctionalInterface
public interface ThrowingBooleanSupplier<E extends Throwable>
{
    boolean getAsBoolean() throws E;
}
