/*
 * Extends Settings with file-backed storage: adding and removing ConfigEntry values, nesting other
 * FileSettings, saving, and a path separator char. reload and setEnabled throw
 * UnsupportedOperationException unless an implementor overrides them, so disable throws too by
 * default.
 */
package app.messages.store;

import app.messages.config.ConfigEntry;

import java.io.File;
import java.util.Map;

public interface FileSettings extends Settings {
    boolean addEntry(ConfigEntry value);

    boolean addEntry(ConfigEntry value, String path);

    boolean removeEntry(ConfigEntry value);

    boolean removeEntry(ConfigEntry value, String path);

    FileSettings clear();

    void addEntry(FileSettings section);

    void setMap(String path, Map<String, Object> section);

    void setSection(String path, FileSettings section);

    /**
     * addSection is setSection with an empty path string; the implementor's setSection decides
     * what that path addresses.
     */
    default void addSection(FileSettings section) {
        setSection("", section);
    }

    boolean save();

    default void reload() {
        throw new UnsupportedOperationException();
    }

    default void disable() {
        setEnabled(false);
    }

    default void setEnabled(boolean enabled) {
        throw new UnsupportedOperationException();
    }

    char getSeparator();

    void setSeparator(char separator);

    File getFile();

    @Override
    String getPath();

    boolean exists();
}
