/*
 * Enum of three constants whose ordinals follow declaration order, from 0 to 2.
 */
package app.bridge.enums;

/**
 * The three alternative states that AltStateOrdinalMap numbers 1 to 3.
 */
public enum AltState {
   FIRST, SECOND, THIRD
}
