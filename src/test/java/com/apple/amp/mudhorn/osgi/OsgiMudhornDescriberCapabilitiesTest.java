/*
 * Checks how OsgiMudhornDescriberCapabilities turns mudhorn.uti.<range> system properties into the
 * set of UTIs it accepts on activation, keeping only ranges that hold the executable's version.
 */
package com.apple.amp.mudhorn.osgi;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OsgiMudhornDescriberCapabilitiesTest {

    @AfterEach
    void clearProperties() {
        // activate() reads system properties, so every mudhorn.* entry is removed between tests.
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("mudhorn."))
                .forEach(System::clearProperty);
    }

    private static OsgiMudhornDescriberCapabilities activated() {
        var capabilities = new OsgiMudhornDescriberCapabilities();
        capabilities.activate();
        return capabilities;
    }

    @Test
    void answersFromRangesThatIncludeTheExecutableVersion() {
        // The executable on the class path is 1.15.1
        System.setProperty("mudhorn.uti.[1.0,2.0)", " public.png , public.jpeg,");
        System.setProperty("mudhorn.uti.[1.15,1.16)", "public.gif");
        // A bare version as a range means that version or higher, so 1.0 covers 1.15.1.
        System.setProperty("mudhorn.uti.1.0", "public.webp");
        System.setProperty("mudhorn.uti.[2.0,3.0)", "public.heic");
        // Neither of these keys ends in a valid range, so their UTIs are ignored.
        System.setProperty("mudhorn.uti.1.0.setBy", "public.tiff");
        System.setProperty("mudhorn.uti.not-a-range", "public.bmp");

        var capabilities = activated();
        assertTrue(capabilities.canDescribeUti("public.png"));
        // Both the configured lists and the queried UTI are trimmed before they are compared.
        assertTrue(capabilities.canDescribeUti(" public.jpeg "));
        assertTrue(capabilities.canDescribeUti("public.gif"));
        assertTrue(capabilities.canDescribeUti("public.webp"));
        assertFalse(capabilities.canDescribeUti("public.heic"));
        assertFalse(capabilities.canDescribeUti("public.tiff"));
        assertFalse(capabilities.canDescribeUti("public.bmp"));
        assertFalse(capabilities.canDescribeUti(""));
    }

    @Test
    void versionOverrideWins() {
        System.setProperty("mudhorn.uti.[1.0,2.0)", "public.png");
        System.setProperty("mudhorn.uti.[2.0,3.0)", "public.heic");
        // The override takes the place of the executable version, so only [2.0,3.0) matches 2.5.
        System.setProperty("mudhorn.version.override", "2.5");

        var capabilities = activated();
        assertTrue(capabilities.canDescribeUti("public.heic"));
        assertFalse(capabilities.canDescribeUti("public.png"));
    }
}
