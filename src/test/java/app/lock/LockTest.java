/*
 * Checks that each default Lock overload ends in the overload and argument values its own comment
 * names. Recorder logs each call, and only the last entry of each chain is compared.
 */
package app.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import app.messages.Recorder;

import org.junit.jupiter.api.Test;

class LockTest {

    private final List<String> calls = new ArrayList<>();
    /**
     * Recorder adds one entry per call, in the form name(types)=[args], as the strings below show.
     */
    private final Lock lock = Recorder.of(Lock.class, calls);

    private String last() {
        return calls.get(calls.size() - 1);
    }

    @Test
    void defaultChainsEndWhereTheirCommentsSay() {
        // tryLock2 with a key fills in 0 and true before reaching the four-argument tryLock.
        assertTrue(lock.tryLock2(null, "s"));
        assertEquals("tryLock(MessageResult,String,long,boolean)=[null, s, 0, true]", last());
        lock.tryLock(null, "s", false);
        assertEquals("tryLock(MessageResult,String,long,boolean)=[null, s, 0, false]", last());
        lock.tryLock4(null, "s");
        // tryLock4 ends in a different four-argument overload, with 1 and 0.
        assertEquals("tryLock(MessageResult,String,int,long)=[null, s, 1, 0]", last());
        lock.tryLock(null);
        assertEquals("tryLock(MessageResult,int)=[null, 1]", last());
        lock.tryLock3(null, "s");
        assertEquals("tryLock2(MessageResult,String,int,long)=[null, s, 1, 0]", last());
        lock.tryLock2(null);
        assertEquals("tryLock2(MessageResult,int)=[null, 1]", last());
        lock.isLocked2(null, "s");
        // isLocked2 ends in lockFor with 0 as its long argument.
        assertEquals("lockFor(MessageResult,String,long)=[null, s, 0]", last());
    }
}
