/*
 * Exercises the reporting framework from end to end: reporters write messages as console text,
 * JSON or XML. A Jackson receiver reads JSON items framed by a message indicator back into Message
 * objects for its recipients. The tests cover level and message-type filters, a pipe from a
 * reporter to a receiver thread with stray output sent to a junk stream, and skipping of a bad
 * item. They also cover JaxbReporter output with and without formatting.
 */
package com.oracle.cie.common.util.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.common.util.reporting.console.ConsoleReporter;
import com.oracle.cie.common.util.reporting.jackson.JacksonReporter;
import com.oracle.cie.common.util.reporting.jaxb.JaxbReporter;
import com.oracle.cie.common.util.reporting.messages.Completion;
import com.oracle.cie.common.util.reporting.messages.Initiation;
import com.oracle.cie.common.util.reporting.messages.Message;
import com.oracle.cie.common.util.reporting.messages.MessageType;
import com.oracle.cie.common.util.reporting.messages.Progress;
import com.oracle.cie.common.util.reporting.messages.Report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ReportingTest {

    /**
     * Registers the reporter in the global list only while the messages are sent, and removes it
     * in finally so it never stays in the list for other tests. Completion messages go at ERROR
     * and every other message at INFO.
     */
    private static void report(Reporter reporter, Message... messages) {
        Reporting.getReporters().add(reporter);
        try {
            for (Message message : messages) {
                Reporting.report(message instanceof Completion ? ReportLevel.ERROR : ReportLevel.INFO, message);
            }
        }
        finally {
            Reporting.getReporters().remove(reporter);
        }
    }

    @Test
    void consoleReporterWritesPlainText() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each type has its own text: Initiation prints its name, Progress adds the percentage in
        // parentheses, and a failed Completion adds "(failed)". Every line ends with a separator,
        // which accounts for the trailing empty string.
        report(new ConsoleReporter(out), new Initiation("Patching"), new Progress("Patching", 40),
               new Message("50% done #1"), new Completion("Patching", false));
        assertEquals(String.join(System.lineSeparator(), "Patching", "Patching (40%)", "50% done #1",
                                 "Patching (failed)", ""), out.toString());
    }

    @Test
    void levelAndTypeFiltersWriteNothing() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JacksonReporter reporter = new JacksonReporter(out);
        reporter.setMessageIndicator("R");
        // The helper sends a plain Message at INFO, which is below WARNING, so nothing is written.
        reporter.setReportLevel(ReportLevel.WARNING);
        report(reporter, new Message("below the level"));
        assertEquals("", out.toString());
        // The Completion goes at ERROR and passes the WARNING level, so only the type filter can
        // reject it.
        reporter.setMessageTypes(MessageType.progress);
        report(reporter, new Completion("not accepted", true));
        assertEquals("", out.toString());
        // The new call replaces the accepted types; with completion included, the message reaches
        // the output.
        reporter.setMessageTypes(MessageType.progress, MessageType.completion);
        report(reporter, new Completion("accepted", true));
        assertTrue(out.toString().contains("\"accepted\""), out.toString());
    }

    @Test
    void jsonWrittenWithIndicatorIsReceivedBack() throws Exception {
        PipedInputStream in = new PipedInputStream();
        PipedOutputStream pipe = new PipedOutputStream(in);
        // The receiver reads the pipe on its own thread, which is joined at the end, and picks out
        // items marked with the REMOTE indicator.
        Receiver receiver = Receiving.addReceiver(ReceiverTypes.jackson, in, "REMOTE");
        receiver.setKeepStreamOpen(false);
        // The recipient adds to this list from the receiver thread while the test thread polls its
        // size, hence a copy-on-write list.
        List<String> received = new CopyOnWriteArrayList<String>();
        receiver.addRecipient(new RecipientAdapter() {
            @Override
            public void received(Message message) {
                received.add(message.getType() + ":" + message);
            }
        });
        // Output that is not inside an indicator frame, like the noise written first, goes to this
        // junk stream.
        ByteArrayOutputStream junk = new ByteArrayOutputStream();
        receiver.setJunkOutputStream(junk);

        JacksonReporter reporter = new JacksonReporter(pipe);
        reporter.setMessageIndicator("REMOTE");
        reporter.setFormatOutput(true);
        // The text itself contains the indicator string followed by REMOTE. The receiver must
        // still deliver it as one message, and the sender's Message must keep that text unchanged.
        Message marked = new Message("100% of " + Reporting.MESSAGE_INDICATOR_STRING + "REMOTE");
        // The receiver hands each message nested in the Report to the recipient separately; the
        // Report itself is not delivered.
        Report report = new Report();
        report.getMessages().add(new Progress("Copy", 50));
        report.getMessages().add(new Completion("Copy", true));
        // The noise is written before any item, so the junk stream must start with it followed by
        // a newline.
        pipe.write("remote noise".getBytes());
        reporter.report(ReportLevel.INFO, new Initiation("Copy"));
        reporter.report(ReportLevel.INFO, marked);
        reporter.report(ReportLevel.INFO, report);
        // Polls for up to 100 × 50 ms, about 5 seconds, until all four messages have arrived on
        // the receiver thread.
        for (int x = 0; x < 100 && received.size() < 4; x++) {
            Thread.sleep(50);
        }
        // Stops the receiver, then waits up to 10 seconds for its thread to end.
        Receiving.stop(receiver);
        receiver.getReceiverThread().join(10000);
        assertFalse(receiver.getReceiverThread().isAlive());

        assertEquals(List.of("initiation:Copy", "message:" + marked, "progress:Copy (50%)",
                             "completion:Copy (completed)"), received);
        assertEquals("100% of ##REPORTING##REMOTE", marked.getMessage());
        assertTrue(junk.toString().startsWith("remote noise\n"), junk.toString());
    }

    @Test
    void badItemIsSkippedAndReceivingGoesOn() throws Exception {
        String m = Reporting.MESSAGE_INDICATOR_STRING;
        // Three items framed by the indicator plus R and closed by a bare indicator: invalid JSON,
        // "bad %4", and "ok %25". Only the last must reach the recipient, and the expected "ok %"
        // shows that %25 is decoded to % on receipt.
        String text = m + "R\n{broken\n" + m + "\n" + m + "R\n{\"type\":\"message\",\"message\":\"bad %4\"}\n" + m +
                "\n" + m + "R\n{\"type\":\"message\",\"message\":\"ok %25\"}\n" + m + "\n";
        List<String> received = new ArrayList<String>();
        // run() is called on the test thread and returns at end of stream, so no waiting is
        // needed.
        Receiver receiver = ReceiverTypes.jackson.createReceiver(new ByteArrayInputStream(text.getBytes()), "R");
        receiver.addRecipient(new RecipientAdapter() {
            @Override
            public void received(Message message) {
                received.add(message.getMessage());
            }
        });
        receiver.run();
        assertEquals(List.of("ok %"), received);
    }

    @Test
    void jaxbReporterWritesXmlFormattedOrNot() throws Exception {
        Report report = new Report();
        report.getMessages().add(new Initiation("Copy"));
        report.getMessages().add(new Progress("Copy", 50));
        report.getMessages().add(new Completion("Copy", true));
        for (boolean format : new boolean[] {false, true}) {
            // The static _marshaller is cleared on each pass, so a marshaller left from the
            // previous pass does not carry over its format setting.
            Field marshaller = JaxbReporter.class.getDeclaredField("_marshaller");
            marshaller.setAccessible(true);
            marshaller.set(null, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            JaxbReporter reporter = new JaxbReporter(out);
            reporter.setFormatOutput(format);
            reporter.report(ReportLevel.INFO, new Message("a < b"));
            reporter.report(ReportLevel.INFO, report);
            // Carriage returns are removed so the checks hold with either line ending.
            String xml = out.toString().replace("\r", "");
            // Only formatted output puts progress on its own line, indented four spaces inside
            // report.
            assertEquals(format, xml.contains("\n    <progress percent=\"50\">Copy</progress>\n"), xml);
            // Once newlines and the indentation after them are removed, both passes give the same
            // XML, with the < in the message escaped as &lt;.
            assertEquals("<message>a &lt; b</message><report><initiation>Copy</initiation>" +
                         "<progress percent=\"50\">Copy</progress><completion successful=\"true\">Copy</completion>" +
                         "</report>", xml.replaceAll("\n *", ""));
        }
    }
}
