/*
 * Keeps four chat message prefixes and a replaceable ConfigEntry, and forwards data lookups to
 * DataStore instances obtained from linked call sites. The prefixes are read once, during class
 * initialization, from call sites bootstrapped through Dispatcher.bootstrap, and three of them get
 * ChatColor.RED in front. The bundle accessors read the static currentBundle, so setCurrentBundle
 * has to run before any of them. Each store-forwarding method obtains a DataStore from its own
 * call site, linked through BootstrapDispatcher.bootstrap, and passes the caller's arguments to
 * the matching DataStore method; the nested CallSiteLinkage caches every site and both bootstrap
 * handles in numbered cells.
 */
package app.messages;

import app.dispatch.bootstrap.BootstrapDispatcher;
import app.lock.Lock;
import app.messages.config.ConfigEntry;
import app.messages.lookup.DataStore;
import app.messages.lookup.MessageResult;
import app.messages.store.FileSettings;
import app.messages.target.MessageTarget;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.md_5.bungee.api.ChatColor;

public class Messages {
    /**
     * Stays null until setCurrentBundle runs; every bundle accessor dereferences it without a
     * check, so calling one earlier throws NullPointerException.
     */
    private static ConfigEntry currentBundle;

    /**
     * Static initializers run in textual order, so this is the first to link cells 1 and 0. String
     * concatenation puts the RED color's text ahead of the loaded string. A link failure is a
     * LinkageError and escapes class initialization as is, after which later uses of Messages fail
     * with NoClassDefFoundError.
     */
    private static String redPrefixOne = ChatColor.RED + loadRedPrefixOne();
    private static String redPrefixTwo = ChatColor.RED + loadRedPrefixTwo();
    private static String redPrefixThree = ChatColor.RED + loadRedPrefixThree();
    /**
     * Unlike the three fields above, nothing is prepended to this one.
     */
    private static String plainPrefix = loadPlainPrefix();

    // wrapper accessors
    private Messages() {
    }

    public static ConfigEntry getCurrentBundle() {
        return currentBundle;
    }

    /**
     * A plain static write with no null check or synchronization; the new bundle takes effect for
     * every later accessor call.
     */
    public static void setCurrentBundle(final ConfigEntry v) {
        currentBundle = v;
    }

    public static String getRedPrefixOne() {
        return redPrefixOne;
    }

    /**
     * The prefix setters overwrite the value computed at class initialization; the getters never
     * consult the call sites again, so a replaced prefix stays until it is set again.
     */
    public static void setRedPrefixOne(final String s) {
        redPrefixOne = s;
    }

    public static String getRedPrefixTwo() {
        return redPrefixTwo;
    }

    public static void setRedPrefixTwo(final String s) {
        redPrefixTwo = s;
    }

    public static String getRedPrefixThree() {
        return redPrefixThree;
    }

    public static void setRedPrefixThree(final String s) {
        redPrefixThree = s;
    }

    public static String getPlainPrefix() {
        return plainPrefix;
    }

    public static void setPlainPrefix(final String s) {
        plainPrefix = s;
    }

    /**
     * Both results come straight from the current ConfigEntry, so replacing the bundle changes
     * what the next call returns.
     */
    public static Lock getBundleRoot() {
        return currentBundle.getLock();
    }

    public static DataStore<Object, MessageResult> getBundleIndex() {
        return currentBundle.getDataStore();
    }

    /**
     * Fetches a DataStore from the cell 5 site on each call and returns whatever its
     * setOptionalBoolean gives for these arguments.
     */
    public static MessageResult setOptionalBoolean(final String name, final boolean create) {
        return storeForStringFlag().setOptionalBoolean(name, create);
    }

    /**
     * Overloads are chosen at compile time: a key typed as UUID reaches this method and cell 7,
     * while the same UUID held in an Object variable goes to get(Object, boolean) and the
     * separately linked cell 8.
     */
    public static MessageResult get(final UUID key, final boolean flag) {
        return storeForUuidFlag().get(key, flag);
    }

    public static MessageResult get(final Object key, final boolean flag) {
        return storeForObjectFlag().get(key, flag);
    }

    /**
     * Uses the cell 9 site and passes the path through unchanged.
     */
    public static MessageResult optionalSection(final String path) {
        return storeForOptionalString().optionalSection(path);
    }

