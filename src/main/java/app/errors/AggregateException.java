/*
 * Unchecked exception holding Violation causes, built with no message, cause, suppression or
 * writable stack trace.
 */
package app.errors;

import app.checks.Violation;

public class AggregateException extends RuntimeException {

    private final Violation[] causes;

    public AggregateException(Violation... causes) {
        super(null, null, false, false);
        this.causes = causes;
    }

    public Violation[] getCauses() {
        return causes;
    }
}
