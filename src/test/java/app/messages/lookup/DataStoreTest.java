/*
 * Checks which lower-level load, setBoolean and find calls the default convenience methods of
 * DataStore make, and with which filled-in arguments. The recording proxy gets no answers, so its
 * abstract methods return null, or true when they return boolean. Each test compares only the
 * filtered inner calls, in the order they happened.
 */
package app.messages.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.bridge.enums.LoadOption;
import app.messages.Recorder;

import org.junit.jupiter.api.Test;

class DataStoreTest {

    private final List<String> calls = new ArrayList<>();
    @SuppressWarnings("unchecked")
    private final DataStore<Object, MessageResult> store = Recorder.of(DataStore.class, calls);
    private final UUID id = new UUID(1, 2);

    private void assertLoads(String... loads) {
        // Only names starting with load, setBoolean or find are kept. This drops the outer calls
        // the test makes itself and keeps the inner ones in order.
        assertEquals(List.of(loads), calls.stream().filter(c -> c.startsWith("load") || c.startsWith("setBoolean")
                || c.startsWith("find")).toList());
    }

    @Test
    void uuidOverloadsPassANullNameAndTheDefaultOption() {
        store.getOrCreate(id);
        store.get(id, true);
        store.get(id, LoadOption.DEFAULT);
        store.get(id, "name");
        store.get(id, "name", true);
        store.get(id, "name", LoadOption.DEFAULT);
        // The prefix ends in the UUID's toString. new UUID(1, 2) prints as
        // 00000000-0000-0001-0000-000000000002, so the first expected line ends
        // 00000000-0000-0001-0000-000000000002, null, true, DEFAULT].
        String load = "load(UUID,String,boolean,LoadOption)=[" + id;
        // In call order: getOrCreate and get(id, true) load with true, and the LoadOption
        // overloads load with false. The name overloads pass the name where the others pass null,
        // and every one ends with DEFAULT.
        assertLoads(load + ", null, true, DEFAULT]", load + ", null, true, DEFAULT]", load + ", null, false, DEFAULT]",
                load + ", name, false, DEFAULT]", load + ", name, true, DEFAULT]", load + ", name, false, DEFAULT]");
    }

    @Test
    void stringAndKeyOverloadsReachTheirOwnLoad() {
        store.section("s");
        store.optionalSection("s");
        store.setOptionalBoolean("s", true);
        store.get("s", LoadOption.DEFAULT);
        store.getOrCreate(7);
        store.get(7, true);
        store.get(7, LoadOption.DEFAULT);
        store.clear();
        // Eight inner calls are expected in this order. String keys reach
        // load(String,boolean,LoadOption) and the key 7 reaches load(Object,boolean,LoadOption).
        // The list ends with a find whose Predicate argument is null.
        assertLoads("setBoolean(String,boolean)=[s, false]",
                "load(String,boolean,LoadOption)=[s, false, DEFAULT]", "load(String,boolean,LoadOption)=[s, true, DEFAULT]",
                "load(String,boolean,LoadOption)=[s, false, DEFAULT]", "load(Object,boolean,LoadOption)=[7, true, DEFAULT]",
                "load(Object,boolean,LoadOption)=[7, true, DEFAULT]", "load(Object,boolean,LoadOption)=[7, false, DEFAULT]",
                "find(Predicate)=[null]");
    }
}
