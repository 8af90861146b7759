/*
 * Checks that a PublishedMessage built from a prefix, number, type, key, text, cause and action
 * fills its placeholders from setParams. It also checks that every rendering carries the id
 * "CIE-1001": the one-line text, the three-line plain form, the HTML form, and the CAUSE/ACTION
 * form.
 */
package com.oracle.cie.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PublishedMessageTest {

    @Test
    void formatsCataloguedMessage() {
        PublishedMessage msg = new PublishedMessage("CIE", "1001", PublishedMessage.Type.ERROR, "missingFile",
                                                    "File {0} is missing.", "{0} was deleted.", "Restore it.");
        // The single parameter fills {0} in both the text and the cause.
        msg.setParams("a.xml");
        assertEquals("CIE-1001", msg.getMessageId());
        assertEquals("CIE-1001: File a.xml is missing.", msg.getMessageText());
        assertEquals("CIE-1001: File a.xml is missing.\nCIE-1001: a.xml was deleted.\nCIE-1001: Restore it.",
                     msg.getFullMessage());
        assertEquals("<html><b>CIE-1001: File a.xml is missing.</b><br>\n&nbsp;&nbsp;a.xml was deleted.<br>\n&nbsp;&nbsp;Restore it.",
                     msg.getFullHTMLMessage());
        // Passing null gives a different HTML layout from getFullHTMLMessage, with bold CAUSE and
        // ACTION labels and br tags.
        assertEquals("<html><b>CIE-1001: File a.xml is missing.<br/>CAUSE: </b> a.xml was deleted.<br/><b>ACTION: </b>Restore it.",
                     msg.getFullMessage(null));
    }
}
