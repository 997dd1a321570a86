/*
 * Builds every configured type's state once, in the constructor, and afterwards only reads it.
 * Providers and caches are indexed by name. Each given type is recorded, and when its providers
 * key is set, its settings are read twice: once as set on the type alone, once with global
 * fallbacks. Its provider names are then resolved to instances in the order written, a cache is
 * required, and one Access is built from the complete configuration. The getters and bind read the
 * resulting maps, all in the types list's order, and bind treats the first provider as primary.
 */
package com.elverel.sos;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ISiteContextProviderService;
import com.elverel.sos.interfaces.AbstractCacheV2;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.virtualfolders.IVirtualFolderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry the program creates: it reads how each of the caller's types is stored and gives
 * each configured type one Access.
 *
 * <p>A type is configured when sos.access.&lt;type&gt;.providers names its providers, comma
 * separated, primary first. Its other settings are sos.access.&lt;type&gt;.cache,
 * .siteIsolationEnabled, .writeToSecondaries and .archiveDisabled; as with Access's own keys, a
 * setting the type does not set is taken from sos.access.&lt;key&gt; in its complete
 * configuration, and a switch set nowhere is off.
 */
public class Registry implements IRegistry {
    private static final Logger s_logger = LoggerFactory.getLogger(Registry.class);
    /**
     * Per-type keys are CONFIG_PREFIX, the type name, a dot and the key, so type "docs" with
     * PROVIDERS_KEY reads sos.access.docs.providers.
     */
    private static final String CONFIG_PREFIX = "sos.access.";
    private static final String PROVIDERS_KEY = "providers";
    private static final String CACHE_KEY = "cache";
    private static final String SITE_ISOLATION_KEY = "siteIsolationEnabled";
    private static final String WRITE_TO_SECONDARIES_KEY = "writeToSecondaries";
    private static final String ARCHIVE_DISABLED_KEY = "archiveDisabled";

    private final IAppConfig m_app;
    private final IVirtualFolderManager m_virtualFolderManager;
    /**
     * Holds every type given, configured or not, so getType can return a type for which getAccess
     * returns null.
     */
    private final Map<String, Type> m_types = new LinkedHashMap<>();
    /**
     * Only what the type sets itself: the cache name may be null and an unset flag reads false
     * even when the global key is true.
     */
    private final Map<String, TypeConfiguration> m_typeConfigurations = new LinkedHashMap<>();
    /**
     * The same settings with the global sos.access.<key> values filled in; this is the
     * configuration Access receives.
     */
    private final Map<String, TypeConfiguration> m_completeTypeConfigurations = new LinkedHashMap<>();
    private final Map<String, List<AbstractProviderV2>> m_providers = new LinkedHashMap<>();
    private final Map<String, IAccess> m_accesses = new LinkedHashMap<>();

