/*
 * Runs an external describing executable on a local path or an http(s) URL and parses its standard
 * output as JSON into a DescriptionEnvelope. The executable is extracted to a temporary file at
 * construction through the extractor supplier, and it is extracted again before a run if that file
 * has vanished. describe picks the argument form from the URI scheme. describeWithMudhorn makes
 * sure the executable exists and parses the result, and runMudhorn launches the process with its
 * output redirected to temporary files. Remote inputs carry the optional trace key and get one
 * retry when the output reports incomplete data.
 */
package com.apple.amp.mudhorn;

import com.apple.amp.mudhorn.api.VersionedResourceExtractor;
import com.apple.amp.mudhorn.envelope.DescriptionEnvelope;
import com.apple.amp.mudhorn.hidden.MudhornExecutableExtractorSupplier;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Describes local files and remote media by running the Mudhorn executable and parsing its JSON output.
 */
public class MudhornDescriber {
    /**
     * Built once per instance and reused for every parse; Jackson object readers are immutable, so
     * calls can share it without locking.
     */
    private final ObjectReader descriptionEnvelopeObjectReader;
    /**
     * Not final because describeWithMudhorn replaces it when the extracted file no longer exists.
     */
    private File mudhornExecutableFile;
    public final String mudhornVersion;
    /**
     * Notification code that triggers the single remote retry in describe.
     */
    static final String ERROR_DATA_INCOMPLETE = "mediaValidation.data.incomplete";

    /**
     * Any failure to find, extract or version the executable surfaces as an IllegalStateException,
     * so construction either yields an executable path or fails.
     */
    public MudhornDescriber(){
        descriptionEnvelopeObjectReader = new ObjectMapper().readerFor(DescriptionEnvelope.class);
        try {
            VersionedResourceExtractor<File> mudhornExtractor = MudhornExecutableExtractorSupplier.get();
            mudhornExecutableFile = mudhornExtractor.extract();
            mudhornVersion = mudhornExtractor.version();
        } catch (Exception e){
            throw new IllegalStateException("Cannot init mudhorn executable",e);
        }
    }

    public DescriptionEnvelope describe(URI uri) throws IOException, InterruptedException, MudhornExecutionException {
        return describe(uri, null);
    }

    public DescriptionEnvelope describe(URI uri, String traceKey) throws IOException, InterruptedException, MudhornExecutionException {
        String scheme = uri.getScheme();

        String toDescribe;
        boolean isRemote;

        // The scheme checks ignore case, so "HTTPS" is treated as remote too.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            toDescribe = uri.toURL().toString();
            isRemote = true;
        } else if ("file".equalsIgnoreCase(scheme)) {
            // new File(uri) accepts only absolute hierarchical file URIs and throws
            // IllegalArgumentException otherwise, for example for a file URI carrying a query.
            toDescribe = new File(uri).getAbsolutePath();
            isRemote=false;
        } else if (scheme == null) {
            // A URI with no scheme, such as "media/clip.mov", is passed through as written and
            // resolved by the executable against this process's working directory.
            toDescribe=uri.toString();
            isRemote=false;
        } else {
            // Any other scheme, such as "ftp", is rejected before the executable is run.
            throw new IllegalArgumentException("Scheme " + scheme + " is not supported");
        }

        if (!isRemote) {
            traceKey = null; // We only use traceKey for remote validation
        }

        DescriptionEnvelope envelope = describeWithMudhorn(toDescribe, traceKey);

        // Only remote runs are retried, and only once; the second envelope is returned as is, even
        // if it reports incomplete data again.
        if (isRemote) {
            List<DescriptionEnvelope.Notification> notifications = envelope.getNotifications();
            if (
                notifications != null &&
                notifications.stream().anyMatch(n -> ERROR_DATA_INCOMPLETE.equals(n.getCode()))
            ) {
                // Retry describe once when the remote data was reported incomplete
                envelope = describeWithMudhorn(toDescribe, traceKey);
            }
        }

        return envelope;
    }

    DescriptionEnvelope describeWithMudhorn(String toDescribe, String traceKey) throws IOException, MudhornExecutionException, InterruptedException {
        // The temporary executable can disappear while this instance lives; the extractor's own
        // cache also checks that the file exists, so this produces a fresh copy.
        if (!mudhornExecutableFile.exists()){
            try {
                VersionedResourceExtractor<File> mudhornExtractor = MudhornExecutableExtractorSupplier.get();
                mudhornExecutableFile = mudhornExtractor.extract();
            } catch (Exception e){
                throw new IllegalStateException("Cannot re-init mudhorn executable",e);
            }
        }
        String envelope = runMudhorn(toDescribe, traceKey);
        // Throws a Jackson exception, which is an IOException, if stdout is not valid JSON for
        // DescriptionEnvelope.
        return descriptionEnvelopeObjectReader.readValue(envelope);

    }

    private String runMudhorn(String filePathOrUrl, String traceKey)
            throws IOException, InterruptedException, MudhornExecutionException {
        ProcessBuilder pb = new ProcessBuilder();

        // With a key the arguments are "--key", the key, then the target; the target is always the
        // last argument.
        if (traceKey != null) {
            pb.command(mudhornExecutableFile.getAbsolutePath(), "--key", traceKey, filePathOrUrl);
        } else {
            pb.command(mudhornExecutableFile.getAbsolutePath(), filePathOrUrl);
        }

        // Both streams go to temporary files rather than pipes, so nothing has to drain them while
        // waitFor blocks.
        var tempStdOutFile = Files.createTempFile("", ".std.out");
        // The nested try makes sure the stdout file is removed even if creating the error file
        // throws.
        try {
            var tempErrOutFile = Files.createTempFile("", ".err.out");
            try {
                pb.redirectOutput(ProcessBuilder.Redirect.appendTo(tempStdOutFile.toFile()));
                pb.redirectError(ProcessBuilder.Redirect.appendTo(tempErrOutFile.toFile()));

                Process process = null;
                try {
                    process = pb.start();
                } catch (IOException e) {
                    // A launch failure, such as a missing or non-executable file, is reported with
                    // exit code -1 to tell it apart from codes returned by the process.
                    throw new MudhornExecutionException(-1,e.getMessage());
                }

                int exitCode;
                try {
                    exitCode = process.waitFor();
                } catch (InterruptedException e) {
                    // Do not leave the executable running once its output files are deleted
                    process.destroy();
                    throw e;
                }
                // Lines are joined with no separator, so both the error text and the JSON below
                // lose their line breaks.
                if (exitCode != 0){
                    try (Stream<String> lines = Files.lines(tempErrOutFile)){
                        String errOut =  lines.collect(Collectors.joining());
                        throw new MudhornExecutionException(exitCode,errOut);
                    }
                }

                try (Stream<String> lines = Files.lines(tempStdOutFile)){
                    return lines.collect(Collectors.joining());
                }
            } finally {
                // Temp files are deleted on every way out, exceptions included; if deletion fails,
                // they are left for removal at JVM exit.
                if (!tempErrOutFile.toFile().delete()){
                    tempErrOutFile.toFile().deleteOnExit();
                }
            }
        } finally {
            if (!tempStdOutFile.toFile().delete()){
                tempStdOutFile.toFile().deleteOnExit();
            }
        }
    }

}
