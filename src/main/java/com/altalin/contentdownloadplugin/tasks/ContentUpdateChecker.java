/*
 * Compares locally stored content records against CMS entries and rebuilds the ones that are
 * stale. checkForUpdates walks the local map in order and calls checkContentForUpdate for each
 * entry. That method decides from the update timestamps, or from a -1 camera version, whether to
 * refresh. It then deletes superseded video or audio files, refreshes thumbnails through
 * updateThumbnails and persists the rebuilt record through ContentUtil. cacheOnlineImages
 * separately caches the main thumbnails of each remote entry into per-id cache directories, but
 * only on Daydream. The static updateOccured flag is reset by each checkForUpdates run and set
 * when a thumbnail file is obtained.
 */
package com.altalin.contentdownloadplugin.tasks;

import android.content.Context;

import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.managers.HttpManager;
import com.altalin.contentdownloadplugin.models.within.Camera;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.ImageType;
import com.altalin.contentdownloadplugin.models.within.Platform;
import com.altalin.contentdownloadplugin.models.within.VideoType;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Audio;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.CMSContent;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Image;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;
import com.altalin.contentdownloadplugin.utils.ContentUtil;
import com.altalin.contentdownloadplugin.utils.VideoHelper;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

public class ContentUpdateChecker {

    private static SELogUtil log = new SELogUtil("UpdateCheck");
    /**
     * Set by updateThumbnails whenever a remote thumbnail file exists on disk and reset at the
     * start of each checkForUpdates call; being static, it is shared by all calls.
     */
    private static boolean updateOccured = false;
    /**
     * Returns a new map keyed by content id, in the local map's iteration order. Each entry holds
     * the record that checkContentForUpdate rebuilt, or the unchanged local record when it
     * returned null, which includes ids that have no remote entry. A null CMS payload returns the
     * input map itself, while a null local map yields an empty map.
     */
    public static LinkedHashMap<Integer, ContentLocal> checkForUpdates(final Context ctx, final LinkedHashMap<Integer, ContentLocal> localContent, CMSContent cmsContent){

        if (cmsContent == null || cmsContent.content == null){
            return localContent;
        }
        LinkedHashMap<Integer, WithinContentLinkV1> remoteContent = cmsContent.content;

        LinkedHashMap<Integer, ContentLocal> contentUpToDate = new LinkedHashMap<>();
        updateOccured = false;
        if(localContent != null){
            for (ContentLocal local : localContent.values()) {
                ContentLocal updated = checkContentForUpdate(ctx, local, remoteContent.get(local.getId()));
                if (updated != null) {
                    contentUpToDate.put(updated.getId(), updated);
                } else {
                    contentUpToDate.put(local.getId(), local);
                }
            }
        }

        return contentUpToDate;
    }

    /**
     * Only on Daydream, this ensures each remote entry's image cache directory exists and builds a
     * CacheImageSingleThread for it. The thread's constructor performs the downloads on the
     * calling thread before start is called. The loop below then waits on each thread's result in
     * creation order.
     */
    public static void cacheOnlineImages(final Context ctx, final LinkedHashMap<Integer, WithinContentLinkV1> remoteContent) {

        if (WithinContentLoader.getInstance().getPlatform() == Platform.DAYDREAM) {

            ArrayList<CacheImageSingleThread> images = new ArrayList<>();

            log.d("Platform is not cardboard, so lets download images");
            for (WithinContentLinkV1 remote : remoteContent.values()) {

               File cacheDir = ContentManager.getImageCacheDir(ctx, remote.getId());
               // mkdir creates only the last path segment, so the parent of the cache directory
               // has to exist already.
               if(!cacheDir.exists()){
                   cacheDir.mkdir();
               }
                CacheImageSingleThread thread = new CacheImageSingleThread(remote.getId(),Image.getDownloadableThumbnails(remote.getImagesArrayList()),cacheDir);
                thread.setName(remote.getId() + "");
                thread.start();
                images.add(thread);
            }

            for (CacheImageSingleThread image : images) {
                while (image.result == null) {

                }
                log.d("Thread finished", image.getName());
            }

        }
    }

