package com.apple.amp.mudhorn.osgi;

import com.apple.amp.mudhorn.hidden.MudhornExecutableExtractorSupplier;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;

/**
 * On start, hands the first mudhorn bundle whose wiring offers the "mudhorn.client.native"
 * capability to the extractor supplier; stop clears it again.
 */
public class OsgiActivator implements BundleActivator {

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // Look at the wirings of all mudhorn bundles for the one providing the native client capability
        var bundleWirings = Arrays.stream(bundleContext.getBundles())
                .filter(bundle -> bundle.getSymbolicName() != null && bundle.getSymbolicName().contains("mudhorn"))
                .map(bundle -> bundle.adapt(BundleWiring.class))
                // A bundle that is not resolved has no wiring
                .filter(Objects::nonNull).collect(Collectors.toList());
        for (var wiring : bundleWirings) {
            final var capabilities = wiring.getCapabilities("mudhorn.client.native");
            if (null != capabilities && !capabilities.isEmpty()) {
                // Found it
                final var bundle = wiring.getBundle();
                // Gives the extractor supplier the bundle to read the executable from
                MudhornExecutableExtractorSupplier.setBundle(bundle);
                // Only the first match is used; if no bundle matches, the supplier's bundle is
                // left unchanged.
                return;
            }
        }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // Clear the bundle
        MudhornExecutableExtractorSupplier.setBundle(null);
    }

}
