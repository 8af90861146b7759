package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.jackson.JacksonReceiver;

import java.io.InputStream;

/**
 * The formats a {@linkplain Receiver} reads, the counterparts of
 * {@linkplain ReporterTypes}.
 */
public enum ReceiverTypes {
    jackson {
        @Override
        Receiver createReceiver(InputStream in, String messageIndicator) {
            return new JacksonReceiver(in, messageIndicator);
        }
    };

    abstract Receiver createReceiver(InputStream in, String messageIndicator);
}