    /**
     * As with get, the static type of the key picks the site: UUID goes to cell 10, anything typed
     * as Object to cell 11.
     */
    public static MessageResult getOrCreate(final UUID key) {
        return storeForUuidCreate().getOrCreate(key);
    }

    public static MessageResult getOrCreate(final Object key) {
        return storeForObjectCreate().getOrCreate(key);
    }

    /**
     * Uses the cell 12 site; the store's get receives the path as given.
     */
    public static MessageResult getSection(final String path) {
        return storeForSection().get(path);
    }

    /**
     * A UUID-typed key uses cell 13, an Object-typed one cell 14, even for the same key value.
     */
    public static MessageResult get(final UUID key) {
        return storeForUuidGet().get(key);
    }

    public static MessageResult get(final Object key) {
        return storeForObjectGet().get(key);
    }

    // bundle-backed query delegates
    public static FileSettings getBundleStore() {
        // Each of these three reads a fresh value from currentBundle; nothing is cached in this
        // class.
        return currentBundle.getFileSettings();
    }

    public static MessageTarget getBundleTarget() {
        return currentBundle.getMessageTarget();
    }

    public static String getBundleName() {
        return currentBundle.getName();
    }

    // lazy dispatcher delegate caches
    private static String loadRedPrefixOne() {
        // Links cell 0 once: the Dispatcher bootstrap receives a Lookup for this class, the name
        // "get", the type ()String and one long constant. No int follows, which matches
        // dispatcherBootstrapType rather than the store sites' signature.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(
                                dispatcherHandle(),
                                MethodHandles.lookup(),
                                "get",
                                stringGetterType(),
                                12884901897L),
                        null
                );
            } catch (final LinkageError error) {
                // A LinkageError, including one rethrown from a failed cell 1, is cached here, so
                // the same error recurs on each later call.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // The String cast makes the invokeExact call type ()String, exactly the target type
            // that site already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle dispatcherHandle() {
        // Resolves Dispatcher.bootstrap once into cell 1, shared by all four prefix loaders; a
        // failed lookup is stored as a LinkageError and rethrown by each loader that needs it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                app.strings.Dispatcher.class,
                                "bootstrap",
                                dispatcherBootstrapType()),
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

    private static MethodType dispatcherBootstrapType() {
        // Four parameters, while the BootstrapDispatcher bootstrap also takes an int. Each list must
        // match its own bootstrap's declared signature or findStatic fails.
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringGetterType() {
        final Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    private static String loadRedPrefixTwo() {
        // Same steps as loadRedPrefixOne, using cell 2 and its own long constant.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(
                                dispatcherHandle(),
                                MethodHandles.lookup(),
                                "get",
                                stringGetterType(),
                                12884901898L),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String loadRedPrefixThree() {
        // Same steps as loadRedPrefixOne, using cell 3 and its own long constant.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(
                                dispatcherHandle(),
                                MethodHandles.lookup(),
                                "get",
                                stringGetterType(),
                                12884901899L),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String loadPlainPrefix() {
        // Same steps again with cell 4; only the stored prefix differs, since no color is added by
        // the caller.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(
                                dispatcherHandle(),
                                MethodHandles.lookup(),
                                "get",
                                stringGetterType(),
                                12884901900L),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // call-dispatcher data-store delegate selectors
    private static DataStore storeForStringFlag() {
        // Links cell 5 through the handle in cell 6, passing "call", the type ()DataStore, 0L and
        // 1. All nine store selectors pass identical arguments but own separate cells, so each
        // site is bootstrapped and cached independently and keeps whatever target its own
        // bootstrap returned.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        5,
                        CallSiteLinkage.site(
                                callDispatcherHandle(),
                                MethodHandles.lookup(),
                                "call",
                                storeGetterType(),
                                0L,
                                1),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            // The target runs on each call, so the DataStore is fetched afresh every time rather
            // than kept in a field.
            return (DataStore) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle callDispatcherHandle() {
        // Resolves BootstrapDispatcher.bootstrap once into cell 6, shared by every store selector;
        // its signature ends in the int that those sites pass as 1.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        6,
                        MethodHandles.lookup().findStatic(
                                BootstrapDispatcher.class,
                                "bootstrap",
                                callDispatcherBootstrapType()),
                        null
                );
            } catch (final ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType callDispatcherBootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType storeGetterType() {
        final Class<?>[] parameters = {};
        return MethodType.methodType(DataStore.class, parameters);
    }

    private static DataStore storeForUuidFlag() {
        // Cell 7, backing get(UUID, boolean).
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        7,
                        CallSiteLinkage.site(
                                callDispatcherHandle(),
                                MethodHandles.lookup(),
                                "call",
                                storeGetterType(),
                                0L,
                                1),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (DataStore) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static DataStore storeForObjectFlag() {
        // Cell 8, backing get(Object, boolean).
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        8,
                        CallSiteLinkage.site(
                                callDispatcherHandle(),
                                MethodHandles.lookup(),
                                "call",
                                storeGetterType(),
                                0L,
                                1),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (DataStore) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static DataStore storeForOptionalString() {
        // Cell 9, backing optionalSection.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        9,
                        CallSiteLinkage.site(
                                callDispatcherHandle(),
                                MethodHandles.lookup(),
                                "call",
                                storeGetterType(),
                                0L,
                                1),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (DataStore) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static DataStore storeForUuidCreate() {
        // Cell 10, backing getOrCreate(UUID).
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        10,
                        CallSiteLinkage.site(
                                callDispatcherHandle(),
                                MethodHandles.lookup(),
                                "call",
                                storeGetterType(),
                                0L,
                                1),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (DataStore) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static DataStore storeForObjectCreate() {
        // Cell 11, backing getOrCreate(Object).
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        11,
                        CallSiteLinkage.site(
                                callDispatcherHandle(),
                                MethodHandles.lookup(),
                                "call",
                                storeGetterType(),
                                0L,
                                1),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (DataStore) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static DataStore storeForSection() {
        // Cell 12, backing getSection.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        12,
                        CallSiteLinkage.site(
                                callDispatcherHandle(),
                                MethodHandles.lookup(),
                                "call",
                                storeGetterType(),
                                0L,
                                1),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (DataStore) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static DataStore storeForUuidGet() {
        // Cell 13, backing get(UUID).
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        13,
                        CallSiteLinkage.site(
                                callDispatcherHandle(),
                                MethodHandles.lookup(),
                                "call",
                                storeGetterType(),
                                0L,
                                1),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (DataStore) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static DataStore storeForObjectGet() {
        // Cell 14, the last cell, backing get(Object).
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        14,
                        CallSiteLinkage.site(
                                callDispatcherHandle(),
                                MethodHandles.lookup(),
                                "call",
                                storeGetterType(),
                                0L,
                                1),
                        null
                );
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (DataStore) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches, for each numbered cell, either a linked value or the LinkageError raised while
     * linking it.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;

        /**
         * Cells 0, 2, 3 and 4 hold the prefix string sites, 1 the Dispatcher bootstrap handle, 6
         * the BootstrapDispatcher bootstrap handle, and 5 and 7 to 14 the store sites. Reusing an index
         * would make two sites share one cached result.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(15);

        CallSiteLinkage(final Object value,
                        final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell,
                                    final Object value,
                                    final LinkageError error) {
            // A thread that loses the race discards its own entry and returns the stored one, so
            // all callers of a cell agree even if the bootstrap ran twice.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrowing on every call means a cell that failed once never links again while this
            // class is loaded.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Because callers pass Lookup, name, type and then constants, arguments[2] is the expected
         * MethodType; the equality check ensures the later invokeExact cannot fail on a type
         * mismatch.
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
         * Requires a Lookup as the first of at least two bootstrap parameters, then adapts the
         * bootstrap's result to the class in arguments[2] through an identity handle.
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

        static LinkageError failure(final ReflectiveOperationException thrown) {
            // Example: an IllegalAccessException without a cause becomes an IllegalAccessError
            // with the same message and that exception as cause; a ClassNotFoundException matches
            // none of the checks and becomes IncompatibleClassChangeError.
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

        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // Throws the original Throwable, checked or not, without wrapping; the erased cast
            // checks nothing at run time.
            throw (T) thrown;
        }
    }
}
