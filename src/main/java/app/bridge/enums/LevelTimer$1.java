/*
 * Builds two static tables that map the ordinal of a Level or TimeUnit constant to a case number
 * from 1 upward, with 0 for any constant not listed. Each table's length comes from a values array
 * returned by a call site that is linked on first use through BootstrapDispatcher.bootstrap. The
 * nested CallSiteLinkage stores each linked site, the bootstrap handle or a linking error in a
 * fixed cell, so later calls reuse the first stored result.
 */
package app.bridge.enums;

import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LevelTimer$1 {

    /**
     * Holds either a linked value or the LinkageError raised while producing it; get rethrows a
     * stored error on every call, so a failed cell is never linked again.
     */
    private static final class CallSiteLinkage {
        final Object value;

        final LinkageError error;

        /**
         * Cell 0 caches the Level[] call site, 1 the bootstrap handle and 2 the TimeUnit[] call
         * site; a null slot means that cell is not linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        CallSiteLinkage(final Object value,
                        final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell,
                                    final Object value,
                                    final LinkageError error) {
            // compareAndSet fills only an empty slot, so when two threads link one cell at once
            // the first stored entry wins and the following read hands it to both.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Arguments run Lookup, name, MethodType, then constants, so arguments[2] is the type
         * callers pass to invokeExact and the target must match it exactly. An Error passes
         * through; anything else, including the two exceptions raised here, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap whose first of at least two parameters is not a Lookup; invoke on
         * the identity handle adapts the result to the class in arguments[2], so an incompatible
         * result ends up wrapped in BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the
         * matching Error, anything else to IncompatibleClassChangeError; the three are unrelated
         * types, so at most one check matches. Example: a causeless NoSuchMethodException becomes
         * a NoSuchMethodError with its message and that exception as cause.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable unwrapped and undeclared, since the cast to T is erased; it never
         * returns, and the RuntimeException type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static final int[] levelMap;
    /**
     * If timeUnitValues yields the seven standard TimeUnit constants, ordinals 2, 4, 5 and 6 get 1
     * to 4, giving {0, 0, 1, 0, 2, 3, 4}.
     */
    public static final int[] timeUnitMap;

    static {
        // Sizing by the linked values array keeps every ordinal in range; a link failure here is
        // an Error and escapes class initialization unchanged.
        levelMap = new int[levelValues().length];
        // Each store has its own try, so a constant missing at run time raises NoSuchFieldError
        // and leaves only its slot at 0. With LOW, MEDIUM, HIGH at ordinals 0 to 2, levelMap is
        // {1, 2, 3}.
        try {
            levelMap[Level.LOW.ordinal()] = 1;
        } catch (final NoSuchFieldError ignored) {
        }
        try {
            levelMap[Level.MEDIUM.ordinal()] = 2;
        } catch (final NoSuchFieldError ignored) {
        }
        try {
            levelMap[Level.HIGH.ordinal()] = 3;
        } catch (final NoSuchFieldError ignored) {
        }
        timeUnitMap = new int[timeUnitValues().length];
        try {
            timeUnitMap[TimeUnit.MILLISECONDS.ordinal()] = 1;
        } catch (final NoSuchFieldError ignored) {
        }
        try {
            timeUnitMap[TimeUnit.MINUTES.ordinal()] = 2;
        } catch (final NoSuchFieldError ignored) {
        }
        try {
            timeUnitMap[TimeUnit.HOURS.ordinal()] = 3;
        } catch (final NoSuchFieldError ignored) {
        }
        try {
            timeUnitMap[TimeUnit.DAYS.ordinal()] = 4;
        } catch (final NoSuchFieldError ignored) {
        }
    }

    /**
     * Links cell 0 once, passing the bootstrap a Lookup for this class, "call", ()Level[], 0L and
     * 1; a LinkageError, including one rethrown from a failed cell 1, is cached in cell 0.
     */
    private static Level[] levelValues() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "call",
                                levelValuesType(),
                                0L,
                                1),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // The cast makes the invokeExact call type ()Level[], exactly the target type site
            // checked; the target runs on every call, only the site is cached.
            return (Level[]) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap once into cell 1, shared by both values sites; failure converts
     * reflective exceptions so the cell holds a handle or a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                app.dispatch.bootstrap.BootstrapDispatcher.class,
                                "bootstrap",
                                bootstrapType()),
                        null
                );
            } catch (final ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the declared signature of BootstrapDispatcher.bootstrap. On a mismatch, findStatic
        // fails and the resulting NoSuchMethodError is cached in cell 1.
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType levelValuesType() {
        final Class<?>[] parameters = {};
        return MethodType.methodType(Level[].class, parameters);
    }

    /**
     * Same as levelValues for cell 2, with type ()TimeUnit[] and 1L in place of 0L.
     */
    private static TimeUnit[] timeUnitValues() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "call",
                                timeUnitValuesType(),
                                1L,
                                1),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (TimeUnit[]) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType timeUnitValuesType() {
        final Class<?>[] parameters = {};
        return MethodType.methodType(TimeUnit[].class, parameters);
    }
}
