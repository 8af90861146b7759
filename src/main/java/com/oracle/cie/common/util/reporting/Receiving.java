package com.oracle.cie.common.util.reporting;

import java.io.InputStream;

/**
 * Starts and stops receivers, which read the framed output of a reporter
 * (such as a remote process) back into messages.
 */
public final class Receiving {

    private Receiving() {
    }

    /**
     * Starts a receiver of the given type reading the stream on its own
     * thread, picking out the items framed with the given message indicator.
     */
    public static Receiver addReceiver(ReceiverTypes type, InputStream in, String messageIndicator) {
        Receiver receiver = type.createReceiver(in, messageIndicator);
        receiver.start();
        return receiver;
    }

    /**
     * Stops the receiver: reading ends once the stream has nothing more to
     * give at once. Join {@link Receiver#getReceiverThread()} to wait for it.
     */
    public static void stop(Receiver receiver) {
        receiver.getReceiverThread().interrupt();
    }
}