    /**
     * Every provider and cache a configured type names must be among those given; a type the
     * settings do not configure gets no Access.
     */
    public Registry(IAppConfig app, List<Type> types, List<AbstractProviderV2> providers, List<AbstractCacheV2> caches,
                    IVirtualFolderManager virtualFolderManager, ISiteContextProviderService siteContextProviderService,
                    ExecutorService executorService) {
        Preconditions.checkArgument(app != null, "app is null");
        Preconditions.checkArgument(types != null, "types is null");
        Preconditions.checkArgument(providers != null, "providers is null");
        Preconditions.checkArgument(caches != null, "caches is null");
        m_app = app;
        m_virtualFolderManager = virtualFolderManager;

        Map<String, AbstractProviderV2> providersByName = new LinkedHashMap<>();
        // Providers sharing a name collapse to one entry, the last given.
        providers.forEach(p -> providersByName.put(p.getName(), p));
        Map<String, AbstractCacheV2> cachesByName = new LinkedHashMap<>();
        caches.forEach(c -> cachesByName.put(c.getName(), c));

        for (Type type : types) {
            String name = type.getName();
            // A name given twice throws IllegalArgumentException before the second one is
            // recorded.
            Preconditions.checkArgument(!m_types.containsKey(name), "type %s is given twice", name);
            m_types.put(name, type);
            String providerNames = m_app.getString(typeKey(name, PROVIDERS_KEY));
            // An unset or empty providers key only logs and skips the type, leaving it without
            // configuration, providers or Access.
            if (Strings.isNullOrEmpty(providerNames)) {
                s_logger.info("type {} is not configured: {} is not set", name, typeKey(name, PROVIDERS_KEY));
                continue;
            }
            // Entries are trimmed and empty ones dropped, so " s3v2, ,fsv2 " yields [s3v2, fsv2].
            List<String> names = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(providerNames);
            TypeConfiguration own = new TypeConfiguration(names, m_app.getString(typeKey(name, CACHE_KEY)),
                getOwnFlag(name, SITE_ISOLATION_KEY), getOwnFlag(name, WRITE_TO_SECONDARIES_KEY),
                getOwnFlag(name, ARCHIVE_DISABLED_KEY));
            // The cache name falls back to sos.access.cache when the type sets none.
            String cacheName = own.getCacheName() != null ? own.getCacheName() : m_app.getString(CONFIG_PREFIX + CACHE_KEY);
            TypeConfiguration complete = new TypeConfiguration(names, cacheName, getFlag(name, SITE_ISOLATION_KEY),
                getFlag(name, WRITE_TO_SECONDARIES_KEY), getFlag(name, ARCHIVE_DISABLED_KEY));

            List<AbstractProviderV2> typeProviders = new ArrayList<>();
            for (String providerName : names) {
                AbstractProviderV2 provider = providersByName.get(providerName);
                // A name not among the given providers throws, so a typo in the setting stops
                // construction.
                Preconditions.checkArgument(provider != null, "provider %s of type %s is not created", providerName, name);
                typeProviders.add(provider);
            }
            // A cache is mandatory: a name set nowhere, or one not among the given caches, throws.
            AbstractCacheV2 cache = cacheName == null ? null : cachesByName.get(cacheName);
            Preconditions.checkArgument(cache != null, "cache %s of type %s is not created", cacheName, name);

            m_typeConfigurations.put(name, own);
            m_completeTypeConfigurations.put(name, complete);
            // Access and bind share this unmodifiable list, so both see the configured order,
            // primary first.
            m_providers.put(name, Collections.unmodifiableList(typeProviders));
            m_accesses.put(name, new Access(m_app, type, cache, m_providers.get(name), m_virtualFolderManager, complete,
                siteContextProviderService, executorService));
            s_logger.info("type {} configured: {}", name, complete);
        }
    }

    @Override
    public Map<String, TypeConfiguration> getTypeConfigurations() {
        return Collections.unmodifiableMap(m_typeConfigurations);
    }

    @Override
    public TypeConfiguration getCompleteTypeConfiguration(String typeName) {
        // Null for a type that was not given or not configured.
        return m_completeTypeConfigurations.get(typeName);
    }

    @Override
    public IVirtualFolderManager getVirtualFolderManager() {
        return m_virtualFolderManager;
    }

    @Override
    public IAccess getAccess(String typeName) {
        // Null for a type that was not given or not configured.
        return m_accesses.get(typeName);
    }

    @Override
    public Type getType(String typeName) {
        return m_types.get(typeName);
    }

    @Override
    public <T> T bind(BindingSpec spec, Function<? super Binding, ? extends T> function) {
        Preconditions.checkArgument(spec != null, "spec is null");
        Preconditions.checkArgument(function != null, "function is null");
        List<AbstractProviderV2> providers = m_providers.get(spec.getTypeName());
        // No provider list means the type is not configured, so function is never called.
        if (providers == null) {
            return null;
        }
        // For providers "s3v2,fsv2" the primary is s3v2 and the secondaries are [fsv2]; with one
        // provider the secondaries are an empty view, not null. A role the spec does not ask for
        // is passed as null.
        return function.apply(new Binding(spec.wantsPrimary() ? providers.get(0) : null,
            spec.wantsSecondaries() ? providers.subList(1, providers.size()) : null));
    }

    private static String typeKey(String typeName, String key) {
        return CONFIG_PREFIX + typeName + "." + key;
    }

    private boolean getOwnFlag(String typeName, String key) {
        // Reads only the type's own key; unset gives false.
        return m_app.getProperty(typeKey(typeName, key), Boolean.class).orElse(false);
    }

    private boolean getFlag(String typeName, String key) {
        // Type key first, then the global key, then false: type unset with global true gives true,
        // while type false with global true gives false. The global key is looked up even when the
        // type sets its own.
        return m_app.getProperty(typeKey(typeName, key), Boolean.class)
            .orElse(m_app.getProperty(CONFIG_PREFIX + key, Boolean.class).orElse(false));
    }
}
