/*
 * Declares an empty public interface with no methods or constants.
 */
package app.link.core;

public interface LinkMarker {
}
