/*
 * Formats the current date and time, and turns a millisecond duration into text by filling
 * placeholders in a caller's format string. Every pattern, placeholder and number formatter comes
 * from a call site linked on first use. getHandle, in cell 3, resolves Dispatcher.bootstrap for
 * the zero-argument String sites, and callHandle, in cell 1, resolves
 * BootstrapDispatcher.bootstrap for the sites that return a Calendar or turn a long into a String.
 * Each site keeps its result or its linkage failure in its own cell, and later calls reuse
 * whichever was stored first.
 */
package app.lazy;

import app.dispatch.bootstrap.BootstrapDispatcher;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TimeFormat {

    /**
     * A new SimpleDateFormat is built on each call, so no instance of that non-thread-safe class
     * is shared between callers.
     */
    public static String formatCalendar() {
        // Both the pattern and the calendar come from linked call sites, so the first call can
        // throw a LinkageError instead of returning text.
        return new SimpleDateFormat(datePattern()).format(currentCalendar().getTime());
    }

    public static String formatNow() {
        // Same steps as formatCalendar, but it uses new Date() and the pattern from cell 4.
        return new SimpleDateFormat(nowDatePattern()).format(new Date());
    }

    public static String formatDuration(String format, long durationMs) {
        // Each unit is the truncated total reduced modulo the next larger unit, so days wrap at
        // 365 and whole years are dropped. Example: 90061000 ms gives 90061 s, so 1 s; 1501 min,
        // so 1 min; 25 h, so 1 h; and 1 day. A negative duration gives parts that are zero or
        // negative, since / and % truncate toward zero.
        long seconds = (durationMs / 1000) % 60;
        long minutes = (durationMs / (1000 * 60)) % 60;
        long hours = (durationMs / (1000 * 60 * 60)) % 24;
        // The divisors are int products; the largest, 86,400,000, fits in an int, so none of them
        // overflows.
        long days = (durationMs / (1000 * 60 * 60 * 24)) % 365;

        // Replacements run in the order days, hours, minutes, seconds, and each one replaces every
        // occurrence. A placeholder missing from format is skipped without error, and text added
        // by an earlier step is searched by the later ones.
        return format
                .replace(daysPlaceholder(), formatDays(days))
                .replace(hoursPlaceholder(), formatHours(hours))
                .replace(minutesPlaceholder(), formatMinutes(minutes))
                .replace(secondsPlaceholder(), formatSeconds(seconds));
    }

    /**
     * Delegates to the site in cell 13, which is linked with a different long operand from the
     * four unit formatters, so it is a separate site.
     */
    private static String formatPart(long part) {
        return formatPartValue(part);
    }

    private static Calendar currentCalendar() {
        // Linked through callHandle with name "call", type ()Calendar and operands 0L and 1; link
        // rejects any site whose target type is not exactly ()Calendar.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads link at the same time, keep stores only the first CallSite and
                // both threads continue with that one.
                linked = Linkage.keep(0, Linkage.link(callHandle(), MethodHandles.lookup(), "call", calendarType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The Calendar cast gives invokeExact the type ()Calendar; pass rethrows any exception
            // from the target without wrapping it.
            return (Calendar) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves BootstrapDispatcher.bootstrap once, into slot 1. A reflective failure is turned into a
     * LinkageError so that it is cached and rethrown like any other linkage failure.
     */
    private static MethodHandle callHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapDispatcher.class, "bootstrap", callBootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType callBootstrapType() {
        // Must match the BootstrapDispatcher.bootstrap signature exactly, trailing int included,
        // or findStatic fails and the resulting NoSuchMethodError is cached in cell 1.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class);
    }

    private static MethodType calendarType() {
        return MethodType.methodType(Calendar.class);
    }

    private static String datePattern() {
        // Uses the Dispatcher handle shared by all String sites; these sites differ only in their
        // cell and their long operand.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.link(getHandle(), MethodHandles.lookup(), "get", stringSupplierType(), 62L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves Dispatcher.bootstrap into cell 3. A failure here surfaces from each String site
     * that still needs linking, while sites whose own cell already holds a result no longer call
     * this method.
     */
    private static MethodHandle getHandle() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", getBootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(3, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getBootstrapType() {
        // Same as callBootstrapType without the trailing int, to match Dispatcher.bootstrap.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, long.class);
    }

    private static MethodType stringSupplierType() {
        return MethodType.methodType(String.class);
    }

    /**
     * Linked the same way as datePattern but with its own operand and cell 4, so formatNow and
     * formatCalendar can use different patterns.
     */
    private static String nowDatePattern() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.link(getHandle(), MethodHandles.lookup(), "get", stringSupplierType(), 4294967372L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String secondsPlaceholder() {
        // The placeholder text comes from cell 5 and is matched literally by String.replace, not
        // as a regex.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.link(getHandle(), MethodHandles.lookup(), "get", stringSupplierType(), 4294967376L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String formatSeconds(long seconds) {
        // The four unit formatters link with the same operands, 1L and 1, but each has its own
        // cell, so each links and caches separately.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.link(callHandle(), MethodHandles.lookup(), "call", longToStringType(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match (long)String exactly, which is why the
            // argument stays a long and the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seconds);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * The type shared by the unit formatters and formatPartValue; link checks each returned target
     * against it.
     */
    private static MethodType longToStringType() {
        return MethodType.methodType(String.class, long.class);
    }

    private static String minutesPlaceholder() {
        // The minutes placeholder, in cell 7, is replaced after days and hours in formatDuration.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.link(getHandle(), MethodHandles.lookup(), "get", stringSupplierType(), 4294967375L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String formatMinutes(long minutes) {
        // Cell 8; it receives minutes already reduced to the range 0 to 59 for non-negative
        // durations.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.link(callHandle(), MethodHandles.lookup(), "call", longToStringType(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(minutes);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String hoursPlaceholder() {
        // Cell 9, the hours placeholder, replaced second in formatDuration.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.link(getHandle(), MethodHandles.lookup(), "get", stringSupplierType(), 4294967374L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String formatHours(long hours) {
        // Cell 10; for non-negative durations it receives hours in the range 0 to 23.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.link(callHandle(), MethodHandles.lookup(), "call", longToStringType(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(hours);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String daysPlaceholder() {
        // Cell 11, the days placeholder, replaced first in formatDuration.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.link(getHandle(), MethodHandles.lookup(), "get", stringSupplierType(), 4294967373L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String formatDays(long days) {
        // Cell 12; for non-negative durations it receives days in the range 0 to 364.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.link(callHandle(), MethodHandles.lookup(), "call", longToStringType(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(days);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String formatPartValue(long part) {
        // Cell 13, reached only through formatPart and linked with operand 2L.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.link(callHandle(), MethodHandles.lookup(), "call", longToStringType(), 2L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // One cell per call site: holds the linked value, or the linkage error to rethrow on every use.
    private static final class Linkage {
        /**
         * Cells 0 to 13: 0 is the Calendar site, 1 and 3 the bootstrap handles, 2 and 4 the date
         * patterns, 5, 7, 9 and 11 the placeholders, 6, 8, 10 and 12 the unit formatters, and 13
         * formatPartValue.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // Only the first store into a slot sticks; a later value or error is dropped, and the
            // caller gets back whatever the slot holds.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is thrown again, as the same object, on every use of that slot.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals args[2]; Errors
         * pass through and any other throwable becomes a BootstrapMethodError.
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
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then
         * converts its result to the class in args[2] through an identity handle.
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
         * Keeps a LinkageError cause as it is, and otherwise maps the reflective exception to the
         * closest Error, with IncompatibleClassChangeError as the fallback, recording the original
         * cause.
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
