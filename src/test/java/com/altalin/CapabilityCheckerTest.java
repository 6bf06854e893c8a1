/*
 * Checks CapabilityChecker's per-model rules and its 4K detection. Two static test hooks answer
 * whether a given model string may download and may stream. is4KCapable reads the codec list that
 * ShadowMediaCodecList has been filled with for the test.
 */
package com.altalin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class CapabilityCheckerTest {
    @Test
    public void perModelDownloadAndStreamRules() {
        // Galaxy S6 family: streams, no downloads
        assertFalse(CapabilityChecker.TestCanDownload("SM-G920F"));
        assertTrue(CapabilityChecker.TestCanStream("SM-G920F"));
        // Pixel (exact name only): downloads, no streaming
        assertTrue(CapabilityChecker.TestCanDownload("Pixel"));
        assertFalse(CapabilityChecker.TestCanStream("Pixel"));
        // A longer model string that starts with the same name does not match the single-name
        // rule, so streaming stays allowed.
        assertTrue(CapabilityChecker.TestCanStream("Pixel 2"));
        // Galaxy S7 Qualcomm model: downloads, no streaming
        assertTrue(CapabilityChecker.TestCanDownload("SM-G9300"));
        assertFalse(CapabilityChecker.TestCanStream("SM-G9300"));
        // a model with no entry may do both
        assertTrue(CapabilityChecker.TestCanDownload("Nexus 5X"));
        assertTrue(CapabilityChecker.TestCanStream("Nexus 5X"));
    }

    @Test
    public void aPhoneWhoseDecoderPlays4kIs4kCapable() {
        // The registered decoder advertises AVC High profile at level 5.2. It also has a 3840x2160
        // format in the checker's own MIME type and the flexible YUV420 colour format. The
        // assertion requires is4KCapable to accept this set.
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(CapabilityChecker.getMimetype(), 3840, 2160))
                        .setProfileLevels(new CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());

        assertTrue(CapabilityChecker.is4KCapable(RuntimeEnvironment.getApplication()));
    }
}
