/*
 * Contract reporting whether a describer can handle a given non-null UTI string.
 */
package com.apple.amp.mudhorn.api;

import javax.annotation.Nonnull;

public interface MudhornDescriberCapabilities {

    boolean canDescribeUti(@Nonnull String uti);

}
