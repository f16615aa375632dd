/*
 * Checks the static Messages facade. Its prefixes start with fixed text and can be replaced. Its
 * bundle getters return the values of the current bundle, and throw when there is none. Each store
 * delegate calls the store method of its own name, and the recorded log shows where each call then
 * leads. The bundle and prefixes are static, so each test sets what it needs.
 */
package app.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.lock.Lock;
import app.messages.config.ConfigEntry;
import app.messages.lookup.DataStore;
import app.messages.lookup.MessageResult;
import app.messages.store.FileSettings;
import app.messages.target.MessageTarget;

import net.md_5.bungee.api.ChatColor;
import org.junit.jupiter.api.Test;

class MessagesTest {

    private final List<String> calls = new ArrayList<>();
    private final MessageResult result = new MessageResult() { };
    /**
     * The recorded store answers every call with the same result object.
     */
    private final DataStore<?, ?> store = Recorder.of(DataStore.class, calls, result);

    @Test
    void prefixesCarryTheirHiddenTextAndCanBeReplaced() {
        // The three red prefixes start with ChatColor.RED; the plain prefix has no color.
        assertEquals(ChatColor.RED + "12884901897", Messages.getRedPrefixOne());
        assertEquals(ChatColor.RED + "12884901898", Messages.getRedPrefixTwo());
        assertEquals(ChatColor.RED + "12884901899", Messages.getRedPrefixThree());
        assertEquals("12884901900", Messages.getPlainPrefix());
        // The setters replace static state that persists into later tests.
        Messages.setRedPrefixOne("one");
        Messages.setRedPrefixTwo("two");
        Messages.setRedPrefixThree("three");
        Messages.setPlainPrefix("plain");
        assertEquals("one two three plain", String.join(" ", Messages.getRedPrefixOne(),
                Messages.getRedPrefixTwo(), Messages.getRedPrefixThree(), Messages.getPlainPrefix()));
    }

    @Test
    void bundleGettersReadTheCurrentBundle() {
        Lock lock = Recorder.of(Lock.class, calls);
        FileSettings settings = Recorder.of(FileSettings.class, calls);
        MessageTarget target = new MessageTarget() { };
        // Recorder answers each ConfigEntry getter with the given value of matching type, so
        // assertSame proves the values are returned unchanged.
        Messages.setCurrentBundle(Recorder.of(ConfigEntry.class, calls, lock, store, settings, target, "bundle"));
        assertSame(lock, Messages.getBundleRoot());
        assertSame(store, Messages.getBundleIndex());
        assertSame(settings, Messages.getBundleStore());
        assertSame(target, Messages.getBundleTarget());
        assertEquals("bundle", Messages.getBundleName());
    }

    @Test
    void bundleGettersThrowWithoutABundle() {
        // With no bundle, every getter and store delegate throws NullPointerException.
        Messages.setCurrentBundle(null);
        assertThrows(NullPointerException.class, Messages::getBundleName);
        assertThrows(NullPointerException.class, Messages::getBundleRoot);
        assertThrows(NullPointerException.class, () -> Messages.get((Object) "key"));
    }

    @Test
    void storeDelegatesReachTheMethodOfTheirOwnName() {
        // Only the store is given, since these delegates use nothing else.
        Messages.setCurrentBundle(Recorder.of(ConfigEntry.class, new ArrayList<>(), store));
        UUID id = new UUID(1, 2);
        assertSame(result, Messages.setOptionalBoolean("path", true));
        assertSame(result, Messages.get(id, true));
        assertSame(result, Messages.get((Object) 7, true));
        assertSame(result, Messages.optionalSection("path"));
        assertSame(result, Messages.getOrCreate(id));
        assertSame(result, Messages.getOrCreate((Object) 7));
        assertSame(result, Messages.getSection("path"));
        assertSame(result, Messages.get(id));
        assertSame(result, Messages.get((Object) 7));
        // Entries come in pairs: the call Messages made, then the load it led to with DEFAULT
        // filled in. For example, optionalSection loads with false, and getOrCreate(Object) passes
        // through get(Object, true). getSection leads to get(Object).
        assertEquals(List.of(
                "setOptionalBoolean(String,boolean)=[path, true]", "load(String,boolean,LoadOption)=[path, true, DEFAULT]",
                "get(UUID,boolean)=[" + id + ", true]", "load(UUID,String,boolean,LoadOption)=[" + id + ", null, true, DEFAULT]",
                "get(Object,boolean)=[7, true]", "load(Object,boolean,LoadOption)=[7, true, DEFAULT]",
                "optionalSection(String)=[path]", "load(String,boolean,LoadOption)=[path, false, DEFAULT]",
                "getOrCreate(UUID)=[" + id + "]", "load(UUID,String,boolean,LoadOption)=[" + id + ", null, true, DEFAULT]",
                "getOrCreate(Object)=[7]", "get(Object,boolean)=[7, true]", "load(Object,boolean,LoadOption)=[7, true, DEFAULT]",
                "get(Object)=[path]", "get(UUID)=[" + id + "]", "get(Object)=[7]"), calls);
    }
}
