/*
 * Declares an empty public interface with no methods or constants.
 */
package app.call.api;

public interface CallableMarker {
}
