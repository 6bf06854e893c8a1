package com.altalin.audiovideo;

public final class R {
    private R() { } // Prevent instantiation.

    public static final class string {
        private string() { } // Prevent instantiation.

        public static final int app_name = 2131689555;
    }
}
