/*
 * Maps the running operating system to a target triple and file extension, and builds the resource
 * names for the executable and its version file. getCurrentOsTarget matches the os.name system
 * property. readMudhornVersion loads the version text through the class loader, and
 * getMudhornExecutableFileName combines target, version and extension.
 */
package com.apple.amp.mudhorn.hidden;

import com.apple.amp.mudhorn.MudhornDescriber;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Optional;

public enum OsTarget {
    MAC("mac","universal-apple-darwin",""),
    LINUX("linux","x86_64-unknown-linux-musl",""),
    WINDOWS("windows","x86_64-pc-windows-msvc",".exe");

    public final String osNameInfix;
    public final String target;
    public final String executableExtension;



    OsTarget(String osNameInfix, String target, String executableExtension) {
        this.osNameInfix = osNameInfix;
        this.target = target;
        this.executableExtension = executableExtension;
    }

    /**
     * Constants are tried in declaration order by substring of the lower-cased name and the first
     * match wins, so "Windows 11" gives WINDOWS and "Linux" gives LINUX.
     */
    static Optional<OsTarget> getOsTarget(String osName){
        String osNameLowerCase = osName.toLowerCase();
        for (OsTarget osTarget : OsTarget.values()) {
            if (osNameLowerCase.contains(osTarget.osNameInfix)){
                return Optional.of(osTarget);
            }
        }
        return Optional.empty();
    }

    String getMudhornExecutableFileName(String version){
        // For LINUX and version "2.3.1" this gives "mudhorn-x86_64-unknown-linux-musl-2.3.1";
        // WINDOWS adds ".exe" at the end.
        return String.format("mudhorn-%s-%s%s",target,version,executableExtension);
    }

    String getMudhornVersionFileName(){
        // For LINUX this gives "mudhorn-x86_64-unknown-linux-musl.version".
        return String.format("mudhorn-%s.version",target);
    }

    String readMudhornVersion(){
        String versionFileName = getMudhornVersionFileName();
        URL versionFile = MudhornDescriber.class.getClassLoader().getResource(versionFileName);
        if (versionFile == null){
            throw new IllegalStateException(String.format("Cannot find mudhorn version file %s",versionFileName));
        }
        try (InputStream is = versionFile.openStream()){
            // Bytes are decoded with the platform default charset and trimmed, so a trailing
            // newline in the file does not end up in the version or the executable name.
            return new String(is.readAllBytes()).trim();
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Cannot read mudhorn version file %s",versionFileName),e);
        }
    }

    static OsTarget getCurrentOsTarget(){
        String osName = System.getProperty("os.name");
        Optional<OsTarget> osTargetOp = getOsTarget(osName);
        // An unmatched os.name, such as "SunOS", fails with a message listing the supported
        // constants.
        if (osTargetOp.isEmpty()){
            throw new IllegalStateException(String.format("%s is not supported os %s",osName, Arrays.toString(OsTarget.values())));
        }
        return osTargetOp.get();
    }
}
