/*
 * Lock operations keyed by a MessageResult and a scope string. Default methods only fill in
 * arguments and delegate, so implementers supply just the abstract overloads. The defaults use
 * wait 0L, checkFree true and n or id 1.
 */
package app.lock;

import app.messages.lookup.MessageResult;

public interface Lock {

    String getName();

    boolean tryLock(MessageResult inputData, String scope);

    default boolean tryLock2(MessageResult inputData, String scope) {
        return tryLock(inputData, scope, 0L);
    }

    default boolean tryLock(MessageResult inputData, String scope, boolean flag) {
        return tryLock(inputData, scope, 0L, flag);
    }

    /**
     * Reached from tryLock2(inputData, scope) with wait 0L, so that call ends in the four-argument
     * tryLock with checkFree true.
     */
    default boolean tryLock(MessageResult inputData, String scope, long wait) {
        return tryLock(inputData, scope, wait, true);
    }

    boolean tryLock(MessageResult inputData, String scope, long wait, boolean checkFree);

    boolean unlock(MessageResult inputData, String scope);

    String getOwner(MessageResult inputData);

    String[] listLocks(MessageResult inputData);

    boolean isLocked(MessageResult inputData, String scope);

    /**
     * Delegates to lockFor with zero milliseconds, not to isLocked.
     */
    default boolean isLocked2(MessageResult inputData, String scope) {
        return lockFor(inputData, scope, 0L);
    }

    boolean lockFor(MessageResult inputData, String scope, long ms);

    boolean renew(MessageResult inputData, String scope);

    boolean isExpired(MessageResult inputData, String scope);

    String describe(MessageResult inputData);

    String readField(MessageResult inputData, int index, boolean flag);

    String getKind(MessageResult inputData);

    String readField2(MessageResult inputData, int index, boolean flag);

    default boolean tryLock4(MessageResult inputData, String scope) {
        // The int literal 1 selects the int overload below, not the long or boolean one, so this
        // ends in tryLock(inputData, scope, 1, 0L).
        return tryLock(inputData, scope, 1);
    }

    default boolean tryLock(MessageResult inputData, String scope, int n) {
        return tryLock(inputData, scope, n, 0L);
    }

    boolean tryLock(MessageResult inputData, String scope, int n, long wait);

    default boolean tryLock(MessageResult inputData) {
        // Resolves to the abstract tryLock(MessageResult, int), not to the String-scope form.
        return tryLock(inputData, 1);
    }

    boolean tryLock(MessageResult inputData, int id);

    default boolean tryLock3(MessageResult inputData, String scope) {
        // Follows the same chain on the tryLock2 side, ending in tryLock2(inputData, scope, 1,
        // 0L).
        return tryLock2(inputData, scope, 1);
    }

    default boolean tryLock2(MessageResult inputData, String scope, int n) {
        return tryLock2(inputData, scope, n, 0L);
    }

    boolean tryLock2(MessageResult inputData, String scope, int n, long wait);

    default boolean tryLock2(MessageResult inputData) {
        return tryLock2(inputData, 1);
    }

    boolean tryLock2(MessageResult inputData, int id);

    String[] listLocks();

}
