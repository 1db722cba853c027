/*
 * Checks that OsTarget maps os.name strings to a target, case by case, and builds the executable
 * and version file names from it.
 */
package com.apple.amp.mudhorn.hidden;

import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OsTargetTest {

    @Test
    void mapsOsNameAndNamesFiles() {
        assertEquals(Optional.of(OsTarget.MAC), OsTarget.getOsTarget("Mac OS X"));
        assertEquals(Optional.of(OsTarget.LINUX), OsTarget.getOsTarget("Linux"));
        assertEquals(Optional.of(OsTarget.WINDOWS), OsTarget.getOsTarget("Windows 11"));
        // An unrecognised system yields an empty Optional rather than an error.
        assertEquals(Optional.empty(), OsTarget.getOsTarget("SunOS"));

        assertEquals("mudhorn-x86_64-pc-windows-msvc-1.2.3.exe", OsTarget.WINDOWS.getMudhornExecutableFileName("1.2.3"));
        assertEquals("mudhorn-x86_64-unknown-linux-musl.version", OsTarget.LINUX.getMudhornVersionFileName());
    }
}
