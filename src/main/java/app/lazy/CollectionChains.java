/*
 * Creates CollectionChain instances backed by DefaultCollectionChain, either empty or filled from
 * a source collection, and blocks its own construction. The private constructor's exception
 * message comes from a call site linked on first use. bootstrapHandle resolves
 * Dispatcher.bootstrap into cell 1, and constantMessage runs it with a fixed long operand, caches
 * the returned CallSite in cell 0, then calls its zero-argument String target. Each cell stores a
 * failure as well as a success, so a failed link is rethrown on every later call instead of being
 * retried.
 */
package app.lazy;

import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CollectionChains {

    /**
     * Any call throws here. If building the message fails first, that LinkageError propagates in
     * place of the UnsupportedOperationException.
     */
    private CollectionChains() {
        throw new UnsupportedOperationException(constantMessage());
    }

    public static <T> CollectionChain<T> create() {
        return new DefaultCollectionChain<>();
    }

    /**
     * Elements are copied in through addAll, so nulls and duplicates are handled however
     * DefaultCollectionChain.addAll handles them.
     */
    public static <T> CollectionChain<T> createFrom(Collection<T> sourceCollection) {
        CollectionChain<T> chain = new DefaultCollectionChain<>();
        chain.addAll(sourceCollection);
        return chain;
    }

    private static String constantMessage() {
        Linkage linked = Linkage.cells.get(0);
        // Two threads may both find the cell empty and both link; keep stores only the first
        // result, and both go on with that stored CallSite.
        if (linked == null) {
            try {
                // The arguments follow the signature from bootstrapType: lookup, name "get",
                // expected type ()String and a long operand. link rejects a site whose target type
                // differs from ()String.
                linked = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "get", stringSupplierType(), 4294967362L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The String cast gives invokeExact the symbolic type ()String that matches the linked
            // target; pass rethrows anything the target throws, checked or not, without wrapping.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // failure turns the reflective exception into a LinkageError so it can be cached
                // and rethrown the same way as a real linkage error.
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, long.class);
    }

    private static MethodType stringSupplierType() {
        return MethodType.methodType(String.class);
    }

    // One cell per call site: holds the linked value, or the linkage error to rethrow on every use.
    private static final class Linkage {
        /**
         * Slot 0 holds the message call site and slot 1 the bootstrap handle; a null entry means
         * that slot has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win, so a later value or error is dropped
            // and every caller reads the same stored Linkage back.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // The stored error object is thrown again on each call, not a fresh copy.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap, requires a CallSite whose target type equals args[2], lets Errors
         * through unchanged and wraps any other throwable in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, runs it, then
         * passes the result through an identity handle for the class in args[2], which converts it
         * to that type or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions map to the matching Error and anything else to
         * IncompatibleClassChangeError, with the cause kept, or the exception itself when there is
         * none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
