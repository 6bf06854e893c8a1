/*
 * Stand-in for ExoPlayer 2's mapping track selector: it maps the media's track groups to the
 * renderers that can play them, then picks a format for each renderer from its own groups.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector extends TrackSelector {

    public static final class MappedTrackInfo {
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }

    private volatile MappedTrackInfo currentMappedTrackInfo;

    /** Null until the player has read the media. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final Format[] selectTracks(Renderer[] renderers, TrackGroupArray videoTrackGroups) {
        TrackGroupArray[] mapped = new TrackGroupArray[renderers.length];
        Format[] selected = new Format[renderers.length];
        for (int i = 0; i < renderers.length; i++) {
            mapped[i] = renderers[i].getTrackType() == C.TRACK_TYPE_VIDEO ? videoTrackGroups : new TrackGroupArray();
            selected[i] = selectFormat(i, mapped[i]);
        }
        currentMappedTrackInfo = new MappedTrackInfo(mapped);
        return selected;
    }

    /** Picks the format that the renderer plays from its track groups, or null for none. */
    protected abstract Format selectFormat(int rendererIndex, TrackGroupArray trackGroups);
}
