package app.errors;

/**
 * Unchecked failure of a database access, thrown by the app.sql interfaces.
 */
public class DataAccessException extends RuntimeException {
}
