/*
 * Adapts a HolographicDisplays Hologram to the HologramBase contract, and every override forwards
 * to one handle created in the constructor. Creating that handle takes two dynamic calls resolved
 * at run time: one obtains a HologramProvider, and the other turns that provider and a location
 * into a Hologram. Both call sites are linked on first use through a bootstrap method looked up on
 * BootstrapDispatcher. The linked site, or the error linking failed with, is cached in a shared
 * static array, so only linking is cached and each construction still invokes both targets.
 */
package hologram;

import plugin.core.support.HologramProvider;

import app.dispatch.bootstrap.BootstrapDispatcher;

import com.gmail.filoghost.holographicdisplays.api.Hologram;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class HologramWrapper extends HologramBase {
    private final Hologram handle;

    public HologramWrapper(Location location) {
        // The provider call runs first and its result becomes the Plugin argument. If either site
        // failed to link, the cached LinkageError is thrown here on every construction.
        handle = createHologram(createHologramProvider(), location);
    }

    @Override
    public Location getLocation() {
        return handle.getLocation();
    }

    @Override
    public double getX2() {
        return handle.getX();
    }

    @Override
    public double getY2() {
        return handle.getY();
    }

    @Override
    public double getZ2() {
        return handle.getZ();
    }

    @Override
    public boolean isVisible() {
        // Reads the default visibility held by the hologram's visibility manager, which is the
        // same flag setVisible writes.
        return handle.getVisibilityManager().isVisibleByDefault();
    }

    @Override
    public void setVisible(boolean value) {
        handle.getVisibilityManager().setVisibleByDefault(value);
    }

    @Override
    public void teleport(World world, double x, double y, double z) {
        handle.teleport(world, x, y, z);
    }

    @Override
    public void teleport(Location location) {
        handle.teleport(location);
    }

    @Override
    public void appendTextLine(String line) {
        handle.appendTextLine(line);
    }

    @Override
    public void appendItemLine(ItemStack itemStack) {
        handle.appendItemLine(itemStack);
    }

    @Override
    public void delete() {
        handle.delete();
    }

    private static Hologram createHologram(Plugin plugin, Location location) {
        // Cell 0 holds the site typed (Plugin, Location)Hologram, and a null cell means it has not
        // been linked yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Two threads may both link here; keep lets only the first result stay, and both
                // threads go on with that one.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "call", hologramCallType(), 1L, 1), null);
            } catch (LinkageError error) {
                // Caching the error means a failed link is never retried: each later call gets the
                // same error from get().
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The cast fixes the return type of this invokeExact call as Hologram. Together with
            // the (Plugin, Location) argument types, it must equal the target's type exactly,
            // which site() already checked.
            return (Hologram) ((CallSite) linked.get()).getTarget().invokeExact(plugin, location);
        } catch (Throwable throwable) {
            // pass rethrows any Throwable unchanged without declaring it; the throw keyword only
            // satisfies the compiler.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the static bootstrap method handle that both call sites in this class
        // share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapDispatcher.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures such as a missing method are turned into the matching
                // LinkageError, so they can be cached like any linkage error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the signature of BootstrapDispatcher.bootstrap, including the trailing long
        // and int, or findStatic fails and the error is cached.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType hologramCallType() {
        Class<?>[] parameters = new Class<?>[]{Plugin.class, Location.class};
        return MethodType.methodType(Hologram.class, parameters);
    }

    private static HologramProvider createHologramProvider() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Differs from the hologram site only in its expected type and its long argument,
                // 0L instead of 1L.
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "call", HologramWrapper.hologramProviderType(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // The empty argument list and the HologramProvider cast must match
            // hologramProviderType exactly for invokeExact.
            return (HologramProvider) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType hologramProviderType() {
        Class<?>[] parameters = new Class<?>[]{};
        return MethodType.methodType(HologramProvider.class, parameters);
    }

    // Caches each lazily linked call site or handle, or the linkage error it failed with, in its own cell.
    private static final class Linkage {
        /**
         * Holds three cells: 0 is the hologram site, 1 the bootstrap handle and 2 the provider
         * site; every index used must stay below 3.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        /**
         * As built here, exactly one of value and error is non-null, and get() checks error first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Stores the new Linkage only if the cell is still empty, then rereads the cell, so
            // all concurrent callers end up with whichever Linkage was stored first.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The arguments are lookup, name, type, long and int, and arguments[2] is the
                // expected MethodType. The target of the returned site must have exactly that
                // type, or later invokeExact calls would throw.
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                // Errors such as LinkageError pass through unwrapped, so callers can cache them.
                // Any other throwable becomes a BootstrapMethodError, which is itself a
                // LinkageError.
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
            // If the reflective exception already wraps a LinkageError, that cause is returned as
            // it is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            // Starts as IncompatibleClassChangeError, and the checks below replace it for access,
            // method or field failures. For example, a NoSuchMethodException from findStatic
            // becomes a NoSuchMethodError with the same message.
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
            // Chains the original cause if there is one, else the reflective exception itself.
            bridged.initCause(error.getCause() != null ? error.getCause() : error);
            return bridged;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown
            // unchanged, and the declared RuntimeException is never returned.
            throw (T)throwable;
        }
    }
}
