/*
 * Runs the storage library end to end from the command line. A Spring context is given the
 * configuration location as a property, a type is registered as a bean, and SosConfiguration is
 * loaded before refresh. The access for that type then stores and reads back a string, a file and
 * a folder, deletes the string, and prints each step. The context is closed when main ends.
 */
package com.elverel.sos.example;

import com.elverel.sos.IAccess;
import com.elverel.sos.IRegistry;
import com.elverel.sos.Type;
import com.elverel.sos.config.SosConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Starts the library from a properties file (the first argument, example/sos-example.properties
 * if none), registers the type "example", stores a string, a file and a folder, reads them back,
 * deletes the string and prints what it got.
 */
public final class SosExample {
    private SosExample() {
    }

    public static void main(String[] args) throws Exception {
        String config = args.length > 0 ? args[0] : "example/sos-example.properties";
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Added first so this location takes precedence over other property sources. It has to
            // be in place before refresh reads the configuration.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("example",
                Collections.singletonMap(SosConfiguration.CONFIG_LOCATION_KEY, config)));
            // Registered before refresh so the type exists as a bean when the context starts. The
            // name later passed to getAccess matches the name ExampleType gives its superclass.
            context.registerBean("exampleType", Type.class, ExampleType::new);
            context.register(SosConfiguration.class);
            context.refresh();

            IAccess access = context.getBean(IRegistry.class).getAccess("example");

            String stringId = access.putString("hello from sos");
            System.out.println("string " + stringId + ": " + access.getString(stringId));

            Path file = Files.createTempFile("sos-example", ".txt");
            Files.write(file, "the content of a file".getBytes(StandardCharsets.UTF_8));
            String fileId = access.putFile(file.toFile());
            System.out.println("file " + fileId + ": "
                + new String(Files.readAllBytes(access.getFile(fileId).toPath()), StandardCharsets.UTF_8));

            Path folder = Files.createTempDirectory("sos-example");
            Files.write(folder.resolve("a.txt"), "first".getBytes(StandardCharsets.UTF_8));
            Files.write(folder.resolve("b.txt"), "second".getBytes(StandardCharsets.UTF_8));
            String folderId = access.putFolder(folder.toFile());
            // getFolder returns a local folder, and each listed name is resolved under it to read
            // the stored copy.
            File stored = access.getFolder(folderId);
            System.out.println("folder " + folderId + ": " + access.listFilesInFolder(folderId));
            for (String name : access.listFilesInFolder(folderId)) {
                System.out.println("  " + name + ": "
                    + new String(Files.readAllBytes(stored.toPath().resolve(name)), StandardCharsets.UTF_8));
            }

            access.delete(stringId);
            // The id is read again after delete, so the printed value shows what getString gives
            // for a deleted id.
            System.out.println("string " + stringId + " after delete: " + access.getString(stringId));
        }
    }

    /** The example's one type; it keeps no record of its ids, so it cannot list them. */
    private static final class ExampleType extends Type {
        ExampleType() {
            super("example");
        }

        @Override
        public List<String> list() {
            return null;
        }
    }
}
