package com.altalin.contentdownloadplugin.models.within;

/**
 * The headset platforms, with the code the CMS takes in its visible_on argument.
 */
public enum Platform {
    CARDBOARD("cardboard"),
    DAYDREAM("daydream"),
    GEARVR("gearvr"),
    QUEST("quest");

    private final String cmsCode;

    Platform(String cmsCode) {
        this.cmsCode = cmsCode;
    }

    public String getCMSCode() {
        return cmsCode;
    }
}
