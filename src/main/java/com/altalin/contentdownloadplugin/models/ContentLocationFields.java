/*
 * Defines the five string values a content location may take; the source-only @StringDef
 * ContentLocation lets lint flag any other string where @ContentLocation is declared.
 */
package com.altalin.contentdownloadplugin.models;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ContentLocationFields {

    public static final String LOCAL = "local";
    public static final String ONLINE = "online";
    public static final String SIDELOADED = "sideloaded";
    public static final String GEARVR_EXTERNAL = "gearVR";
    public static final String CARDBOARD_EXTERNAL = "googlePlay";

    @StringDef({LOCAL, ONLINE, SIDELOADED, GEARVR_EXTERNAL, CARDBOARD_EXTERNAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ContentLocation {}
}
