package app.checks;

/**
 * Empty marker for a failed check; AggregateException keeps these as its causes.
 */
public interface Violation {
}
