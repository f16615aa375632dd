package app.messages.target;

/**
 * Empty marker for whoever receives a message.
 */
public interface MessageTarget {
}
