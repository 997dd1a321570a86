/*
 * Counts named events process-wide, with one LongAdder per name held in a static map.
 */
package com.elverel.instrumentation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Named event counters.
 */
public final class Instrumentation {
    private static final Map<String, LongAdder> s_meters = new ConcurrentHashMap<>();

    private Instrumentation() {
    }

    /** Counts one event under name. */
    public static void meter(String name) {
        // computeIfAbsent makes racing first calls for a name share one counter, so no increment
        // is lost.
        s_meters.computeIfAbsent(name, key -> new LongAdder()).increment();
    }
}
