/*
 * Wraps one hologram at a Bukkit location and serves HologramBase's position, visibility,
 * teleport, line-append and delete calls from it. Reads go straight to the wrapped Hologram, while
 * creation, naming, moving and line appends go through call sites that are linked on first use
 * with MethodHandles bootstraps and then run with invokeExact. Every linked call site and both
 * bootstrap handles are cached in one slot each of the shared Linkage.cells array, so each slot
 * links at most once per class load. A linking failure is cached in its slot and rethrown on every
 * later call. The constructor names the hologram from a looked-up prefix plus a suffix derived
 * from this object's hash code.
 */
package hologram;

import app.dispatch.bootstrap.BootstrapDispatcher;
import app.strings.Dispatcher;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.decentsoftware.holograms.api.holograms.HologramLine;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public final class HologramEntry extends HologramBase {

    /**
     * Set once in the constructor and read by every accessor below.
     */
    private final Hologram hologram;

    public HologramEntry(Location location) {
        // This runs before hologram is assigned; this class does not override hashCode, so the
        // suffix comes from HologramBase's or Object's hashCode.
        hologram = createHologram(namePrefix() + nameSuffix(hashCode()), location);
    }

    @Override
    public Location getLocation() {
        return hologram.getLocation();
    }

    @Override
    public double getX2() {
        // Each coordinate getter fetches the location afresh, so three separate calls can see
        // different positions if the hologram moves between them.
        return hologram.getLocation().getX();
    }

    @Override
    public double getY2() {
        return hologram.getLocation().getY();
    }

    @Override
    public double getZ2() {
        return hologram.getLocation().getZ();
    }

    @Override
    public boolean isVisible() {
        // Visibility maps to the hologram's default visible state only.
        return hologram.isDefaultVisibleState();
    }

    @Override
    public void setVisible(boolean visible) {
        hologram.setDefaultVisibleState(visible);
    }

    @Override
    public void teleport(World world, double x, double y, double z) {
        // Builds a Location from the raw coordinates and goes through moveHologram, a separate
        // call site from the Location overload, which uses relocateHologram.
        moveHologram(hologram, new Location(world, x, y, z));
    }

    @Override
    public void teleport(Location location) {
        relocateHologram(hologram, location);
    }

    @Override
    public void appendTextLine(String text) {
        // The HologramLine returned by appendText is dropped, as is the one from appendItem below.
        appendText(hologram, text);
    }

    @Override
    public void appendItemLine(ItemStack item) {
        appendItem(hologram, item);
    }

    @Override
    public void delete() {
        // Deletes through the hologram directly; because the field is final, this entry keeps its
        // reference after deletion.
        hologram.delete();
    }

    // Each helper below links its call site once through a dispatcher bootstrap and then invokes it.
    private static Hologram createHologram(String name, Location location) {
        // Slot 0 holds this helper's call site; a null slot means not yet linked, and keep lets
        // the first stored result win if two threads link at once.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name "call", the expected type (String,
                // Location) -> Hologram, and two constants passed through unread; site then checks
                // the returned target has exactly that type.
                linked = Linkage.keep(0, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", createHologramType(), 1L, 1),
                        null);
            } catch (LinkageError error) {
                // A LinkageError is cached instead of thrown here, so get() throws it now and on
                // every later call.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's static types to match the linked type exactly, which
            // is why the result is cast to Hologram and the arguments are passed as String and
            // Location.
            return (Hologram) ((CallSite) linked.get()).getTarget().invokeExact(name, location);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked or not; writing throw before it tells
            // the compiler this path exits.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns the five-parameter bootstrap from BootstrapDispatcher, cached in slot 1 and shared
     * by every "call" site in this class.
     */
    private static MethodHandle callBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(BootstrapDispatcher.class, "bootstrap", callBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns a reflective lookup exception into the matching LinkageError so it
                // fits the cache record's error field.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // If linking failed, get throws the cached error, so every helper that needs this
        // bootstrap fails the same way.
        return (MethodHandle) linked.get();
    }

    private static MethodType callBootstrapType() {
        // findStatic needs this signature to match BootstrapDispatcher.bootstrap exactly (Lookup,
        // String, MethodType, long, int, returning CallSite), or the lookup fails.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType createHologramType() {
        Class<?>[] parameters = {String.class, Location.class};
        return MethodType.methodType(Hologram.class, parameters);
    }

    private static String namePrefix() {
        // Slot 2 caches a zero-argument String site, linked through Dispatcher's bootstrap rather
        // than the "call" bootstrap.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Here site gets four arguments to match the four-parameter bootstrap;
                // arguments[2] is still the expected MethodType that site checks.
                linked = Linkage.keep(2, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 95L), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle stringBootstrap() {
        // Slot 3 caches Dispatcher.bootstrap, which has its own signature and so cannot share slot
        // 1.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", stringBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    private static String nameSuffix(int hash) {
        // Slot 4 links an (int) -> String site; its int is the hash code passed in by the
        // constructor.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", intToStringType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(hash);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType intToStringType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static void moveHologram(Hologram hologram, Location location) {
        // moveHologram and relocateHologram share one MethodType but use separate slots, 5 and 6,
        // so each gets its own CallSite from the bootstrap.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", hologramLocationType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(hologram, location);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType hologramLocationType() {
        Class<?>[] parameters = {Hologram.class, Location.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void relocateHologram(Hologram hologram, Location location) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", hologramLocationType(), 0L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(hologram, location);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static HologramLine appendText(Hologram hologram, String text) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // Slots 7 and 8 differ in their long constant and in the appended value's type,
                // String here and ItemStack below.
                linked = Linkage.keep(7, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", hologramTextType(), 1L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (HologramLine) ((CallSite) linked.get()).getTarget().invokeExact(hologram, text);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType hologramTextType() {
        Class<?>[] parameters = {Hologram.class, String.class};
        return MethodType.methodType(HologramLine.class, parameters);
    }

    private static HologramLine appendItem(Hologram hologram, ItemStack item) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", hologramItemType(), 2L, 1),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (HologramLine) ((CallSite) linked.get()).getTarget().invokeExact(hologram, item);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType hologramItemType() {
        Class<?>[] parameters = {Hologram.class, ItemStack.class};
        return MethodType.methodType(HologramLine.class, parameters);
    }

    // Caches, per cell, either the linked value or the error raised while linking it.
    private static final class Linkage {
        /**
         * Nine slots indexed 0 to 8 by the helpers above; a slot stays null until its first link
         * attempt.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs the new record only if the slot is still empty; rereading the
            // slot returns whichever record won, so racing threads all share one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A record holds either a value or an error; when linking failed this throws instead of
         * returning.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // invokeWithArguments spreads the array across the bootstrap's parameters, so the
                // arguments must line up with its type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target whose type differs from arguments[2] would fail later at invokeExact;
                // checking here reports the mismatch at link time.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or without a leading Lookup, then
         * calls it and passes the result through an identity handle for the class in arguments[2],
         * which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception maps to its linkage
         * counterpart, for example NoSuchMethodException becomes NoSuchMethodError, with
         * IncompatibleClassChangeError for any other type.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The new error's cause is the original exception's cause when there is one, else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is erased, so the cast checks nothing and the original throwable leaves unchanged;
            // the RuntimeException return type lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
