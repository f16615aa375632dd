/*
 * Empty interface with no members and no behavior for implementors.
 */
package app.reflect;

public interface Carrier {}
