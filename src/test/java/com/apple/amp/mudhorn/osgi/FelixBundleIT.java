/*
 * Boots an Apache Felix framework, installs two hand-made manifest-only bundles and then every jar
 * in target/bundles, and starts all non-fragments. Because bundle classes live in their own class
 * loaders, the test reaches them only by reflection through call(). It checks the published
 * capabilities service against a system property set before startup, then the extractor supplier
 * and a real describe call while the bundle runs. Finally it checks which extractor the supplier
 * returns once the bundle stops.
 */
package com.apple.amp.mudhorn.osgi;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Boots the real Felix framework with SCR on target/bundles, the built bundle and what it needs.
 */
class FelixBundleIT {
    private static final String CAPABILITIES = "com.apple.amp.mudhorn.api.MudhornDescriberCapabilities";

    @TempDir
    Path dir;
    private Framework framework;

    @AfterEach
    void stop() throws Exception {
        // The property is JVM-wide, so it must not leak into later tests.
        System.clearProperty("mudhorn.uti.[1.0,2.0)");
        framework.stop();
        framework.waitForStop(10_000);
    }

    /**
     * Picks the first public method with a matching name and argument count; argument types are
     * not checked, so overloads of equal arity could be confused.
     */
    private static Object call(Object target, String method, Object... args) throws Exception {
        for (var candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                return candidate.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Writes a bundle that holds only a manifest with the given header names and values. */
    private String bundleJar(String name, String... headers) throws Exception {
        var manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Headers come as name, value pairs, so an odd count fails on the missing value.
        for (int i = 0; i < headers.length; i += 2) {
            manifest.getMainAttributes().putValue(headers[i], headers[i + 1]);
        }
        var jar = dir.resolve(name);
        // Closing at once leaves a jar whose only entry is the manifest.
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
        return jar.toUri().toString();
    }

    @Test
    void runsAsBundle() throws Exception {
        // Set before the framework starts so the capabilities component sees it when it activates.
        System.setProperty("mudhorn.uti.[1.0,2.0)", "public.png,public.jpeg");
        framework = new FrameworkFactory().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, dir.resolve("cache").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        BundleContext context = framework.getBundleContext();
        // Installed first: a mudhorn bundle that cannot resolve, and a legacy one with no symbolic name
        context.installBundle(bundleJar("unresolved.jar", Constants.BUNDLE_MANIFESTVERSION, "2",
                Constants.BUNDLE_SYMBOLICNAME, "mudhorn.unresolved", Constants.IMPORT_PACKAGE, "no.such.pkg"));
        // These two are kept out of the bundles list, so the loop below never asks the legacy one,
        // which has no symbolic name, for it.
        context.installBundle(bundleJar("legacy.jar", Constants.BUNDLE_NAME, "legacy"));
        List<Bundle> bundles = new ArrayList<>();
        for (File jar : new File("target/bundles").listFiles()) {
            bundles.add(context.installBundle(jar.toURI().toString()));
        }
        Bundle mudhorn = null;
        for (Bundle bundle : bundles) {
            // Fragments cannot be started on their own, so only bundles without a Fragment-Host
            // header are started.
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start();
            }
            // If several symbolic names contain mudhorn, the last one in listing order is kept.
            if (bundle.getSymbolicName().contains("mudhorn")) {
                mudhorn = bundle;
            }
        }
        assertEquals(Bundle.ACTIVE, mudhorn.getState());

        var tracker = new ServiceTracker<>(context, CAPABILITIES, null);
        // Passing true tracks services whatever class loader their interface comes from, since the
        // test does not share the bundle's copy.
        tracker.open(true);
        // Returns null if no service appears within ten seconds.
        Object capabilities = tracker.waitForService(10_000);
        assertEquals(true, call(capabilities, "canDescribeUti", "public.png"));
        assertEquals(false, call(capabilities, "canDescribeUti", "public.heic"));

        // Loaded through the bundle so the assertions see the class the bundle itself uses.
        Class<?> supplier = mudhorn.loadClass("com.apple.amp.mudhorn.hidden.MudhornExecutableExtractorSupplier");
        Object extractor = supplier.getMethod("get").invoke(null);
        assertEquals("OsgiMudhornExecutableExtractor", extractor.getClass().getSimpleName());
        assertEquals("1.15.1", call(extractor, "version"));

        Path media = Files.write(dir.resolve("media.txt"), "some media".getBytes());
        Object describer = mudhorn.loadClass("com.apple.amp.mudhorn.MudhornDescriber").getConstructor().newInstance();
        Object envelope = call(describer, "describe", media.toUri());
        // "some media" is 10 bytes, which shows up as size 10 in the description's JSON text.
        assertTrue(call(envelope, "getDescription").toString().contains("\"size\":10"));

        mudhorn.stop();
        // After the bundle stops, the supplier falls back to the plain extractor.
        assertEquals("MudhornExecutableExtractor", supplier.getMethod("get").invoke(null).getClass().getSimpleName());
    }
}
