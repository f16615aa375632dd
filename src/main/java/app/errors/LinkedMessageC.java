/*
 * Builds a ParamException whose message is taken, each time an instance is made, from a call site
 * that Dispatcher.bootstrap links. callSiteValue fetches the bootstrap handle through
 * bootstrapHandle first, so slot 1 of the nested cells array fills before slot 0. A slot changes
 * at most once per class and then holds a value or a failure for good. A single String goes to
 * ParamException(String, Object...), so params are empty and no stack trace is recorded.
 */
package app.errors;

import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LinkedMessageC extends ParamException {

    public LinkedMessageC() {
        super(callSiteValue());
    }

    // Message text comes from a call site bootstrapped by Dispatcher; the linkage is cached once.
    private static String callSiteValue() {
        // Slot 0 carries the linked call site or its LinkageError; a null entry means no thread
        // has stored a link result yet.
        var cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                var handle = bootstrapHandle();
                // The passed values are this class's lookup, the name get, the type ()String and
                // the class-specific long; site accepts only a CallSite whose target has type
                // ()String.
                var site = LinkageCell.site(handle, MethodHandles.lookup(), "get",
                        callSiteType(), 12884901904L);
                // keep succeeds only on a null slot and then returns the slot's content, so
                // concurrent callers all use whichever cell was stored first.
                cell = LinkageCell.keep(0, site, null);
            } catch (LinkageError err) {
                // This also covers a failure thrown by bootstrapHandle; after it is stored, every
                // later construction rethrows it without another bootstrap call.
                cell = LinkageCell.keep(0, null, err);
            }
        }
        try {
            // The String cast sets the invokeExact type to ()String, which equals the target type
            // verified in site.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            // The throwable from the target or cell.get() propagates as is, including checked
            // ones, without being wrapped.
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        var cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                var handle = MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType());
                cell = LinkageCell.keep(1, handle, null);
            } catch (ReflectiveOperationException err) {
                // The reflective exception is mapped to the corresponding LinkageError so that get
                // can rethrow it from the cache.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(err));
            } catch (LinkageError err) {
                cell = LinkageCell.keep(1, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, long.class});
    }

    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, new Class<?>[0]);
    }

    private static final class LinkageCell {

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new LinkageCell(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                var result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                var factory = MethodHandles.identity((Class<?>) args[2]);
                return factory.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is passed back unchanged; otherwise, for instance, a
            // NoSuchFieldException with no cause becomes a NoSuchFieldError caused by it, and
            // unmatched types yield IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            var err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Because the cast to T is erased, any Throwable leaves unchecked; the RuntimeException
         * return type exists only so callers can write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
