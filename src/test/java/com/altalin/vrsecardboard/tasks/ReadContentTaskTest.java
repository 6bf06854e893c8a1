package com.altalin.vrsecardboard.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.altalin.contentdownloadplugin.ReplacementCms;
import com.altalin.vrsecardboard.models.ContentLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The downloaded films that the Unity menu's native playback looks up and opens on their camera's
 * file (the player that it then starts loads the native audio library, which cannot be had).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadContentTaskTest {

    @Test
    public void findsADownloadedFilmWithItsCamerasFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a downloaded film as the download service leaves it: its JSON beside its folder
        File root = app.getExternalFilesDirs("WITHIN")[0];
        File film = new File(root, "Content_7/film_1280.mp4");
        film.getParentFile().mkdirs();
        Files.write(film.toPath(), new byte[]{0});
        Files.write(new File(root, "content_7.json").toPath(), ("{\"id\": 7, \"title\": \"Film\", \"path\": \"Content_7\","
                + " \"playback\": \"sequential\", \"cameras\": [{\"video\": \"film_1280.mp4\", \"video_format\": \"mono\","
                + " \"audio\": [\"b.m4a\", \"a.m4a\"]}]}").getBytes());

        LinkedBlockingQueue<ArrayList<ContentLocal>> read = new LinkedBlockingQueue<>();
        new ReadContentTask() {
            @Override
            protected void onPostExecute(ArrayList<ContentLocal> contents) {
                read.add(contents);
            }
        }.execute();
        ArrayList<ContentLocal> contents = ReplacementCms.await(read);

        assertNotNull(contents);
        ContentLocal content = contents.stream().filter(c -> c.getId() == 7).findFirst().get();
        // the local player's file: the content's path and its camera's video
        assertEquals(film, new File(content.getPath(), content.getCameras().get(0).getVideo()));
        assertEquals("a.m4a", content.getCameras().get(0).getAudio()[0]);
        assertEquals(new File(root, "content_7.json").getAbsolutePath(), content.getJsonPath());
    }
}
