/*
 * Builds one Spring context over the test database, created on first use and holding all four
 * providers, and shares file helpers and a type registry among the database tests. Every type()
 * call records the provider with the type it returns. clearUsed walks that record, pages through
 * each type with listAll, deletes each item through the site context the listing reports, and then
 * empties the record. The configuration fixes a page size of 2 for every provider, a 1000-byte cap
 * for the plain database provider, and a blob key prefix that the failure test rebuilds by hand.
 */
package com.elverel.sos;

import com.elverel.sos.config.SosDatabaseConfiguration;
import com.elverel.sos.providers.DbSosBlobProviderV2;
import com.elverel.sos.interfaces.AbstractProviderV2;
import com.elverel.sos.interfaces.ListResultV2;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.tableau.core.config.IAppConfig;
import com.tableau.core.config.PropertiesAppConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * One application context over the test database for every database test, and the helpers they
 * share. Type names carry a per-run prefix, so runs never see each other's items.
 */
final class DbTestSupport {
    /**
     * The first 8 characters of a random UUID, distinct for each JVM run.
     */
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Small enough that five items span three pages, which the listing tests rely on.
     */
    static final int PAGE_SIZE = 2;
    private static AnnotationConfigApplicationContext s_context;
    /**
     * Each entry holds a provider and one type it was given, read back in clearUsed.
     */
    private static final List<Object[]> s_used = new ArrayList<>();

    private DbTestSupport() {
    }

    /**
     * synchronized so concurrent first calls build a single context. The IAppConfig bean is
     * registered before the configuration classes and refresh comes last, so the beans are created
     * from these properties.
     */
    static synchronized AnnotationConfigApplicationContext context() {
        if (s_context == null) {
            Properties p = new Properties();
            p.setProperty("sos.db.url", "jdbc:postgresql://127.0.0.1:5432/test");
            p.setProperty("sos.db.user", "postgres");
            p.setProperty("sos.db.password", "");
            // The page size is set under each of the four provider names.
            for (String name : new String[] {"db", "dbblob", "blobStorage", "dbblobv2"}) {
                p.setProperty("sos.provider." + name + ".pageSize", String.valueOf(PAGE_SIZE));
            }
            // DbProvidersTest checks this cap at 1000 and 1001 bytes.
            p.setProperty("sos.provider.db.maxdatasizebyte", "1000");
            // blobStoreFailureStatusBecomesAnError builds blob keys from this prefix plus the row
            // id.
            p.setProperty("sos.provider.blobStorage.keyPrefix", "sos-test/");
            p.setProperty("sos.blobstorage.dir", tempDir().toString());
            s_context = new AnnotationConfigApplicationContext();
            s_context.registerBean(IAppConfig.class, () -> new PropertiesAppConfig(p));
            s_context.register(SosDatabaseConfiguration.class, DbProvider.class, DbSosBlobProvider.class,
                BlobStorageProvider.class, DbSosBlobProviderV2.class);
            s_context.refresh();
        }
        return s_context;
    }

    static Path tempDir() {
        try {
            return Files.createTempDirectory("sos-db-test");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** How many entries the system's temporary folder holds (also used by ArchiverTest). */
    static long tempEntries() throws IOException {
        // Counts only the direct entries of java.io.tmpdir, not their contents.
        try (Stream<Path> paths = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return paths.count();
        }
    }

    static Path file(Path dir, String name, String text) throws IOException {
        Path path = dir.resolve(name);
        // Creating the parent folders lets names such as "sub/b.txt" work; Files.write overwrites
        // a file that already exists.
        Files.createDirectories(path.getParent());
        return Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A folder holding a.txt ("a") and sub/b.txt ("bb"). */
    static Path folder(Path dir) throws IOException {
        Path src = dir.resolve("src");
        file(src, "a.txt", "a");
        file(src, "sub/b.txt", "bb");
        return src;
    }

    static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /** Every item the provider lists for type, page after page. */
    static List<SosItemIdentifier> listAll(AbstractProviderV2 provider, String type) {
        List<SosItemIdentifier> items = new ArrayList<>();
        // The previous page serves as the cursor, and the loop stops at the first empty page.
        for (ListResultV2 page = provider.list(type, null); !page.isEmpty(); page = provider.list(type, page)) {
            items.addAll(page.getItems());
        }
        return items;
    }

    /** A type of this run, whose items clearUsed deletes. */
    static String type(AbstractProviderV2 provider, String prefix, String job) {
        // For example, job "list" gives "test.<RUN>.<name>.list", with any global prefix in front.
        // Calling it twice with the same arguments records the type twice, and the second pass in
        // clearUsed then finds nothing to delete.
        String type = prefix + "test." + RUN + "." + provider.getName() + "." + job;
        s_used.add(new Object[] {provider, type});
        return type;
    }

    /** Deletes every item the providers list for the types handed out so far. */
    static void clearUsed() {
        for (Object[] used : s_used) {
            AbstractProviderV2 provider = (AbstractProviderV2) used[0];
            for (SosItemIdentifier item : listAll(provider, (String) used[1])) {
                // Each item is deleted through its own site context, which the V2 provider needs
                // because one type can hold items of several sites.
                provider.delete(item.getSiteContext(), (String) used[1], item.getId());
            }
        }
        // Emptying the record means a later clearUsed from another test class does not revisit
        // these types.
        s_used.clear();
    }
}
