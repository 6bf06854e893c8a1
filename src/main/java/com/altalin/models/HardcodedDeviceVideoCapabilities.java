/*
 * Maps a device model string to hardcoded video limits for known phones, namely download and
 * stream permission, maximum frame rate and maximum resolution. Each constant overrides
 * isCurrentDevice and only the defaults it needs, and getHardcodedVideoCapabilities returns the
 * first constant whose matcher accepts the model. Constants that don't override
 * getMaxResolutionPair get null, which getMaxResolution turns into -1.
 */
package com.altalin.models;

import android.util.Pair;

import com.altalin.CapabilityChecker;

public enum HardcodedDeviceVideoCapabilities {

    GALAXY_S6_VARIANTS() {
        @Override
        public boolean canDownload() {
            return false;
        }

        public Pair<Integer, Integer> getMaxResolutionPair(boolean isProfilePlayer) {
                return new Pair<Integer, Integer>(3840, 1920);
            }

        @Override
        public boolean isCurrentDevice(String model) {
            // Substring checks, so any model containing one of these prefixes matches, including
            // longer suffixed variants.
            if( model.contains("SM-G928") ) {
                return true;
            } else if( model.contains("SM-G925") ) {
                return true;
            } else if( model.contains("SM-G920") ) {
                return true;
            }
            return false;
        }
    },
    GOOGLE_PIXEL() {
        public boolean canStream() {
            return false;
        }

        @Override
        public boolean canDownload() {
            return true;
        }

        public boolean isCurrentDevice(String s) {
            // Exact, case-sensitive comparison, unlike the substring matching used by the other
            // constants.
            if(s.equals("Pixel")) {
                return true;
            } else if(s.equals("Pixel XL")) {
                return true;
            }

            return false;
        }
    },
    GALAXY_S7_QUALCOMM() {
        public double getMaxFramerate() {
            return 30.0;
        }

        public boolean isCurrentDevice(String s) {
            // SM-G930 / SM-G935 only match when the device is considered slow
            if((s.contains("SM-G930") || s.contains("SM-G935")) && CapabilityChecker.isSlowDevice()) {
                return true;
            } else if( s.contains("SM-G9300") ) {
                return true;
            } else if( s.contains("SM-G9350") ) {
                return true;
            }
           return false;
        }

        public boolean canStream() {
            return false;
        }

        @Override
        public boolean canDownload() {
            return true;
        }
    },
    HTC_M8() {
        @Override
        public boolean canStream() {
            return true;
        }

        public Pair<Integer, Integer> getMaxResolutionPair(boolean isProfilePlayer) {
            return new Pair<Integer, Integer>(1920, 1080);
        }

        public boolean isCurrentDevice(String s) {
            // Case-sensitive substring match on the lowercase code name.
            return (s.contains("htc_m8"));
        }

        @Override
        public boolean canDownload() {
            return true;
        }
    },
    LG_G3() {
        @Override
        public boolean canStream() {
            return true;
        }

        @Override
        public boolean canDownload() {
            return true;
        }

        public Pair<Integer, Integer> getMaxResolutionPair(boolean isProfilePlayer) {
            return new Pair<Integer, Integer>(1920, 1080);
        }

        public boolean isCurrentDevice(String s) {
            // Matches any model containing lowercase g3, but HTC_M8 is tested first, so a string
            // containing both htc_m8 and g3 resolves to HTC_M8.
            return (s.contains("g3"));
        }
    };

    public double getMaxFramerate() { return 30.0; }

    public long getMaxResolution() {
        // Called with false. For GALAXY_S6_VARIANTS this yields 3840 × 1920 = 7,372,800 pixels.
        Pair<Integer, Integer> maxResolution = getMaxResolutionPair(false);
        if(maxResolution != null) {
           return maxResolution.first * maxResolution.second;
        }
        // Returned when no pair is defined, as for GOOGLE_PIXEL and GALAXY_S7_QUALCOMM.
        return -1;
    }

    public Pair<Integer, Integer> getMaxResolutionPair(boolean isProfilePlayer) { return null; }

    public boolean canDownload() {
        return true;
    }

    public boolean canStream() {
        return true;
    }

    public abstract boolean isCurrentDevice(String s);

    /**
     * The model string must be non-null, because every matcher calls contains or equals on it.
     * Returns null when no constant matches.
     */
    public static HardcodedDeviceVideoCapabilities getHardcodedVideoCapabilities(String modelString) {
        // Iterates in declaration order, so earlier constants win when several matchers accept the
        // same model.
        for(HardcodedDeviceVideoCapabilities c: HardcodedDeviceVideoCapabilities.values()) {
            if(c.isCurrentDevice(modelString)) {
                return c;
            }
        }

        return null;
    }
}