    /**
     * Returns the rebuilt and persisted record when the content needs refreshing, or null when
     * either argument is null or nothing is stale; checkForUpdates treats null as "keep the local
     * record". local must have at least one camera, since the first one is read outside any guard.
     */
    public static ContentLocal checkContentForUpdate(final Context ctx, final ContentLocal local, final WithinContentLinkV1 remote) {

        if (remote == null || local == null) {
            return null;
        }
        boolean updateContent = false;
        boolean updateCamera = false;
        boolean deleteAudio = false;
        boolean deleteVideo = false;
        try {
            String localUpdated = local.getUpdated();
            String remoteUpdated = remote.getUpdated();

            // Timestamps must fit this pattern once toMillisPrecision has normalised the fraction;
            // Z reads a numeric offset such as +0000.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            Date localDate = format.parse(toMillisPrecision(localUpdated));
            Date remoteDate = format.parse(toMillisPrecision(remoteUpdated));

            // Only a strictly newer remote timestamp counts, so equal timestamps leave
            // updateContent false.
            updateContent = localDate.before(remoteDate);

        } catch (Exception e) {
            log.e("ContentUpdateChecker", "checkContentForUpdate : " + local.getId() + " has no valid update date. Fallback to updating content");
            updateContent = true;
        }

            Camera localCamera = local.getCameras().get(0);
            // A local camera version of -1 forces an update even when the timestamps match. Below,
            // such a camera first takes its version numbers from the remote camera, so the version
            // comparison then matches and the video is not deleted on that account.
            int requiredVersion = -1;

            if(localCamera.getVersion() == requiredVersion){
                log.d("Update required", "True", "Content has version code of " + requiredVersion);
                updateContent = true;
            }


        if (updateContent) {

            Camera remoteCameraCopy = null;
            // Picks the remote camera to compare against. When none is returned, no files are
            // deleted, updateCamera stays false and the local cameras are kept.
            Camera remoteCamera = VideoHelper.getVideoDownload(remote.getCameras(),
                    remote.getAudio(), null, VideoType.PROGRESSIVE, 30);
            if(remoteCamera != null) {
                // This copy, not remoteCamera, becomes the stored camera when updateCamera is set.
                remoteCameraCopy = Camera.create(remoteCamera, remoteCamera.getAudio());

                if (localCamera.getVersion() == requiredVersion) {
                    updateLocalVersionInfo(localCamera, remoteCameraCopy);
                }


                // Any version difference, newer or older, marks the local video for deletion and
                // the camera for replacement.
                if (remoteCamera.getVersion() != localCamera.getVersion()) {
                    deleteVideo = true;
                    updateCamera = true;
                }

                // Remote no longer has audio but local still does
                if (remoteCamera.getAudio() == null && localCamera.getAudio() != null) {
                    deleteAudio = true;
                    updateCamera = true;
                }
               else if(remoteCamera.getAudioFormat().equals("external") && localCamera.getAudio() != null){
                   boolean audioMatch;
                   ArrayList<Audio> remoteAudioList = remoteCamera.getAudio().getSortedList();
                   ArrayList<Audio> localAudioList = localCamera.getAudio().getSortedList();
                   if (remoteAudioList.size() != localAudioList.size()) {
                       audioMatch = false;
                   } else {
                       audioMatch = true;
                       for (int i = 0; i < remoteAudioList.size(); i++) {
                           Audio remoteAudio = remoteAudioList.get(i);
                           Audio localAudio = localAudioList.get(i);

                           if (remoteAudio.getVersion() != localAudio.getVersion()) {

                               audioMatch = false;
                               break;
                           }
                       }
                   }
                   if (!audioMatch) {
                       log.d("Audio should delete!");
                       deleteAudio = true;
                       updateCamera = true;
                   }
               }

                if(deleteAudio){
                    // The first file that fails to delete throws, so the remaining audio files in
                    // the array are left in place. The failure is only logged under ERROR_CODE_69,
                    // and the update continues either way.
                    try {
                        String[] audioPaths = localCamera.getAudioArray();
                        for (String audioPath : audioPaths) {
                            log.d("Delete Audio", local.getPath(), audioPath);
                            File audioFile = new File(local.getPath(), audioPath);
                            if (!audioFile.delete()) {
                                throw new IOException("File failed to delete for update: " + audioFile.getAbsolutePath());
                            }
                        }
                    } catch (Exception e) {
                        ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_69, e, ErrorSeverity.SEVERE);
                    }
                }

                if(deleteVideo) {
                    // A failed video delete is logged under ERROR_CODE_70 and does not stop the
                    // record from being rebuilt.
                    try {
                        log.d("Delete Audio", local.getPath(), localCamera.getVideo());
                        File videoFile = new File(local.getPath(), localCamera.getVideo());
                        if (!videoFile.delete()) {
                            throw new IOException("File failed to delete for update: " + videoFile.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_70, e, ErrorSeverity.SEVERE);
                    }
                }

            }

            // Thumbnails are refreshed whenever updateContent is set, whether or not the camera
            // changed.
            ArrayList<Image> images = updateThumbnails(ctx, local, remote);


            // The record is built from the remote entry with the local path and the first local
            // camera. Its images, cameras, path, JSON path and sideload flag are then overwritten,
            // so local-only state survives the rebuild.
            ContentLocal contentUpdated = ContentUtil.createContentLocal(ctx, remote, local.getPath(), local.getCameras().get(0));
            contentUpdated.setImages(images);

            // updateRequired is set only on this branch; a timestamp-only change keeps the local
            // cameras and leaves it unset.
            if(updateCamera) {
                ArrayList<Camera> camera = new ArrayList<>();
                camera.add(remoteCameraCopy);
                contentUpdated.setCameras(camera);
                contentUpdated.setUpdateRequired(true);
            }else{
                contentUpdated.setCameras(local.getCameras());
            }

            contentUpdated.setPath(local.getPath());
            contentUpdated.setJsonPath(local.getJsonPath());
            contentUpdated.setSideloaded(local.isSideloaded());
            // Each refreshed record is written back here, before checkForUpdates returns.
            ContentUtil.with(ctx).writeContentLocal(contentUpdated);


            log.d("ContentUpdateChecker", "checkContentForUpdate : " + local.getId() + " updated");

            return contentUpdated;

        }

        return null;
    }

