/*
 * Declares an empty public interface with no methods or constants.
 */
package app.link.site;

public interface SiteMarker {
}
