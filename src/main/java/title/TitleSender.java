/*
 * Sends a title and subtitle with fade timings to a player through a method resolved at run time
 * rather than called directly. The public entry point reorders its arguments into the (Player,
 * String, String, int, int, int) order of one dynamic call site. That site is linked once through
 * BootstrapDispatcher's bootstrap method. The linked site, or the error linking failed with, is
 * cached in a static two-cell array, so later sends only invoke the target.
 */
package title;

import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.entity.Player;

public class TitleSender {
    /**
     * stay and fadeOut are Integer and get unboxed when passed on, so null for either throws
     * NullPointerException before any dynamic call is made.
     */
    public static void sendTitle(
            Player player, int fadeIn, Integer stay, Integer fadeOut, String title, String subtitle) {
        // Moves the arguments into the order titleCallType declares: player, title and subtitle
        // first, then fadeIn, stay and fadeOut.
        sendTitleSite(player, title, subtitle, fadeIn, stay, fadeOut);
    }

    private static void sendTitleSite(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Cell 0 holds the title site. Linking runs on the first send only, and a failure is
        // cached and rethrown on every later send.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // site() rejects any bootstrap result whose target type differs from
                // titleCallType.
                linked = Linkage.keep(0, Linkage.site(TitleSender.bootstrapHandle(), MethodHandles.lookup(), "call", TitleSender.titleCallType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // Used as a statement, invokeExact gets a void return type and the static types of the six
        // arguments, which must equal titleCallType exactly.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(player, title, subtitle, fadeIn, stay, fadeOut);
        } catch (Throwable throwable) {
            // Checked throwables from the target escape unchanged through pass.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, or the LinkageError from looking it up.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapDispatcher.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflective exception so it can be cached as a LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType titleCallType() {
        // The parameter order must match the argument order in the invokeExact call of
        // sendTitleSite.
        Class<?>[] parameters = new Class<?>[]{Player.class, String.class, String.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Caches each lazily linked call site or handle, or the linkage error it failed with, in its own cell.
    private static final class Linkage {
        /**
         * Two cells: 0 is the title site and 1 is the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored Linkage, and rereading the cell returns
            // that winner even to a thread whose own result lost the race.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the cached error on each call instead of linking again.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                // arguments[2] is the expected MethodType, compared below against the target's
                // type.
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                // Errors pass through, and other throwables are wrapped in BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // For example, an IllegalAccessException with no cause becomes an IllegalAccessError
            // with the same message and the exception itself as cause.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError bridged = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                bridged = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                bridged = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                bridged = new NoSuchFieldError(error.getMessage());
            }
            bridged.initCause(error.getCause() != null ? error.getCause() : error);
            return bridged;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Lets a checked Throwable from invokeExact escape without a throws clause on the
            // caller.
            throw (T)throwable;
        }
    }
}
