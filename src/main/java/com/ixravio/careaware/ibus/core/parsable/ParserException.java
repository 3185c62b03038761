/*
 * Reports a failed parse as an IllegalArgumentException, keeping the bare reason apart from the
 * message that also quotes the input.
 */
package com.ixravio.careaware.ibus.core.parsable;

public class ParserException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;
    private final String reason;

    ParserException(String string, String reason) {
        super("Unable to parse [" + string + "]. Reason=[" + reason + "].");
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
