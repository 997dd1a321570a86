/*
 * Builds a Registry over two RemoteProviders, a file-system cache and a file virtual folder
 * manager, with a direct executor so any submitted work runs on the calling thread. The tests
 * check how the sos.access properties pick each type's providers, cache and defaults. Only types
 * with a provider setting get a configuration, an access and a binding; naming a provider that was
 * not created fails construction.
 */
package com.elverel.sos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.sos.core.FileSystemCache;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.virtualfolders.FileVirtualFolderManager;
import com.google.common.util.concurrent.MoreExecutors;
import com.tableau.core.config.PropertiesAppConfig;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistryTest {
    @TempDir
    Path m_tmp;

    /** A registry over the providers "first" and "second" (given in the other order) and the cache. */
    private Registry registry(Properties properties, Type... types) {
        // Every test shares these dir settings and only the sos.access keys differ; the caller's
        // Properties is extended in place.
        properties.setProperty("sos.provider.first.dir", m_tmp.resolve("first").toString());
        properties.setProperty("sos.provider.second.dir", m_tmp.resolve("second").toString());
        properties.setProperty("sos.cache.dir", m_tmp.resolve("cache").toString());
        PropertiesAppConfig app = new PropertiesAppConfig(properties);
        RemoteProvider first = new RemoteProvider("first");
        first.setAppConfig(app);
        RemoteProvider second = new RemoteProvider("second");
        second.setAppConfig(app);
        // The providers are passed as second then first, so a primary of "first" shows that the
        // order comes from the setting, not from this list.
        return new Registry(app, Arrays.asList(types), Arrays.asList(second, first),
            Collections.singletonList(new FileSystemCache(app)), new FileVirtualFolderManager(m_tmp.resolve("vf")),
            null, MoreExecutors.newDirectExecutorService());
    }

    private static List<String> names(List<AbstractProviderV2> providers) {
        return providers.stream().map(AbstractProviderV2::getName).collect(Collectors.toList());
    }

    @Test
    void configuredTypeGetsItsProvidersInOrderAndItsCache() {
        Properties properties = new Properties();
        // The space after the comma is tolerated: "first, second" yields first as primary and
        // second as the only secondary.
        properties.setProperty("sos.access.doc.providers", "first, second");
        properties.setProperty("sos.access.doc.cache", "fscache");
        Registry registry = registry(properties, new ListedType("doc"));

        Binding binding = registry.bind(new BindingSpec.Builder("doc").wantPrimary().wantSecondaries().build(), b -> b);
        assertEquals("first", binding.getPrimary().getName());
        assertEquals(List.of("second"), names(binding.getSecondaries()));
        // Without wantPrimary the binding carries no primary.
        assertNull(registry.bind(new BindingSpec.Builder("doc").wantSecondaries().build(), b -> b).getPrimary());
        assertEquals("fscache", registry.getCompleteTypeConfiguration("doc").getCacheName());

        IAccess access = registry.getAccess("doc");
        // A put followed by a get through the access returns the same text.
        String id = access.putString("text");
        assertEquals("text", access.getString(id));
    }

    @Test
    void unconfiguredTypeGetsNoAccessAndNoBinding() {
        Properties properties = new Properties();
        properties.setProperty("sos.access.doc.providers", "first");
        properties.setProperty("sos.access.doc.cache", "fscache");
        Registry registry = registry(properties, new ListedType("doc"), new ListedType("other"));

        // "other" is a registered type but has no provider setting, so it gets no access, no
        // complete configuration and no entry in the type configurations.
        assertNull(registry.getAccess("other"));
        assertNull(registry.getCompleteTypeConfiguration("other"));
        assertEquals(List.of("doc"), List.copyOf(registry.getTypeConfigurations().keySet()));
        boolean[] called = {false};
        // The binding callback is not called for such a type, which the flag checks.
        assertNull(registry.bind(new BindingSpec.Builder("other").wantPrimary().build(), b -> called[0] = true));
        assertFalse(called[0]);
    }

    @Test
    void completeConfigurationFillsTheDefaults() {
        Properties properties = new Properties();
        properties.setProperty("sos.access.cache", "fscache");
        properties.setProperty("sos.access.writeToSecondaries", "true");
        properties.setProperty("sos.access.doc.providers", "first,second");
        properties.setProperty("sos.access.doc.archiveDisabled", "true");
        Registry registry = registry(properties, new ListedType("doc"));

        // The type's own configuration holds only what was set for it; the global cache and
        // writeToSecondaries show up only in the complete one, which leaves site isolation off.
        TypeConfiguration own = registry.getTypeConfigurations().get("doc");
        assertNull(own.getCacheName());
        assertFalse(own.getWriteToSecondaries());
        TypeConfiguration complete = registry.getCompleteTypeConfiguration("doc");
        assertEquals("fscache", complete.getCacheName());
        assertTrue(complete.getWriteToSecondaries());
        assertTrue(complete.isArchiveDisabled());
        assertFalse(complete.getSiteIsolationEnabled());
        assertNotNull(registry.getAccess("doc"));
    }

    @Test
    void providerThatIsNotCreatedFailsTheStart() {
        Properties properties = new Properties();
        // s3 is not among the providers handed to the registry, so construction throws.
        properties.setProperty("sos.access.doc.providers", "first,s3");
        properties.setProperty("sos.access.doc.cache", "fscache");
        assertThrows(IllegalArgumentException.class, () -> registry(properties, new ListedType("doc")));
    }
}
