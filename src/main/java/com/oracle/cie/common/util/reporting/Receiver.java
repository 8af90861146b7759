package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.messages.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a stream line by line on its own thread. The lines between a line of
 * <code>Reporting.MESSAGE_INDICATOR_STRING</code> plus the message indicator
 * and a line of <code>MESSAGE_INDICATOR_STRING</code> are one item written by
 * a reporter; it is read back, un-escaped and handed to every recipient. Any
 * other line goes to the junk output stream, if one is set.
 */
public abstract class Receiver implements Runnable {
    private static final Logger _log = Logger.getLogger(Receiver.class.getName());
    private final InputStream _in;
    private final String _messageIndicator;
    private final List<RecipientAdapter> _recipients = new CopyOnWriteArrayList<RecipientAdapter>();
    private volatile OutputStream _junkOutputStream;
    private volatile boolean _keepStreamOpen = true;
    private Thread _receiverThread;

    protected Receiver(InputStream in, String messageIndicator) {
        _in = in;
        _messageIndicator = messageIndicator;
    }

    /**
     * Reads the messages of one framed item.
     */
    protected abstract List<Message> readMessages(String text) throws IOException;

    public void addRecipient(RecipientAdapter recipient) {
        _recipients.add(recipient);
    }

    public void setJunkOutputStream(OutputStream junkOutputStream) {
        _junkOutputStream = junkOutputStream;
    }

    /**
     * Sets whether the input stream stays open when receiving ends; the
     * default is true.
     */
    public void setKeepStreamOpen(boolean keepStreamOpen) {
        _keepStreamOpen = keepStreamOpen;
    }

    public Thread getReceiverThread() {
        return _receiverThread;
    }

    void start() {
        _receiverThread = new Thread(this, "Receiver " + _messageIndicator);
        _receiverThread.setDaemon(true);
        _receiverThread.start();
    }

    @Override
    public void run() {
        String header = Reporting.MESSAGE_INDICATOR_STRING + _messageIndicator;
        StringBuilder item = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(_in));
            String line;
            while ((line = reader.readLine()) != null) {
                if (item == null) {
                    if (line.equals(header)) {
                        item = new StringBuilder();
                    }
                    else {
                        writeJunk(line);
                    }
                }
                else if (line.equals(Reporting.MESSAGE_INDICATOR_STRING)) {
                    deliver(item.toString());
                    item = null;
                }
                else {
                    item.append(line).append('\n');
                }
            }
        }
        catch (IOException e) {
            // Stopping interrupts a waiting read; a writer gone away breaks the pipe.
            _log.log(Level.FINE, "Receiving ended.", e);
        }
        finally {
            if (!_keepStreamOpen) {
                try {
                    _in.close();
                }
                catch (IOException e) {
                    _log.log(Level.FINE, "Failed to close the received stream.", e);
                }
            }
        }
    }

    private void deliver(String text) {
        // A bad item is logged and skipped, so reading goes on and the writer never blocks.
        try {
            for (Message message : readMessages(text)) {
                message.unescape();
                for (RecipientAdapter recipient : _recipients) {
                    recipient.received(message);
                }
            }
        }
        catch (Exception e) {
            _log.log(Level.WARNING, "Failed to receive report message: " + text, e);
        }
    }

    private void writeJunk(String line) {
        OutputStream junk = _junkOutputStream;
        if (junk != null) {
            try {
                junk.write((line + "\n").getBytes());
            }
            catch (IOException e) {
                _log.log(Level.FINE, "Failed to write junk output.", e);
            }
        }
    }
}
