// Stand-in for the platform's configuration library, which can't be had: an IAppConfig over a
// java.util.Properties, such as one loaded from a properties file.
package com.tableau.core.config;

import java.util.Optional;
import java.util.Properties;

public class PropertiesAppConfig implements IAppConfig {
    private final Properties m_properties;

    public PropertiesAppConfig(Properties properties) {
        m_properties = properties;
    }

    @Override
    public String getString(String key) {
        String value = m_properties.getProperty(key);
        return value == null ? null : value.trim();
    }

    @Override
    public int getInt(String key) {
        String value = getString(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("setting " + key + " is not set");
        }
        return Integer.parseInt(value);
    }

    @Override
    public <T> Optional<T> getProperty(String key, Class<T> type) {
        String value = getString(key);
        if (value == null || value.isEmpty()) {
            return Optional.empty();
        }
        Object converted;
        if (type == String.class) {
            converted = value;
        } else if (type == Integer.class) {
            converted = Integer.valueOf(value);
        } else if (type == Long.class) {
            converted = Long.valueOf(value);
        } else if (type == Boolean.class) {
            converted = Boolean.valueOf(value);
        } else {
            throw new IllegalArgumentException("cannot convert setting " + key + " to " + type.getName());
        }
        return Optional.of(type.cast(converted));
    }
}
