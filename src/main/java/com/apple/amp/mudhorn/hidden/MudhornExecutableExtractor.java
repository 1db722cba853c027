/*
 * Extracts the executable for the current operating system from the class loader's resources, and
 * is used when no OSGi bundle has been set. The constructor reads the version from a per-OS
 * version resource and derives the executable resource name from it. extract copies that resource
 * to a temp file once and caches the file in a static field that all instances share.
 */
package com.apple.amp.mudhorn.hidden;

import com.apple.amp.mudhorn.MudhornDescriber;
import com.apple.amp.mudhorn.api.VersionedResourceExtractor;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * This class is used to extract a Mudhorn executable for the current OS type and architecture.
 */
public class MudhornExecutableExtractor implements VersionedResourceExtractor<File> {

    /**
     * Shared by all instances and guarded by the MudhornDescriber class lock, which the OSGi
     * extractor also holds, so the two never extract at the same time.
     */
    private static File MUDHORN_EXECUTABLE_FILE;
    private final String mudhornExecutableResourceName;
    private final String mudhornVersion;

    public MudhornExecutableExtractor(){
        OsTarget currentOsTarget = OsTarget.getCurrentOsTarget();
        mudhornVersion = currentOsTarget.readMudhornVersion();
        mudhornExecutableResourceName = currentOsTarget.getMudhornExecutableFileName(mudhornVersion);
    }

    @Override
    public String version() {
        return mudhornVersion;
    }

    @Override
    public File extract() throws IOException {
        synchronized (MudhornDescriber.class){
            // Reuses the cached copy only while it still exists on disk; a deleted temp file is
            // copied again.
            if (MUDHORN_EXECUTABLE_FILE != null  && MUDHORN_EXECUTABLE_FILE.exists()){
                return MUDHORN_EXECUTABLE_FILE;
            }
            URL mudhornExecutableClasspathResource = MudhornExecutableExtractor.class.getClassLoader().getResource(mudhornExecutableResourceName);
            MUDHORN_EXECUTABLE_FILE = extractResource(mudhornExecutableClasspathResource, mudhornExecutableResourceName, true);
            return MUDHORN_EXECUTABLE_FILE;
        }
    }
}
