package com.elverel.sos;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * A lazy listing and its error counter, which is complete only once the stream is drained.
 */
public class ListResultStream {
    private final Stream<String> m_stream;
    private final AtomicInteger m_errors;

    public ListResultStream(Stream<String> stream, AtomicInteger errors) {
        m_stream = stream;
        m_errors = errors;
    }

    public Stream<String> getStream() {
        return m_stream;
    }

    public int getErrors() {
        return m_errors.get();
    }

    /** True when the listing holds no stream to read; it does not consume the stream. */
    public boolean isEmpty() {
        return m_stream == null;
    }
}
