/*
 * Stand-in for ExoPlayer 2's default track selector. A renderer plays the track that an override
 * names; else the largest, then highest-bitrate, format within the maximum video size that the
 * selection factory allows; else, when none fits, the first format.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.Map;

public class DefaultTrackSelector extends MappingTrackSelector {

    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    public static final class Parameters {
        private final int maxVideoWidth;
        private final int maxVideoHeight;
        /** Renderer index, then the track groups that the override was made for. */
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides;

        private Parameters(ParametersBuilder builder) {
            maxVideoWidth = builder.maxVideoWidth;
            maxVideoHeight = builder.maxVideoHeight;
            overrides = copy(builder.overrides);
        }
    }

    public static final class ParametersBuilder {
        private int maxVideoWidth = Integer.MAX_VALUE;
        private int maxVideoHeight = Integer.MAX_VALUE;
        private Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides = new HashMap<>();

        private ParametersBuilder(Parameters parameters) {
            if (parameters == null) return;
            maxVideoWidth = parameters.maxVideoWidth;
            maxVideoHeight = parameters.maxVideoHeight;
            overrides = copy(parameters.overrides);
        }

        public ParametersBuilder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public ParametersBuilder clearSelectionOverrides() {
            overrides.clear();
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.get(rendererIndex);
            if (rendererOverrides == null) overrides.put(rendererIndex, rendererOverrides = new HashMap<>());
            rendererOverrides.put(groups, override);
            return this;
        }

        public Parameters build() {
            return new Parameters(this);
        }
    }

    private final TrackSelection.Factory trackSelectionFactory;
    private volatile Parameters parameters = new ParametersBuilder(null).build();

    public DefaultTrackSelector() {
        this(null);
    }

    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
        this.trackSelectionFactory = trackSelectionFactory;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    /**
     * Here every call invalidates the selection. ExoPlayer 2 invalidates only when the new
     * parameters differ from the current ones.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
        invalidate();
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }

    @Override
    protected Format selectFormat(int rendererIndex, TrackGroupArray trackGroups) {
        if (trackGroups.length == 0) return null;
        Parameters params = parameters;
        Map<TrackGroupArray, SelectionOverride> rendererOverrides = params.overrides.get(rendererIndex);
        SelectionOverride override = rendererOverrides == null ? null : rendererOverrides.get(trackGroups);
        // Only the override's first track is used. In ExoPlayer 2, an override of several tracks
        // is handed to the adaptive selection factory.
        if (override != null) return trackGroups.get(override.groupIndex).getFormat(override.tracks[0]);
        Format best = null;
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup group = trackGroups.get(i);
            for (int j = 0; j < group.length; j++) {
                Format format = group.getFormat(j);
                boolean fits = format.width <= params.maxVideoWidth && format.height <= params.maxVideoHeight
                        && (trackSelectionFactory == null || trackSelectionFactory.canSelect(format));
                if (fits && (best == null || isBetter(format, best))) best = format;
            }
        }
        // When nothing fits, this stub takes the first format of the first group. ExoPlayer 2 by
        // default exceeds the constraints with the format that has the fewest pixels, then the
        // lowest bitrate.
        return best != null ? best : trackGroups.get(0).getFormat(0);
    }

    private static boolean isBetter(Format format, Format than) {
        long pixels = (long) format.width * format.height;
        long thanPixels = (long) than.width * than.height;
        return pixels != thanPixels ? pixels > thanPixels : format.bitrate > than.bitrate;
    }

    private static Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy(
            Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides) {
        Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy = new HashMap<>();
        for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> entry : overrides.entrySet()) {
            copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        return copy;
    }
}
