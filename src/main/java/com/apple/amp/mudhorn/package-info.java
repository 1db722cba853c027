/**
 * Exports the describer package to OSGi consumers at package version 1.15.1.
 */
@Version("1.15.1")
@Export
package com.apple.amp.mudhorn;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
