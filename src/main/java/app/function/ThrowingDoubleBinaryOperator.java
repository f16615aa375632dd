/*
 * Binary operator on two doubles that may throw checked E.
 */
package app.function;

@FunctionalInterface
public interface ThrowingDoubleBinaryOperator<E extends Throwable>
{
    double applyAsDouble(double left, double right) throws E;
}
