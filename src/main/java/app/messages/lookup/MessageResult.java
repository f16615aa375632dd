package app.messages.lookup;

/**
 * Empty marker for what a DataStore lookup returns.
 */
public interface MessageResult {
}
