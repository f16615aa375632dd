/*
 * Declares an empty public interface with no methods or constants.
 */
package app.dispatch.api;

public interface Marker {
}
