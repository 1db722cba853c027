/*
 * Chooses the extractor: once an OSGi bundle has been set, the executable comes from that bundle,
 * otherwise from the class loader. Each get creates a new extractor, while each extractor class
 * caches the extracted file statically.
 */
package com.apple.amp.mudhorn.hidden;

import com.apple.amp.mudhorn.api.VersionedResourceExtractor;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.Bundle;

public class MudhornExecutableExtractorSupplier {
    private static final AtomicReference<Bundle> bundleAtomicReference = new AtomicReference<>();

    /**
     * Passing null switches back to class-loader extraction.
     */
    public static void setBundle(Bundle bundle){
        MudhornExecutableExtractorSupplier.bundleAtomicReference.set(bundle);
    }
    public static VersionedResourceExtractor<File> get() {
        Bundle bundle = bundleAtomicReference.get();
        if ( null ==  bundle){
            return new MudhornExecutableExtractor();
        }
        return new OsgiMudhornExecutableExtractor(bundle);
    }
}
