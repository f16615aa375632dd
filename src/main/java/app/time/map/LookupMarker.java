/*
 * Declares an empty public interface with no methods or constants.
 */
package app.time.map;

public interface LookupMarker {
}
