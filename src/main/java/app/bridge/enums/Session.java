package app.bridge.enums;

/**
 * Empty interface that Database extends; it declares no members.
 */
public interface Session {
}
