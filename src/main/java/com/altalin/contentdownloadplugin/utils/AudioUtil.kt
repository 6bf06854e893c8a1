/*
 * Resolves local file paths for a content item's audio tracks and checks whether they are on disk.
 * For streamed content, getAudio maps each audio URL's file name into a Stream folder under the
 * content directory, and getStreamedAudioPath chooses external SD or internal storage for it. For
 * downloaded content, each name is joined to the content's path. Both downloaded checks require
 * every resolved file to exist.
 */
package com.altalin.contentdownloadplugin.utils

import android.content.Context
import com.altalin.contentdownloadplugin.managers.ContentManager
import com.altalin.contentdownloadplugin.models.within.Camera
import com.altalin.contentdownloadplugin.models.within.Content
import com.altalin.contentdownloadplugin.models.within.ContentLocal
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1
import java.io.File

object AudioUtil {
    fun isStreamingAudioDownloaded(context: Context, contentLink: WithinContentLinkV1, checkSDCard: Boolean): Boolean {
        val streaming = VideoHelper.getStreaming(contentLink)
        val audio = getAudio(context, contentLink as Content, streaming, true)
        var streamingAudioFileDownloaded: Boolean = audio?.all { File(it).exists() } ?: false
        // Existing files are not enough: the content's audio download must also be recorded as
        // complete, so a partly downloaded set still reads as false.
        streamingAudioFileDownloaded = streamingAudioFileDownloaded &&
                ContentManager.isAudioDownloadComplete(context, contentLink.id)
        return streamingAudioFileDownloaded
    }

    /*
    * Only checks that the audio files listed by the first camera exist locally;
    * isAudioDownloadComplete is not consulted.
    * */
    fun isAudioDownloaded(context: Context, contentLocal: ContentLocal): Boolean {
        // An empty cameras list throws here rather than returning false.
        val camera = contentLocal.cameras[0]
        val audio = getAudio(context, contentLocal as Content, camera, false)
        return audio?.all { File(it).exists() } ?: false
    }

    /**
     * isStreaming selects the path scheme, and content must be a WithinContentLinkV1 when
     * streaming or a ContentLocal otherwise, or the cast fails.
     */
    fun getAudio(context: Context, content: Content, camera: Camera, isStreaming: Boolean): ArrayList<String>? {
        val localAudio = ArrayList<String>()
        if (isStreaming) {
            if (camera.audio != null) {
                camera.audio!!.array.forEach {
                    localAudio.add(getStreamedAudioPath(context, content as WithinContentLinkV1, ContentUtil.getFileNameFromURL(it)))
                }
            }
        } else {
            if (camera.audio != null) {
                camera.audio!!.array.forEach {
                    localAudio.add(getContentFilePath(content as ContentLocal, it))
                }
            }
        }

        // Returns null rather than an empty list when the camera has no audio, so the all() checks
        // answer false instead of a vacuous true.
        if (localAudio.isEmpty())
            return null
        return localAudio.takeIf { localAudio.isNotEmpty() }
    }

    private fun getContentFilePath(content: ContentLocal, fileName: String): String {
        // For example, path "/data/c1" and "a.mp3" give "/data/c1/a.mp3".
        return listOf(content.path, fileName).joinToString(separator = File.separator)
    }

    fun getStreamedAudioPath(context: Context, content: WithinContentLinkV1, fileName: String): String {
        var streamingFile: File?
        if (ContentManager.getExtDownloadPref(context)) {
            streamingFile = buildStreamingFile(context, fileName, content, true)?.let { File(it) }
            if (null == streamingFile || !streamingFile.exists()) {
                streamingFile = File(buildStreamingFile(context, fileName, content, false))
            }
        } else {
            streamingFile = File(buildStreamingFile(context, fileName, content, false))
        }
        return streamingFile.absolutePath
    }

    /**
     * Returns null when ContentManager gives no directory. Otherwise directory "/x/42" and "a.mp3"
     * yield "/x/42/Stream/a.mp3".
     */
    fun buildStreamingFile(context: Context, fileName: String, content: WithinContentLinkV1, extStorage: Boolean): String? {
        val fileDir: File? = if (extStorage) {
            ContentManager.getContentFileDirExternalSD(context, content.id)
        } else {
            ContentManager.getContentFileDir(context, content.id)
        }
        return fileDir?.let {
            listOf(it.absolutePath, "Stream", fileName).joinToString(separator = File.separator)
        }
    }
}
