/**
 * Exports the envelope model package to OSGi consumers at package version 1.15.
 */
@Version("1.15")
@Export
package com.apple.amp.mudhorn.envelope;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
