/*
 * Publishes log records through a StreamHandler that uses CommonFormatter, then matches the
 * written lines against a bracketed layout. The layout is timestamp, componentID from the logger
 * name, level, moduleID from the source class, the ECID, the thread name and id, then the
 * localized message and any stack trace. A second test formats one record through the explicit
 * pattern %p|%m%n.
 */
package com.oracle.cie.common.util.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ListResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;

class CommonFormatterTest {

    @Test
    void formatsRecordsWithAndWithoutThrowable() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(out, new CommonFormatter());
        LogRecord plain = new LogRecord(Level.INFO, "copied {0}");
        plain.setParameters(new Object[] { "a.jar" });
        plain.setLoggerName("cie.test");
        plain.setSourceClassName("Copier");
        handler.publish(plain);
        LogRecord keyed = new LogRecord(Level.SEVERE, "copy.failed");
        keyed.setResourceBundle(new ListResourceBundle() {
            protected Object[][] getContents() {
                return new Object[][] { { "copy.failed", "Copy failed" } };
            }
        });
        keyed.setThrown(new IllegalStateException("boom"));
        handler.publish(keyed);
        // StreamHandler buffers its output, so closing it is what flushes both records into out.
        handler.close();

        String[] lines = out.toString().split(System.lineSeparator());
        // The thread field is the thread name, an underscore and its id, then a space and any
        // digits.
        String thread = "\\[" + Thread.currentThread().getName() + "_" + Thread.currentThread().getId() + " \\d+\\]";
        assertTrue(lines[0].matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3}\\] \\[componentID cie.test\\] \\[INFO \\] \\[\\] "
                                    + "\\[moduleID Copier\\] \\[" + LogFactory.getECID() + "\\] " + thread + " copied a.jar"), lines[0]);
        // The keyed record shows its key as messageID_copy.failed and its text as looked up in the
        // resource bundle.
        assertTrue(lines[1].matches(".*\\[SEVERE\\] \\[messageID_copy.failed\\] .* Copy failed"), lines[1]);
        assertTrue(lines[2].equals("java.lang.IllegalStateException: boom") && lines[3].trim().startsWith("at "), lines[2]);
    }

    @Test
    void configuredPatternShowsLevelAndMessage() {
        LogRecord rec = new LogRecord(Level.WARNING, "disk full");
        rec.setLoggerName("cie.test");
        rec.setSourceClassName("Copier");
        String line = new CommonFormatter("%p|%m%n").format(rec);
        assertTrue(line.equals("WARNING|disk full" + System.lineSeparator()), line);
    }
}
