/*
 * Declares an empty public interface with no methods or constants.
 */
package app.link.api;

public interface ApiMarker {
}