    /**
     * Cuts or pads the fraction of a second to the three digits that "SSS" reads as milliseconds.
     */
    private static String toMillisPrecision(String date) {
        int dot = date.indexOf('.');
        if (dot < 0) {
            return date;
        }
        int end = dot + 1;
        while (end < date.length() && Character.isDigit(date.charAt(end))) {
            end++;
        }
        // Appending zeros and then cutting to three digits gives: ".5+0000" becomes ".500+0000"
        // and ".1234567+0000" becomes ".123+0000". Text without a dot is returned unchanged.
        String fraction = (date.substring(dot + 1, end) + "000").substring(0, 3);
        return date.substring(0, dot + 1) + fraction + date.substring(end);
    }

    /**
     * Copies the version and publish version from the remote camera into the local one, in place.
     * It then copies audio versions index by index over the sorted lists. When either side has no
     * audio, or the audio counts differ, only the camera versions are copied.
     */
    private static void updateLocalVersionInfo(Camera localCamera, Camera remoteCamera) {

        localCamera.setVersion(remoteCamera.getVersion());
        localCamera.setPublishVersion(remoteCamera.getPublishVersion());

        if(remoteCamera.getAudio() != null && localCamera.getAudio() != null) {
            ArrayList<Audio> remoteAudios = remoteCamera.getAudio().getSortedList();
            ArrayList<Audio> localAudios = localCamera.getAudio().getSortedList();

            if (remoteAudios.size() != localAudios.size()) {
                return;
            }

            for(int i = 0; i < remoteAudios.size(); i++){
                Audio remoteAudio = remoteAudios.get(i);
                Audio localAudio = localAudios.get(i);

                localAudio.setVersion(remoteAudio.getVersion());
            }
        }

    }

