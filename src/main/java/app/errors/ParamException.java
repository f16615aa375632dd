/*
 * Unchecked exception carrying a message template and an array of parameters; the no-argument and
 * cause-only constructors store an empty array.
 */
package app.errors;

public class ParamException extends RuntimeException {

    private final Object[] params;

    public ParamException() {
        super();
        this.params = new Object[0];
    }

    public ParamException(String template, Object... params) {
        // This form disables suppression and the writable stack trace, unlike the other
        // constructors.
        super(template, null, false, false);
        this.params = params;
    }

    public ParamException(String template, Throwable cause, Object... params) {
        super(template, cause);
        this.params = params;
    }

    public ParamException(Throwable cause) {
        super(cause);
        this.params = new Object[0];
    }

    public Object[] getParams() {
        return params;
    }

}
