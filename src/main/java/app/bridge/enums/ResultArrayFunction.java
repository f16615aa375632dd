/*
 * Maps a MessageTarget to an array of Violation results through Function.
 */
package app.bridge.enums;

import app.checks.Violation;
import app.messages.target.MessageTarget;

import java.util.function.Function;

public interface ResultArrayFunction extends Function<MessageTarget, Violation[]> {
}
