package com.elverel.sos.interfaces;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * A lazy listing of item identifiers and its error counter, complete once the stream is drained.
 */
public class ListResultStreamV2 {
    private final Stream<SosItemIdentifier> m_stream;
    private final AtomicInteger m_errors;

    public ListResultStreamV2(Stream<SosItemIdentifier> stream, AtomicInteger errors) {
        m_stream = stream;
        m_errors = errors;
    }

    public Stream<SosItemIdentifier> getStream() {
        return m_stream;
    }

    public int getErrors() {
        return m_errors.get();
    }
}
