/*
 * Decides whether a type identifier can be described, from version-range properties matched
 * against the executable's version. Activation picks that version from the
 * "mudhorn.version.override" property or, failing that, from the extractor supplier. It then turns
 * each "mudhorn.uti.<range>" property into a range with a set of identifiers, keeps only the
 * ranges containing the version, sorts them and warns about overlaps. canDescribeUti reads the
 * kept list, so it only sees data after activate has run.
 */
package com.apple.amp.mudhorn.osgi;

import com.apple.amp.mudhorn.api.MudhornDescriberCapabilities;
import com.apple.amp.mudhorn.hidden.MudhornExecutableExtractorSupplier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(scope = ServiceScope.SINGLETON)
public class OsgiMudhornDescriberCapabilities implements MudhornDescriberCapabilities {
    private final Logger logger = LoggerFactory.getLogger(OsgiMudhornDescriberCapabilities.class);

    private Version executableVersion;

    /**
     * One parsed property: a version range and the identifiers allowed within it.
     */
    private static class VersionRangeSet<T> implements Comparable<VersionRangeSet<T>> {
        VersionRange versionRange;
        Set<T> supportedUtiSet;

        @Override
        public int compareTo(VersionRangeSet<T> o) {
            var leftCompare = versionRange.getLeft().compareTo(o.versionRange.getLeft());
            if (leftCompare == 0) {
                // Break ties with larger ranges sorting first; a range with no upper bound is the largest
                return Comparator.nullsFirst(Comparator.<Version>reverseOrder()).compare(versionRange.getRight(), o.versionRange.getRight());
            }
            // Negation reverses ascending order of lower bounds, so [1,3) sorts before [0,5),
            // while [0,5) beats [0,2) through the tie rule above.
            return leftCompare * -1;
        }
    }

    // Concrete master list of all supported versions and UTIs
    private List<VersionRangeSet<String>> supportedUtiList = new ArrayList<>();


    @Activate
    public void activate() {
        var mudhornVersion = System.getProperty("mudhorn.version.override");
        if (null == mudhornVersion) {
            mudhornVersion = MudhornExecutableExtractorSupplier.get().version();
        }
        // Version.parseVersion throws IllegalArgumentException on a malformed string, which aborts
        // activation.
        executableVersion = Version.parseVersion(mudhornVersion);

        var keyPrefix = "mudhorn.uti.";
        var keyPrefixLen = keyPrefix.length();
        // Names ending in ".setBy" are left out, so they are never treated as ranges.
        var keys = System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith(keyPrefix) && !name.endsWith(".setBy")).collect(Collectors.toSet());
        for (var key : keys) {
            // For "mudhorn.uti.[1.0,2.0)" this leaves "[1.0,2.0)".
            var range = key.substring(keyPrefixLen);
            VersionRange versionRange;
            try {
                versionRange = VersionRange.valueOf(range);
            } catch (IllegalArgumentException illegalArgumentException) {
                // A suffix that is not a valid range drops that property silently.
                continue;
            }
            // The value is a comma list; entries are trimmed and blanks dropped, so " a, ,b"
            // yields {a, b}.
            var utiString = System.getProperty(key);
            if (null == utiString) {
                continue;
            }
            // Valid range. So lets use it.
            var supportedUtiSet = Arrays.stream(utiString.split(",")).map(String::trim).filter(Predicate.not(String::isEmpty)).collect(Collectors.toSet());
            var versionRangeSet = new VersionRangeSet<String>();
            versionRangeSet.versionRange = versionRange;
            versionRangeSet.supportedUtiSet = supportedUtiSet;
            supportedUtiList.add(versionRangeSet);

        }
        // Trim out any ranges the current version is outside of
        supportedUtiList = supportedUtiList.stream().filter(x -> x.versionRange.includes(executableVersion)).sorted().collect(Collectors.toList());
        // Sorted in reverse order - e.g. [1,3) [0,5) [0,2) [0,1)
        VersionRange lastVersionRange = null;
        for (var item : supportedUtiList) {
            var versionRange = item.versionRange;

            if (lastVersionRange != null) {
                // Every remaining range contains the current version, so adjacent ranges overlap
                var intersection = versionRange.intersection(lastVersionRange);
                // Overlaps only produce a warning; all the overlapping ranges stay in the list and
                // are all checked.
                logger.warn("range intersection detected: " + intersection);
            }
            lastVersionRange = versionRange;
        }
    }

    @Override
    public boolean canDescribeUti(@Nonnull String uniformTypeIdentifier) {
        var uti = uniformTypeIdentifier.trim();

           // A match in any kept range is enough; with no kept ranges every identifier returns
           // false.
           for (var supported : supportedUtiList) {
              if (supported.supportedUtiSet.contains(uti)) {
                  return true;
              }
           }
        return false;
    }
}
