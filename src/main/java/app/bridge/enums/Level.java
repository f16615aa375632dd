/*
 * Three constants whose ordinals 0 to 2 follow their declaration order.
 */
package app.bridge.enums;

/**
 * The three levels that LevelTimer$1 numbers 1 to 3.
 */
public enum Level {
    LOW, MEDIUM, HIGH
}
