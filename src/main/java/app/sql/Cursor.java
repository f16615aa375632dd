/*
 * Typed access to the current row, with each getter available by column index or by column name,
 * plus row movement and position checks. Statement.openCursor and getGeneratedKeys return it, and
 * AutoCloseable lets it be used in try-with-resources.
 */
package app.sql;

import app.errors.DataAccessException;

public interface Cursor extends AutoCloseable {

    boolean next() throws DataAccessException;

    boolean wasNull() throws DataAccessException;

    boolean isBeforeFirst() throws DataAccessException;

    boolean isAfterLast() throws DataAccessException;

    <T> T getObject(int columnIndex, Class<T> className) throws DataAccessException;

    /**
     * The index-based getters mirror the name-based group below one for one, with the same return
     * types.
     */
    String getString(int columnIndex) throws DataAccessException;

    int getInt(int columnIndex) throws DataAccessException;

    double getDouble(int columnIndex) throws DataAccessException;

    float getFloat(int columnIndex) throws DataAccessException;

    short getShort(int columnIndex) throws DataAccessException;

    long getLong(int columnIndex) throws DataAccessException;

    boolean getBoolean(int columnIndex) throws DataAccessException;

    byte getByte(int columnIndex);

    <T> T getObject(String columnName, Class<T> className) throws DataAccessException;

    String getString(String columnName) throws DataAccessException;

    int getInt(String columnName) throws DataAccessException;

    double getDouble(String columnName) throws DataAccessException;

    float getFloat(String columnName) throws DataAccessException;

    short getShort(String columnName) throws DataAccessException;

    long getLong(String columnName) throws DataAccessException;

    boolean getBoolean(String columnName) throws DataAccessException;

    byte getByte(String columnName);

}