    /**
     * Builds the stored thumbnail list from the remote entry's downloadable thumbnails, each
     * pointing at an absolute path under the content root. The file named after the URL is
     * downloaded if absent; once it exists, an older local file with a different name for the same
     * type and resolution is deleted. If no file results, the old local path is reused; with no
     * old file either, the error is logged and the image keeps its remote URL.
     */
    private static ArrayList<Image> updateThumbnails(Context ctx, ContentLocal local, WithinContentLinkV1 remote) {

        // Mutates the remote entry's image paths before its thumbnails are read.
        ContentManager.makeImagePathsAbsolute(ctx, remote);

        File rootDirFile = new File(local.getPath());
        ArrayList<Image> images = new ArrayList<>();

        ArrayList<Image> remoteImages = Image.getDownloadableThumbnails(remote.getImagesArrayList());
        for (Image remoteImage : remoteImages) {

            remoteImage.setReadOnly(true);
            Image thumbnailUpdated = new Image(remoteImage.getType(), remoteImage.getUrl(), remoteImage.getResolution());

            String urlRemote = remoteImage.getUrl();

            File localFile = null;
            // The local images map goes from image type to a map of resolution to file name, which
            // is joined onto the content root.
            HashMap<String, String> map = local.getImages().get(remoteImage.getType());
            if (map != null && map.get(remoteImage.getResolution()) != null) {
                localFile = new File(rootDirFile, map.get(remoteImage.getResolution()));
            }
            String filename = ContentUtil.getFileNameFromURL(urlRemote);
            File remoteFile = new File(rootDirFile, filename);


            if (!remoteFile.exists()) {
                HttpManager.getInstance().downloadFile(urlRemote, remoteFile);
            }

            if (remoteFile.exists()) {
                if (localFile != null && localFile.exists()) {
                    if (!Objects.equals(remoteFile.getName(), localFile.getName())) {
                        localFile.delete();
                    }
                }
                thumbnailUpdated.setUrl(remoteFile.getAbsolutePath());

                updateOccured = true;
            } else {
                if (localFile != null) {
                    thumbnailUpdated.setUrl(localFile.getAbsolutePath());
                } else {
                    ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_39, new NullPointerException(), ErrorSeverity.SEVERE);
                }
            }

            thumbnailUpdated.setReadOnly(true);
            images.add(thumbnailUpdated);

        }

        return images;
    }

    /**
     * Does all of its work in the constructor, on the thread that creates it. On Cardboard it
     * keeps only the first image, with its remote URL. Otherwise it keeps only UNITY_MAIN images,
     * downloads each into cacheDir when it is not already there, and points the URL at the cached
     * file once that file exists.
     */
    private static class CacheImageSingleThread extends Thread {
        public volatile ArrayList<Image> result = new ArrayList<>();
        public final int id;
        public CacheImageSingleThread(int id,ArrayList<Image> images, File cacheDir){
                  this.id = id;
                for (Image image: images) {

                    Image localImage = new Image(image.getType(), image.getUrl(), image.getResolution());
                 if(WithinContentLoader.getInstance().getPlatform() == Platform.CARDBOARD){
                     result.add(localImage);
                     break;
                    }else {
                         if(!Image.matches(localImage, ImageType.UNITY_MAIN)){
                             continue;
                         }
                         String filename = ContentUtil.getFileNameFromURL(localImage.getUrl());
                         File thumbnailCache = new File(cacheDir, filename);
                         // An existing cache file with the same URL file name is reused without
                         // downloading.
                         if (!thumbnailCache.exists()) {
                             HttpManager.getInstance().downloadFile(localImage.getUrl(), thumbnailCache);
                         }
                         if (thumbnailCache.exists()) {
                             localImage.setUrl(thumbnailCache.getAbsolutePath());
                         }
                         result.add(localImage);
                 }
            }
        }

        /**
         * run only calls Thread.run, which does nothing when no Runnable was given, so starting
         * the thread adds no work.
         */
        @Override
        public void run() {
            super.run();
        }
    }
}
