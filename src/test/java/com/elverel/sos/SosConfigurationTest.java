/*
 * Starts a Spring context from a properties file on disk. It checks that the configuration creates
 * the providers whose settings exist and wires an access that stores a string and reads it back.
 * The file location reaches SosConfiguration through CONFIG_LOCATION_KEY in a property source
 * added before refresh. The doc type bean is registered before the configuration class, so it is
 * present when the context refreshes.
 */
package com.elverel.sos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.sos.config.SosConfiguration;
import com.elverel.sos.interfaces.AbstractProviderV2;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class SosConfigurationTest {
    @TempDir
    Path m_tmp;

    @Test
    void startsFromThePropertiesFileAndStoresThroughTheRegistry() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("sos.db.url", "jdbc:postgresql://127.0.0.1:5432/test");
        properties.setProperty("sos.db.user", "postgres");
        properties.setProperty("sos.db.password", "");
        // Each directory lives under the JUnit temp folder, so provider, cache and virtual-folder
        // files vanish with the test.
        properties.setProperty("sos.provider.remote.dir", m_tmp.resolve("remote").toString());
        properties.setProperty("sos.provider.db.pageSize", "10");
        properties.setProperty("sos.cache.dir", m_tmp.resolve("cache").toString());
        properties.setProperty("sos.virtualfolders.dir", m_tmp.resolve("vf").toString());
        // These two keys bind the doc access to the remote provider and the fscache cache.
        properties.setProperty("sos.access.doc.providers", "remote");
        properties.setProperty("sos.access.doc.cache", "fscache");
        Path file = m_tmp.resolve("sos.properties");
        // The stream is closed before the context starts, so the file is complete when it is read.
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, null);
        }

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // addFirst gives this source the highest precedence, so its location wins over any
            // other value for the key.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Collections.singletonMap(SosConfiguration.CONFIG_LOCATION_KEY, file.toString())));
            context.registerBean("doc", Type.class, () -> new ListedType("doc"));
            context.register(SosConfiguration.class);
            context.refresh();

            // Only the provider whose settings are present is created.
            Set<String> providers = context.getBeansOfType(AbstractProviderV2.class).values().stream()
                .map(AbstractProviderV2::getName).collect(Collectors.toSet());
            assertEquals(Set.of("remote", "db"), providers);

            IAccess access = context.getBean(IRegistry.class).getAccess("doc");
            // putString returns the generated id, which getString then resolves back to the same
            // text.
            String id = access.putString("stored");
            assertEquals("stored", access.getString(id));
        }
    }
}
