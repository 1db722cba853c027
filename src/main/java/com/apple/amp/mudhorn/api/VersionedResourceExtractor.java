/*
 * Contract for a source of a versioned resource, with a shared helper that copies a resource found
 * by URL into a temporary file. Implementations call extractResource from extract, passing the URL
 * their own lookup returned.
 */
package com.apple.amp.mudhorn.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public interface VersionedResourceExtractor<V> {
    V extract() throws IOException;
    String version();

    default File extractResource(URL resourceURL, String executableResourceName, boolean executable) throws IOException {
        // A null URL means the lookup failed, and it is reported as an IllegalStateException
        // naming the missing resource.
        if (resourceURL == null){
            throw new IllegalStateException(String.format("Cannot find executable %s",executableResourceName));
        }
        try (InputStream in = resourceURL.openStream()){
            // The resource name becomes the temp file's suffix, so the copy keeps its name ending,
            // such as ".exe".
            Path target = Files.createTempFile("",executableResourceName);
            final File executableFile = target.toFile();
            try {
                Files.copy(in,target, StandardCopyOption.REPLACE_EXISTING);
                if (executable && (!executableFile.setExecutable(true)) ){
                    throw new IOException("Could set the executable bit on the executable: " + executableResourceName);
                }
            } finally {
                // Registered in finally so the copy is removed at JVM exit even if copying or
                // setting the executable bit fails.
                executableFile.deleteOnExit();
            }
            return executableFile;
        }
    }
}
