/*
 * Bundle with five getters and no setters; MessagesTest shows Messages returning each value
 * unchanged.
 */
package app.messages.config;

import app.lock.Lock;
import app.messages.lookup.DataStore;
import app.messages.lookup.MessageResult;
import app.messages.store.FileSettings;
import app.messages.target.MessageTarget;

/**
 * One message bundle. The caller of Messages hands one in through setCurrentBundle, and the
 * bundle getters read it.
 */
public interface ConfigEntry {
    Lock getLock();

    /**
     * The store maps Object keys to MessageResult values.
     */
    DataStore<Object, MessageResult> getDataStore();

    FileSettings getFileSettings();

    MessageTarget getMessageTarget();

    String getName();
}
