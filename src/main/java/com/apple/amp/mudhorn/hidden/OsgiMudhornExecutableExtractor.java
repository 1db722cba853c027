/*
 * Extracts the executable from an OSGi bundle's resources, choosing the file by the current OS
 * target and the bundle's version. extract copies the resource to a temp file once and caches it
 * in a static field. It runs under the same MudhornDescriber class lock as the class-loader
 * extractor.
 */
package com.apple.amp.mudhorn.hidden;

import com.apple.amp.mudhorn.MudhornDescriber;
import com.apple.amp.mudhorn.api.VersionedResourceExtractor;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.osgi.framework.Bundle;

public class OsgiMudhornExecutableExtractor implements VersionedResourceExtractor<File> {
    /**
     * Kept apart from the class-loader extractor's cache, so each source holds its own extracted
     * copy.
     */
    private static File MUDHORN_EXECUTABLE_FILE;

    private final Bundle bundle;
    private final String version;

    public OsgiMudhornExecutableExtractor(Bundle bundle){
        this.bundle = bundle;
        // The bundle version without its snapshot qualifier names the bundled executable
        this.version = bundle.getVersion().toString().replace(".SNAPSHOT","");
    }

    @Override
    public String version() {
        return this.version;
    }

    @Override
    public File extract() throws IOException {
        synchronized (MudhornDescriber.class){
            if (null != MUDHORN_EXECUTABLE_FILE  && MUDHORN_EXECUTABLE_FILE.exists()){
                return MUDHORN_EXECUTABLE_FILE;
            }

            OsTarget currentOsTarget = OsTarget.getCurrentOsTarget();

            // For bundle version "2.3.1.SNAPSHOT" on Linux, the version is "2.3.1" and the name is
            // "mudhorn-x86_64-unknown-linux-musl-2.3.1".
            final String executableFileName = currentOsTarget.getMudhornExecutableFileName(version);
            // Bundle.getResource returns null when the entry is absent, and extractResource
            // reports that as an IllegalStateException.
            URL resourceURL = bundle.getResource(executableFileName);
            MUDHORN_EXECUTABLE_FILE = extractResource(resourceURL, executableFileName,true);

            return MUDHORN_EXECUTABLE_FILE;
        }
    }
}
