/*
 * A java.util.logging handler that attaches itself to one named logger and keeps each record's
 * message in order. Tests read and clear the list directly.
 */
package com.talrinor.dubbo.filter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects the messages that one java.util.logging logger publishes.
 */
class LogLines extends Handler {

    final Logger logger;

    final List<String> messages = new CopyOnWriteArrayList<String>();

    LogLines(String loggerName) {
        logger = Logger.getLogger(loggerName);
        // Added here and never removed, so a second LogLines on the same name gets a second copy
        // of each message.
        logger.addHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        // Keeps only the raw message; level, parameters and thrown are dropped.
        messages.add(record.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
