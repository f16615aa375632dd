/*
 * Single-constant enum, so a load option is either DEFAULT or null.
 */
package app.bridge.enums;

/**
 * How a DataStore load runs; DEFAULT is what every overload that omits it passes.
 */
public enum LoadOption {
   DEFAULT
}
