/*
 * Declares a lookup over results of type P, reached by a key of type O, by a UUID with an optional
 * name, or by a category string. Most overloads are defaults that fill in the missing arguments
 * and hand off to one of the three abstract load methods. get(O), get(UUID), setBoolean, remove,
 * find and keys are left to implementors. find selects results with a predicate, and clear reuses
 * it by passing a null filter.
 */
package app.messages.lookup;

import app.bridge.enums.LoadOption;
import app.messages.config.ConfigEntry;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Every lookup overload funnels into one of the three load methods. Omitted arguments become a
 * null name, create false (true for getOrCreate) and LoadOption.DEFAULT.
 */
public interface DataStore<O, P extends MessageResult> {
     P get(O key);

     P get(UUID id);

    /**
     * Unlike the other defaults, this goes to setBoolean with create false rather than to a load
     * method, so what it returns rests on the implementor's setBoolean.
     */
    default P section(String category) {
        return setBoolean(category, false);
    }

     P setBoolean(String name, boolean create);

     /**
      * Of the UUID overloads, this is the only one that forces create to true without the caller
      * passing it.
      */
     default P getOrCreate(UUID id) {
        return load(id, null, true, LoadOption.DEFAULT);
    }

    default P get(UUID id, boolean create) {
        return load(id, null, create, LoadOption.DEFAULT);
    }

    default P get(UUID id, LoadOption option) {
        return load(id, null, false, option);
    }

    default P get(UUID id, String name) {
        return load(id, name, false, LoadOption.DEFAULT);
    }

    default P get(UUID id, String name, boolean create) {
        return load(id, name, create, LoadOption.DEFAULT);
    }

    default P get(UUID id, String name, LoadOption option) {
        return load(id, name, false, option);
    }

    P load(UUID id, String name, boolean create, LoadOption option);

    /**
     * Both optional defaults end in the category load; setOptionalBoolean passes its name argument
     * in the category position and keeps the caller's create flag.
     */
    default P optionalSection(String category) {
        return load(category, false, LoadOption.DEFAULT);
    }

    default P setOptionalBoolean(String name, boolean create) {
        return load(name, create, LoadOption.DEFAULT);
    }

    default P get(String name, LoadOption option) {
        return load(name, false, option);
    }

    P load(String category, boolean create, LoadOption option);

    /**
     * Takes one extra hop: get(key, true) then calls load(key, true, LoadOption.DEFAULT).
     */
    default P getOrCreate(O key) {
        return get(key, true);
    }

    default P get(O key, boolean create) {
        return load(key, create, LoadOption.DEFAULT);
    }

    default P get(O key, LoadOption option) {
        return load(key, false, option);
    }

    P load(O key, boolean create, LoadOption option);

    void remove(P entry);

    Collection<? extends P> find(Predicate<P> filter);

    /**
     * Returns whatever find yields for a null filter; this default itself calls nothing else, so
     * any removal is up to find's implementation.
     */
    default Collection<? extends P> clear() {
        return find(null);
    }

    ConfigEntry keys();
}
