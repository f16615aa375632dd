/*
 * Declares a tree of configuration values addressed by string paths, with methods to read, write
 * and test the type of each value. Each setter's return type matches the kind of value it stores.
 * Several methods take an explicit separator char to split the path, beside an overload that
 * leaves the split to the implementation. Reads mostly come in pairs: one with no fallback and one
 * taking a default value, a boolean flag or a Supplier. section, subsection and optionalSection
 * return nested Settings, and root returns the top of the tree; the interface extends Cloneable
 * but declares no clone method.
 */
package app.messages.store;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public interface Settings extends Cloneable {
    /**
     * The separator overloads here and below let one call split its path on a different char
     * without changing the implementation's default.
     */
    Settings setBoolean(String path, boolean value, char separator);

    Settings setBoolean(String path, boolean value);

    Settings section(String path);

    /**
     * Optional setters sit beside the plain ones for booleans, objects, strings and lists; how
     * "optional" differs from a plain set is left to implementors.
     */
    Settings setOptionalBoolean(String path, boolean value);

    Settings optionalSection(String path);

    <T> T get(String path, Class<T> type);

    <T> T get(String path, T def, Class<T> type);

    Settings clear();

    Set<String> keys();

    Set<String> sections();

    Map<String, Object> values();

    Map<String, Object> entries();

    String getName();

    String getPath();

    Object setObject(String path, Object value);

    Object setObject(String path, Object value, char separator);

    Object getObject(String path);

    Object setOptionalObject(String path, Object value);

    Object setOptionalObject(String path, Object value, char separator);

    String setString(String path, String value);

    String setString(String path, String value, char separator);

    int setInt(String path, int value);

     long setLong(String path, long value);

    double setDouble(String path, double value);

     float setFloat(String path, float value);

    boolean getBoolean(String path, boolean def);

    String getString(String path);

    int getInt(String path);

    long getLong(String path);

    double getDouble(String path);

    float getFloat(String path);

    boolean isSet(String path);

    Locale getLocale(String path);

    Locale getLocale(String path, Locale def);

    /**
     * Has the same parameters as getLocale(path, def); the interface does not pin down how the two
     * differ.
     */
    Locale getLocaleOr(String path, Locale def);

    String setOptionalString(String path, String value);

    int getInt(String path, int def);

     long getLong(String path, long def);

    double getDouble(String path, double def);

     float getFloat(String path, float def);

    boolean getOptionalBoolean(String path, boolean def);

    String getStringList(String path);

    /**
     * Takes the default as a Supplier, so the caller can defer building it; whether it is invoked
     * only when the path is missing is up to implementors.
     */
    String getString(String path, Supplier<String> def);

    String getString(String path, String def);

    String setOptionalString(String path, String value, char separator);

    List<?> getList(String path);

    /**
     * List reads offer both an eager default and a Supplier default, plus typed variants for
     * strings, integers, longs, doubles and floats further down.
     */
    List<?> getList(String path, Supplier<List<?>> def);

    List<?> setList(String path, List<?> value);

    List<?> setList(String path, List<?> value, char separator);

    List<String> getStringList(String path, boolean def);

    List<String> getStringList(String path, Supplier<List<String>> def);

    List<String> setOptionalList(String path, List<String> value);

    List<String> getStringList(String path, boolean def, char separator);

    List<String> getStringList(String path, Supplier<List<String>> def, char separator);

    List<String> getStringItems(String path);

    List<String> getOptionalStringList(String path, boolean def);

    List<String> getOptionalStringList(String path, boolean def, char separator);

    List<String> getOptionalStringList(String path, Supplier<List<String>> def);

    List<String> getOptionalStringList(String path, Supplier<List<String>> def, char separator);

    List<String> getStringList(String path, List<String> def);

    List<String> setOptionalList(String path, List<String> value, char separator);

    List<Integer> getIntegerList(String path);

    List<Long> getLongList(String path);

    List<Double> getDoubleList(String path);

    List<Float> getFloatList(String path);

    /**
     * The is* checks report the type stored at a path without reading it, so a caller can test
     * before using a typed getter.
     */
    boolean isBooleanList(String path);

    boolean isStringList(String path);

    boolean isList(String path);

    boolean isNumber(String path);

    boolean isDouble(String path);

    boolean isLong(String path);

    boolean isInt(String path);

    Settings subsection(String path);

    Settings section(String path, char separator);

    void setPath(String path, String newPath);

    /**
     * The separator overload lets a default be registered under a path split on a chosen char.
     */
    void setDefault(String path, Object def);

    void setDefault(String path, Object def, char separator);

    Settings root();
}
