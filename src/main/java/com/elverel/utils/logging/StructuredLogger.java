package com.elverel.utils.logging;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects key/value data for the innermost open log scope of the current thread, and writes one
 * record per scope when it closes. With no scope open, data is written as a record of its own.
 */
public final class StructuredLogger {
    private static final Logger s_logger = LoggerFactory.getLogger(StructuredLogger.class);
    private static final ThreadLocal<Deque<Scope>> s_scopes = ThreadLocal.withInitial(ArrayDeque::new);

    private StructuredLogger() {
    }

    public static void addData(String key, Object value) {
        addData(key, value, new Object[0]);
    }

    /**
     * Adds a key and its value, followed by any further key/value pairs.
     */
    public static void addData(String key, Object value, Object... more) {
        Scope scope = s_scopes.get().peek();
        Map<String, Object> data = scope == null ? new LinkedHashMap<>() : scope.m_data;
        data.put(key, value);
        for (int i = 0; i + 1 < more.length; i += 2) {
            data.put(String.valueOf(more[i]), more[i + 1]);
        }
        if (scope == null) {
            s_logger.info("{}", data);
        }
    }

    static void openScope(String name) {
        s_scopes.get().push(new Scope(name));
    }

    static void closeScope(Throwable failure) {
        Scope scope = s_scopes.get().pop();
        if (failure == null) {
            s_logger.info("{} {}", scope.m_name, scope.m_data);
        } else {
            s_logger.info("{} {} failed: {}", scope.m_name, scope.m_data, failure.toString());
        }
    }

    private static final class Scope {
        private final String m_name;
        private final Map<String, Object> m_data = new LinkedHashMap<>();

        private Scope(String name) {
            m_name = name;
        }
    }
}
