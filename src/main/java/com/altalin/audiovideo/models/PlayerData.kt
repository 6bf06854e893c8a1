/*
 * Carries playback setup (player and audio kind, media URLs, surface, start position) and converts
 * it to and from an Android Bundle. createFromBundle reads the keys serialize writes; the Surface
 * is never stored, so callers pass it again when rebuilding.
 */
package com.altalin.audiovideo.models

import android.os.Bundle
import android.view.Surface

import com.altalin.audiovideo.enums.AudioType
import com.altalin.audiovideo.enums.PlayerType

data class PlayerData(
        var playerType: PlayerType,
        var audioType: AudioType,
        var videoUrl: String,
        var surface: Surface,
        var audioUrls: ArrayList<String>? = null,
        var subtitlesUrl: String? = null,
        var startTime: Long = 0L
){
    companion object {
        fun createFromBundle(bundle: Bundle, surface: Surface): PlayerData {
            // A missing or unknown type name reaches valueOf as an invalid string and throws
            // IllegalArgumentException; audioType likewise.
            val playerType = PlayerType.valueOf(bundle.getString("playerType", ""))
            val audioType = AudioType.valueOf(bundle.getString("audioType", ""))
            val videoUrl = bundle.getString("videoUrl", "")
            val audioUrls = maybeGetAudioString(bundle)
            val startTime = bundle.getLong("startTime", 0L)
            val subtitlesUrl = bundle.getString("subtitlesUrl")

            return PlayerData(playerType, audioType, videoUrl, surface, audioUrls, subtitlesUrl, startTime)
        }

        private fun maybeGetAudioString(bundle : Bundle): ArrayList<String>? {
            val list = ArrayList<String>()
            bundle.getStringArray("audioUrls")?.forEach{list.add(it)}

            // A missing or empty array yields null, so an empty URL list comes back as null.
            return when(list.isEmpty()){
                true -> null
                else -> list
            }

        }
    }

    fun serialize(bundle: Bundle? = null): Bundle {
        val b = bundle ?: Bundle()
        b.putString("playerType", playerType.toString())
        b.putString("audioType", audioType.toString())
        b.putString("videoUrl", videoUrl)

        // Other audio types skip this key, so a reused bundle keeps any earlier audioUrls entry.
        if(audioType == AudioType.EXTERNAL){
            b.putStringArray("audioUrls", audioUrls?.toTypedArray())
        }

        b.putString("subtitlesUrl", subtitlesUrl)
        b.putLong("startTime", startTime)

        return b
    }
}
