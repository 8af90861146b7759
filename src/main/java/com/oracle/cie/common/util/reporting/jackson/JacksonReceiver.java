package com.oracle.cie.common.util.reporting.jackson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.cie.common.util.reporting.Receiver;
import com.oracle.cie.common.util.reporting.messages.Message;
import com.oracle.cie.common.util.reporting.messages.Report;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Reads back what a {@linkplain JacksonReporter} wrote: each framed item is a
 * JSON message, or a report whose messages are delivered one by one.
 */
public class JacksonReceiver extends Receiver {

    public JacksonReceiver(InputStream in, String messageIndicator) {
        super(in, messageIndicator);
    }

    @Override
    protected List<Message> readMessages(String text) throws IOException {
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        JsonNode node = mapper.readTree(text);
        if (node.has("messages")) {
            return mapper.treeToValue(node, Report.class).getMessages();
        }
        return Collections.singletonList(mapper.treeToValue(node, Message.class));
    }
}
