// Stand-in for the platform's configuration library, which can't be had: the interface with the
// members this program calls.
package com.tableau.core.config;

import java.util.Optional;

public interface IAppConfig {
    /** The value of key, or null when it is not set. */
    String getString(String key);

    /** The value of key as an int; a missing or malformed value throws IllegalArgumentException. */
    int getInt(String key);

    /** The value of key converted to type, or empty when it is not set. */
    <T> Optional<T> getProperty(String key, Class<T> type);
}
