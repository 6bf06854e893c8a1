package com.altalin.contentdownloadplugin.models;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Restricts values to the platform package names.
 */

@StringDef({PlatformPackageNames.CARDBOARD, PlatformPackageNames.GEARVR, PlatformPackageNames.MiVR, PlatformPackageNames.QUEST})
@Retention(RetentionPolicy.SOURCE)
public @interface WithinPackage{
}
