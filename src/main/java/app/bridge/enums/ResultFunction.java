/*
 * Maps a MessageTarget to a single Violation result through Function.
 */
package app.bridge.enums;

import app.checks.Violation;
import app.messages.target.MessageTarget;

import java.util.function.Function;

public interface ResultFunction extends Function<MessageTarget, Violation> {
}
