/*
 * Nests the State enum; FIRST to THIRD have ordinals 0 to 2.
 */
package app.bridge.enums;

/**
 * Holds the State constants that StateOrdinalMap numbers 1 to 3.
 */
public class StateHolder {

   public enum State {
      FIRST, SECOND, THIRD
   }
}
