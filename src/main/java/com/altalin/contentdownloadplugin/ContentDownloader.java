package com.altalin.contentdownloadplugin;

import android.content.Context;
import android.content.Intent;

import com.altalin.contentdownloadplugin.events.CancelDownloadEvent;
import com.altalin.contentdownloadplugin.events.ContentDeletedEvent;
import com.altalin.contentdownloadplugin.events.DownloadFailedEvent;
import com.altalin.contentdownloadplugin.events.DownloadSuccessEvent;
import com.altalin.contentdownloadplugin.events.ServiceStateEvent;
import com.altalin.contentdownloadplugin.managers.ContentManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The download side of the plug-in for Unity and the app: deletes content, holds the intent that
 * download notifications open, resumes the queue, and looks for content on shared storage. It is
 * the download service's listener: it posts each report on the EventBus and hands it on to the
 * listener set here.
 */
public class ContentDownloader implements DownloadService.Listener {
    public static final String EXTRA_NOTIFICATION = "ContentDownloader.notificationContentId";

    /**
     * The intent a download notification opens; the content id is added under EXTRA_NOTIFICATION.
     */
    public static Intent intent;

    private static ContentDownloader instance;

    private Context context;
    private DownloadService.Listener listener;

    /**
     * The shared instance, working with the given context's application from now on.
     */
    public static synchronized ContentDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new ContentDownloader();
        }
        instance.context = context.getApplicationContext();
        DownloadService.setListener(instance);
        return instance;
    }

    public void setListener(DownloadService.Listener listener) {
        this.listener = listener;
    }

    public static void setBaseIntent(Intent baseIntent) {
        intent = baseIntent;
    }

    public static void resumeDownloads(Context context) {
        DownloadService.resumeDownloadService(context);
    }

    /**
     * Stops the content's download and removes its files; true when files were removed.
     */
    public boolean deleteContent(int contentId) {
        if (DownloadService.inDownloadQueue(contentId)) {
            DownloadService.cancelDownloadService(context, contentId);
        }
        boolean deleted = ContentManager.deleteContent(context, contentId);
        ContentManager.setAudioDownloadComplete(context, contentId, false);
        onContentDeleted(contentId);
        return deleted;
    }

    public static boolean HasContentOnExternalStorage(Context context, boolean includeVolumes) {
        return SearchForContentExternally(context, includeVolumes) != null;
    }

    /**
     * What the WITHIN folder of shared storage holds ("content.json", "config.json", "mp4" or
     * "json"), also on every mounted volume when includeVolumes is set; null when nothing.
     */
    public static String SearchForContentExternally(Context context, boolean includeVolumes) {
        ArrayList<File> folders = new ArrayList<>();
        folders.add(ContentManager.getContentRootExternal());
        if (includeVolumes) {
            for (File root : ContentManager.getRootExternalDirs()) {
                File[] volumes = root.listFiles();
                for (File volume : volumes == null ? new File[0] : volumes) {
                    folders.add(new File(volume, ContentManager.CONTENT_DIR));
                }
            }
        }
        for (String found : Arrays.asList("content.json", "config.json", "mp4", "json")) {
            for (File folder : folders) {
                File[] files = folder.listFiles();
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().toLowerCase().endsWith(found)) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onDownloadAdded(int contentId, int state) {
        if (listener != null) listener.onDownloadAdded(contentId, state);
    }

    @Override
    public void onDownloadCompleted(int contentId, boolean isAudio) {
        EventBus.getDefault().post(new DownloadSuccessEvent(contentId, isAudio));
        if (listener != null) listener.onDownloadCompleted(contentId, isAudio);
    }

    @Override
    public void onDownloadFailed(int contentId, String failCase) {
        EventBus.getDefault().post(new DownloadFailedEvent(contentId, failCase));
        if (listener != null) listener.onDownloadFailed(contentId, failCase);
    }

    @Override
    public void onProgressChanged(int contentId, float progress) {
        if (listener != null) listener.onProgressChanged(contentId, progress);
    }

    @Override
    public void onDownloadCanceled(int contentId) {
        EventBus.getDefault().post(new CancelDownloadEvent(contentId));
        if (listener != null) listener.onDownloadCanceled(contentId);
    }

    @Override
    public void onContentDeleted(int contentId) {
        EventBus.getDefault().post(new ContentDeletedEvent(contentId));
        if (listener != null) listener.onContentDeleted(contentId);
    }

    @Override
    public void onServiceStateChanged(int state) {
        EventBus.getDefault().post(new ServiceStateEvent(state));
        if (listener != null) listener.onServiceStateChanged(state);
    }

    @Override
    public void onContentStateChanged(int contentId, int state) {
        EventBus.getDefault().post(new ContentStateChangedEvent(contentId, state));
        if (listener != null) listener.onContentStateChanged(contentId, state);
    }
}
