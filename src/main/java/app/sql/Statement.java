/*
 * Made by Database.prepare; executes, reports update counts, and exposes result and generated-key
 * Cursors plus its Database.
 */
package app.sql;

import app.errors.DataAccessException;

public interface Statement extends AutoCloseable {

    Cursor openCursor() throws DataAccessException;

    int getUpdateCount() throws DataAccessException;

    boolean execute() throws DataAccessException;

    Cursor getGeneratedKeys();

    Database getConnection();

}
