/*
 * Decides whether this device can decode given video sizes and frame rates, and whether it may
 * stream or download, by combining a hardcoded per-model table, MediaCodec capability queries on
 * API 21 and up, and a trial decode of a bundled 4K asset on older releases. Results are cached at
 * several levels: the 4K verdict as an int in one preferences file, per-resolution verdicts in a
 * second preferences file mirrored by a static map, and stream and download verdicts in static
 * pairs keyed by model name. The static supports4K flag is written by is4KCapable (except on its
 * uncached API 21+ path) and read by the pre-21 branch of supportsSizeAndRate through
 * get4kVideoResult, so on those releases is4KCapable should run first. isSlowDevice parses
 * /proc/cpuinfo once and keeps the answer for the process.
 */
package com.altalin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaMetadataRetriever;
import android.util.Pair;
import android.util.Range;

import com.altalin.models.HardcodedDeviceVideoCapabilities;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CapabilityChecker {
    /**
     * Stays false until is4KCapable or a null-device call to supportsSizeAndRate sets it; read
     * only through get4kVideoResult.
     */
    private static boolean supports4K;

    private static String KEY_4K_CAPABLE = "4K_Capable";
    private static String KEY_PREFS = "withinPrefs";

    private static String KEY_SUPPORTED_RESOLUTIONS_PREFS = "ResolutionPrefs";

    /**
     * Keys are the video Pair's toString() plus the frame rate, for example ("Pair{3840 2160}",
     * 30.0); stays null until the Context overload of TestResolutionSupport first sees a size
     * above 1920x1080.
     */
    private static HashMap<Pair<String, Double>, Boolean> resolutionLookupHashmap;

    /**
     * When Build.DEVICE is null the answer is true and nothing is stored; otherwise the stored int
     * decides, and only a missing value triggers a real test whose result is then persisted.
     */
    public static boolean is4KCapable(Context context) {
        if (android.os.Build.DEVICE == null) {
            supports4K = true;
            return true;
        }

        // -1 is the default for a missing entry and marks "not yet tested"; stored values are only
        // ever 1 or 0, and clear4KPref removes the entry to force a retest.
        int has4K = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).getInt(KEY_4K_CAPABLE, -1);
        if (has4K == -1) {

            if (android.os.Build.VERSION.SDK_INT >= 21) {

                boolean res = false;
                // Goes through the two-argument TestResolutionSupport, so the check is 3840x2160
                // at 30 fps via supportsSizeAndRate using Build.MODEL; supports4K is left
                // unchanged on this path.
                if (TestResolutionSupport(new Pair<>(3840, 2160), 30)) {
                    res = true;
                }

                // apply() writes asynchronously, but the in-memory preferences already hold the
                // value, so the next call reads 1 or 0 instead of testing again.
                context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_4K_CAPABLE, res ? 1 : 0).apply();
                return res;
            } else {
                // If the video can be found, but can't be loaded or read, it will fail the try..catch and return false.
                boolean res = test4KVideo(context);
                supports4K = res;

                context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_4K_CAPABLE, res ? 1 : 0).apply();
                return res;
            }
        } else {
            supports4K = (has4K == 1);
            return (has4K == 1);
        }
    }


    /**
     * Checks run in order: a null name gives true, then a hardcoded entry with a real limit gives
     * the final answer, then the codec is queried on API 21+, and older releases use fixed pixel
     * thresholds.
     */
    public static boolean supportsSizeAndRate(String deviceName, Pair<Integer, Integer> video, double framerate) {
        // If we don't have a device to test, then just assume it will work
        if (deviceName == null) {
            supports4K = true;
            return true;
        }

        // If we know the device can't do it, return false.
        HardcodedDeviceVideoCapabilities d = HardcodedDeviceVideoCapabilities.getHardcodedVideoCapabilities(deviceName);
        if (d != null) {
            // Pixel count compared against the table limit, e.g. 3840 * 2160 = 8,294,400.
            int videoResolution = video.first * video.second;
            long maxResolution = d.getMaxResolution();

            // A limit of -1 means the entry sets no resolution cap, so the codec query runs
            // instead. Otherwise true only if pixels <= max and framerate <= max frame rate; e.g.
            // with max 2,073,600 and 30 fps, 1920x1080 at 30 gives true and at 60 gives false.
            if (maxResolution != -1)
                return (!(videoResolution > maxResolution || !(framerate <= d.getMaxFramerate())));
        }

        boolean retval = false;
        // Devices running API 21 (Lollipop) and up
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // We need to loop over the available media codecs to find a valid one.
            MediaCodecInfo codec = selectCodec(getMimetype());
            try {

                MediaCodecInfo.CodecCapabilities capabilities = codec.getCapabilitiesForType(getMimetype());

                MediaCodecInfo.VideoCapabilities vCapabilities = capabilities.getVideoCapabilities();

                retval = vCapabilities.areSizeAndRateSupported(video.first, video.second, framerate);

                // Fall back to the achievable frame rates if the exact size and rate aren't reported as supported.
                if (!retval && android.os.Build.VERSION.SDK_INT >= 23) {
                    try {
                        // This is supported starting on API LEVEL 23, and may or may not actually be able to reach that far.
                        Range<Double> supportedFrameRateRange = vCapabilities.getAchievableFrameRatesFor(video.first, video.second);

                        // getAchievableFrameRatesFor may return null when the codec published no
                        // measurements, and the resulting exception is caught to give false; a
                        // range topping out at 24.0 fails a 30 fps request.
                        retval = supportedFrameRateRange.getUpper() >= framerate;
                    } catch (Exception e) {
                        e.printStackTrace();
                        retval = false;
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            // Before API 21: up to 3840x2160 at 30 fps or less passes only when supports4K is
            // true; anything else passes only at or below 1920x1080, whatever the frame rate. E.g.
            // 3840x2160 at 30 with supports4K false gives false, 1280x720 at 60 gives true.
            int videoResolution = video.first * video.second;
            if (videoResolution > 3840 * 2160 || !get4kVideoResult() || !(framerate <= 30)) {
                if (videoResolution > 1920 * 1080) {
                    retval = false;
                } else {
                    retval = true;
                }
            } else {
                retval = true;
            }
        }

        return retval;
    }

    /**
     * Returns true only if one frame of the bundled asset decodes to a non-null bitmap; I/O, state
     * and argument errors give false, and the retriever and descriptor are released in the finally
     * block either way.
     */
    public static boolean test4KVideo(Context context) {
        boolean retval = false;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = context.getAssets().openFd("video4k_test.mp4");
            FileDescriptor fd = fileDescriptor.getFileDescriptor();

            // The start offset and length are needed because the asset's descriptor can point into
            // the packed APK rather than a standalone file.
            mediaMetadataRetriever.setDataSource(fd, fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            Bitmap frame = mediaMetadataRetriever.getFrameAtTime();

            if (frame != null) {
                retval = true;

                // We won't bother with the rest of the video, we
                // just want to test if we can decode a frame
                frame.recycle();
            }
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return retval;
    }

    /**
     * H.264/AVC type used both to pick the decoder and to read its capabilities, so both steps see
     * the same codec.
     */
    @TargetApi(21)
    public static String getMimetype() {
        return "video/avc";
    }

    /**
     * Returns the first decoder, not encoder, listing the MIME type, compared case-insensitively.
     * Returns null when none does.
     */
    public static MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            // Encoders are skipped because the question is whether video can be decoded.
            if (codecInfo.isEncoder()) continue;

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Sizes up to 1920x1080 pixels return true without testing or caching. Larger sizes use the
     * static map, which is filled from preferences once per process; a size and rate not yet seen
     * is tested, stored in preferences and added to the map.
     */
    public static boolean TestResolutionSupport(Context context, Pair<Integer, Integer> video, double framerate) {
        if (video == null) return false;

        if (video.first * video.second <= 1920 * 1080)
            return true;

        if (resolutionLookupHashmap == null) {
            // Load all values from shared preferences here.
            resolutionLookupHashmap = new HashMap<>();

            SharedPreferences prefs = context.getSharedPreferences(KEY_SUPPORTED_RESOLUTIONS_PREFS, Context.MODE_PRIVATE);
            Map<String, ?> allEntries = prefs.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                // Only Integer entries are read, so unrelated value types in the file are ignored.
                if (entry.getValue() instanceof Integer) {
                    // Android's Pair.toString() contains no comma, so a stored key such as
                    // "Pair{3840 2160},30.0" splits into exactly the size part and the rate part.
                    String[] videoSettings = entry.getKey().split(",");
                    String videoKey = videoSettings[0];
                    // Double.toString and parseDouble round-trip, so 30.0 stored as "30.0"
                    // rebuilds the same map key that lookup creates.
                    double videoFramerate = Double.parseDouble(videoSettings[1]);
                    int val = prefs.getInt(entry.getKey(), -1);
                    if (val != -1)
                        resolutionLookupHashmap.put(new Pair<>(videoKey, videoFramerate), val == 1);
                }
            }
        }

        Pair<String, Double> lookup = new Pair<>(video.toString(), framerate);
        if (resolutionLookupHashmap == null || !resolutionLookupHashmap.containsKey(lookup)) {
            boolean testResult = TestResolutionSupport(video, framerate);
            // Persisted key is the size string, a comma and the rate, e.g. "Pair{3840 2160},30.0",
            // matching the parsing above.
            String key = lookup.first + "," + lookup.second;
            context.getSharedPreferences(KEY_SUPPORTED_RESOLUTIONS_PREFS, Context.MODE_PRIVATE).edit().putInt(key, testResult ? 1 : 0).apply();
            resolutionLookupHashmap.put(lookup, testResult);
        }

        // Gives the cached verdict, which after the block above is present for every non-null
        // video.
        return resolutionLookupHashmap != null && resolutionLookupHashmap.containsKey(lookup) && resolutionLookupHashmap.get(lookup);
    }

    /**
     * Uncached variant: passes Build.MODEL, not Build.DEVICE, as the name for the hardcoded
     * lookup.
     */
    public static boolean TestResolutionSupport(Pair<Integer, Integer> video, double framerate) {
        // If we don't have a device to test, then just assume it will work
        if (android.os.Build.DEVICE == null) return true;

        if (video == null) return false;

        return supportsSizeAndRate(android.os.Build.MODEL, video, framerate);
    }

    public static boolean get4kVideoResult() {
        return supports4K;
    }

    /**
     * Null until the first isSlowDevice call, which then stores its answer here for later calls.
     */
    static AtomicBoolean isSlowDevice;

    public static boolean isSlowDevice() {

        if (isSlowDevice != null) {
            return isSlowDevice.get();
        }
        try {
            // If cpuinfo has no Hardware line the value is null, and switching on a null String
            // throws NullPointerException, which the catch turns into a false result.
            String hardware = getCPUInfo().get("Hardware");
            switch (hardware) {
                case "SAMSUNG Exynos7420":
                case "Qualcomm Technologies, Inc MSM8996":
                    isSlowDevice = new AtomicBoolean(true);
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        isSlowDevice = new AtomicBoolean(false);
        return false;
    }

    /**
     * Parses each "key : value" line: keys get spaces replaced by underscores, "model name"
     * becomes "cpu_model" with its whitespace collapsed. Only the text between the first and
     * second colon is kept, and repeated keys (one per processor) keep the last value.
     */
    public static Map<String, String> getCPUInfo() throws IOException {
        Map<String, String> output = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
        String line = null;
        while ((line = reader.readLine()) != null) {
            String[] data = line.split(":");
            if (data.length > 1) {
                String key = data[0].trim().replace(" ", "_");
                if (key.equals("model_name")) key = "cpu_model";
                String value = data[1].trim();
                if (key.equals("cpu_model")) value = value.replaceAll("\\s+", " ");
                output.put(key, value);
            }
        }
        reader.close();
        return output;
    }

    /**
     * Each holds one model name and its verdict; a different name replaces the pair, so only the
     * most recent model is remembered.
     */
    private static Pair<String, Boolean> cachedStreamTestResult;
    private static Pair<String, Boolean> cachedDownloadTestResult;

    public static boolean TestCanDownload() {
        return TestCanDownload(android.os.Build.MODEL);
    }

    public static boolean TestCanStream() {
        return TestCanStream(android.os.Build.MODEL);
    }

    /**
     * commit() writes synchronously so an immediately following is4KCapable call retests; the
     * static supports4K value is not reset.
     */
    @SuppressLint("ApplySharedPref")
    public static void clear4KPref(Context context) {
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().remove(KEY_4K_CAPABLE).commit();
    }

    /**
     * Models missing from the hardcoded table default to true and are not cached, so each such
     * call repeats the table lookup.
     */
    public static boolean TestCanDownload(String build) {
        if (cachedDownloadTestResult != null && cachedDownloadTestResult.first.equals(build))
            return cachedDownloadTestResult.second;

        HardcodedDeviceVideoCapabilities d = HardcodedDeviceVideoCapabilities.getHardcodedVideoCapabilities(build);
        if (d != null) {
            boolean result = d.canDownload();
            cachedDownloadTestResult = new Pair<>(build, result);
            return result;
        } else {
            return true;
        }
    }

    /**
     * Same pattern as TestCanDownload, using the table entry's stream flag and its own cache pair.
     */
    public static boolean TestCanStream(String build) {

        if (cachedStreamTestResult != null && cachedStreamTestResult.first.equals(build))
            return cachedStreamTestResult.second;

        HardcodedDeviceVideoCapabilities d = HardcodedDeviceVideoCapabilities.getHardcodedVideoCapabilities(build);
        if (d != null) {
            boolean result = d.canStream();

            cachedStreamTestResult = new Pair<>(build, result);
            return result;
        } else {
            return true;
        }
    }
}
