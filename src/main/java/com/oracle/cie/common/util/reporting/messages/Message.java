/*
 * Holds the mutable text of a report message, which subclasses share through getMessage. escape
 * and unescape rewrite that text in place and must be paired. unescape accepts only the two
 * sequences that escape produces, so raw text with a lone '%' throws. Both methods leave a null
 * text as null.
 */
package com.oracle.cie.common.util.reporting.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oracle.cie.common.util.reporting.ReportingException;

/**
 * A report message carrying a text.
 * <p>
 * Escaping writes '%' as "%25" and '#' as "%23", so escaped text cannot hold
 * the '#'-based <code>Reporting.MESSAGE_INDICATOR_STRING</code>.
 */
public class Message extends ReportMessage {
    private String _message;

    @JsonCreator
    public Message(@JsonProperty("message") String message) {
        _message = message;
    }

    @Override
    public MessageType getType() {
        return MessageType.message;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }

    @Override
    public void escape() {
        if (_message != null) {
            // '%' is replaced first so that the '%' of "%23" is not escaped again; for example,
            // 5%#1 becomes 5%25%231.
            _message = _message.replace("%", "%25").replace("#", "%23");
        }
    }

    @Override
    public void unescape() throws ReportingException {
        if (_message == null) {
            return;
        }
        StringBuilder text = new StringBuilder(_message.length());
        for (int x = 0; x < _message.length(); x++) {
            char c = _message.charAt(x);
            // Each '%' must start one of the two sequences, so a trailing '%' or '%2' throws.
            // Adding 2 skips the code digits, and the loop's increment then moves x past the
            // sequence.
            if (c == '%') {
                if (_message.startsWith("%25", x)) {
                    c = '%';
                }
                else if (_message.startsWith("%23", x)) {
                    c = '#';
                }
                else {
                    throw new ReportingException("Invalid escape sequence at " + x + " in: " + _message);
                }
                x += 2;
            }
            text.append(c);
        }
        _message = text.toString();
    }

    @Override
    public String toString() {
        return _message;
    }
}
