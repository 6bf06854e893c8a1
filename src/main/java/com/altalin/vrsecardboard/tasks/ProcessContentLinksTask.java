package com.altalin.vrsecardboard.tasks;

import android.os.AsyncTask;

import com.altalin.vrsecardboard.models.ContentLink;
import com.altalin.vrsecardboard.util.SELogUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the content server's list of films, a JSON array of content links, off the main thread.
 * A body that cannot be read gives an empty list.
 */
public class ProcessContentLinksTask extends AsyncTask<Response, Void, ArrayList<ContentLink>> {

    private static final SELogUtil log = new SELogUtil(ProcessContentLinksTask.class.getSimpleName());

    @Override
    protected ArrayList<ContentLink> doInBackground(Response... responses) {
        try {
            return new ObjectMapper().readValue(responses[0].body().string(),
                    new TypeReference<ArrayList<ContentLink>>() { });
        } catch (IOException e) {
            log.e(e, "doInBackground");
            return new ArrayList<>();
        }
    }
}
