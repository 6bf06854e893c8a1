package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.managers.DeserializerManager;
import com.altalin.contentdownloadplugin.utils.ContentUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A set of audio tracks for one piece of content, each tagged with a direction in degrees.
 */
public class Audios implements Serializable {

    @JsonProperty
    ArrayList<Audio> audioList;

    private static final long serialVersionUID = 8972398461256411551L;

    public Audios() {
        audioList = new ArrayList<>();
    }

    public Audios(ArrayList<Audio> in) {
        audioList = new ArrayList<>();
        audioList.addAll(in);
    }

    @JsonIgnore
    public ArrayList<Audio> getList() {
        return audioList;
    }

    /**
     * Sorts the backing list in place by ascending direction and returns that same list, so later
     * getList calls see the new order. Subtraction cannot overflow for directions between 0 and
     * 270.
     */
    @JsonIgnore
    public ArrayList<Audio> getSortedList() {
        Collections.sort(audioList, new Comparator<Audio>() {
            @Override
            public int compare(Audio o1, Audio o2) {
                return o1.getDirection() - o2.getDirection();
            }
        });
        return audioList;
    }

    /**
     * URLs ordered by ascending direction. A repeated direction keeps only the last URL, so
     * directions 90, 0, 90 give two URLs.
     */
    @JsonIgnore
    public ArrayList<String> getArray() {
        TreeMap<Integer, String> map = new TreeMap<>();
        for (Audio audio : audioList) {
            map.put(audio.getDirection(), audio.getUrl());
        }
        return new ArrayList<>(map.values());
    }

    /**
     * MP3 is tried only when no M4A entry of this type exists.
     */
    @JsonIgnore
    public Audios getAudio(String type) {
        Audios audio = getAudio(type, ".m4a");
        if (audio == null)
            return getAudio(type, ".mp3");
        else
            return audio;
    }

    /**
     * A null type means "audio". The type must match exactly, while fileType only has to appear
     * somewhere in the URL. Returns null when nothing matches.
     */
    public Audios getAudio(String type, String fileType) {
        if (type == null) {
            type = "audio";
        }
        ArrayList<Audio> set = new ArrayList<>();

        for (Audio a : audioList) {
            if (!Objects.equals(a.getAudioType(), type))
                continue;
            if (a.getUrl().contains(fileType))
                set.add(a);
        }
        // make sure there are 4 entries, if not make multiple with direction as needed
        if (set.size() >= 1 && set.size() < 4) {
            // only copy if there is less then 4
            Audio entry = set.get(0);
            // Only the first match survives. Its URL is reused for all four directions, so two
            // matches still yield four entries.
            set.clear();
            set.add(new Audio(entry.getAudioType(), entry.getPlatformCode(), 0, entry.getUrl()));
            set.add(new Audio(entry.getAudioType(), entry.getPlatformCode(), 90, entry.getUrl()));
            set.add(new Audio(entry.getAudioType(), entry.getPlatformCode(), 180, entry.getUrl()));
            set.add(new Audio(entry.getAudioType(), entry.getPlatformCode(), 270, entry.getUrl()));
        } else if (set.size() < 1 ) {
            return null;
        }
        // four or more entries are returned as they are
        return new Audios(set);
    }

    // builds the list from either an array of audio objects or an array of urls
    @JsonCreator
    public static Audios forValue(String json) {

        Audios a = new Audios();
        // array of audio objects
        try {
            ArrayList<Audio> out = DeserializerManager
                    .AUDIO_ARRAY
                    .getMapper().readValue(json, new TypeReference<ArrayList<Audio>>() { });
            // keyed by direction so the list comes out sorted
            TreeMap<Integer, Audio> map = new TreeMap<>();
            // A repeated direction overwrites the earlier entry, so the list can end up shorter
            // than the JSON array.
            for(Audio audio: out){
                map.put(audio.getDirection(), audio);
            }
            a.audioList = new ArrayList<>(map.values());
            return a;
        } catch (IOException e) {
            // do nothing and keep trying other patterns
        }

        // plain array of urls, one per direction in sorted order
        try {
            ArrayList<String> out = DeserializerManager
                    .AUDIO_ARRAY
                    .getMapper().readValue(json, new TypeReference<ArrayList<String>>() { });
            // Sorted as text, so the first URL in text order gets 0, the next 90, and so on. With
            // fewer than four URLs, only that many entries are added. URLs past the fourth are
            // ignored.
            Collections.sort(out);

            for(int i = 0; i < 4 && i < out.size(); i++) {
                Audio t = new Audio();
                t.setUrl(out.get(i));
                t.setDirection(i*90);
                a.audioList.add(t);
            }

            return a;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When both shapes fail to parse, this returns an empty Audios, never null.
        return a;
    }

    /**
     * Replaces each URL with its file name, changing the existing Audio objects. A null or empty
     * list is left untouched.
     */
    public void convertToNames(){
        ArrayList<Audio> temp = new ArrayList<>();
        if (audioList == null || audioList.isEmpty()) {
            return;
        }

        for (Audio old : getList()) {
            old.setUrl(ContentUtil.getFileNameFromURL(old.getUrl()));
            temp.add(old);
        }
        this.audioList = temp;
    }

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        SELogUtil.logW("Audios handleUnknown" + key);
    }
}
