/*
 * Holds messages in a live list that callers fill through getMessages. escape and unescape run
 * over the messages in order. If unescape fails, it stops at that message, leaving earlier ones
 * changed and later ones untouched.
 */
package com.oracle.cie.common.util.reporting.messages;

import com.oracle.cie.common.util.reporting.ReportingException;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of report messages, written as one item.
 */
public class Report {
    private final List<Message> _messages = new ArrayList<Message>();

    public List<Message> getMessages() {
        return _messages;
    }

    public void escape() throws ReportingException {
        for (Message message : _messages) {
            message.escape();
        }
    }

    public void unescape() throws ReportingException {
        for (Message message : _messages) {
            message.unescape();
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Message message : _messages) {
            // The separator goes only between messages, never before the first one.
            text.append(text.length() == 0 ? "" : System.lineSeparator()).append(message);
        }
        return text.toString();
    }
}
