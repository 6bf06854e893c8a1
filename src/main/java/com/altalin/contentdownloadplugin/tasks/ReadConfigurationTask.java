/*
 * Loads the plugin Configuration with Jackson, either from JSON text or from a config file on
 * external storage. doInBackground passes its first argument, as JSON text, to
 * loadConfigFileSynchronous. When that text is null or empty, it locates a file through
 * loadConfigFile instead. Both routes log the cause of any failure and return null.
 */
package com.altalin.contentdownloadplugin.tasks;

import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.models.within.Configuration;

import java.io.File;
import java.util.Objects;

public class ReadConfigurationTask extends AsyncTask<String,Void,Configuration>{

    static SELogUtil log = new SELogUtil("ReadConfigurationTask");
    @Override
    protected Configuration doInBackground(String... strings) {

        String path = null;
        if(strings.length > 0){
            path = strings[0];
        }

        // With a null override, a missing or empty argument always resolves the file from the
        // external content root.
        return loadConfigFileSynchronous(null, path);
    }

    /**
     * Non-empty contents are parsed as JSON, and a parse failure returns null without trying any
     * file. Otherwise rootDirOverride is used if it exists, else the external content root.
     */
    public static Configuration loadConfigFileSynchronous(File rootDirOverride, String contents){
        // Read Configuration

        ObjectMapper mapper = new ObjectMapper();
        Configuration config = null;

        if(contents !=null && !Objects.equals(contents, "")) {

            try {
                config = mapper.readValue(contents, Configuration.class);
                return config;
            } catch (Exception e) {
                log.e("doInBackground", e);
            }

        }else{

            File rootDir;
            if(rootDirOverride == null || !rootDirOverride.exists()){
                rootDir = ContentManager.getContentRootExternal();
            }else{
                rootDir = rootDirOverride;
            }

            File configFile = loadConfigFile(rootDir);
            if (configFile != null) {
                try {
                    config = mapper.readValue(configFile, Configuration.class);
                    return config;
                } catch (Exception e) {
                    log.e("doInBackground", e);
                }
            } else {
                log.d("doInBackground", "config not found");
            }
        }

        return config;
    }

    /**
     * Accepts either a file, which is returned as is, or a directory holding config.json. A
     * missing root or a missing config.json gives null.
     */
    private static File loadConfigFile(File rootFolder) {
        if(rootFolder.exists()) {
            if(rootFolder.isFile()){
                return rootFolder;
            }else{
                File filePath = new File(rootFolder, "config.json");
                if(filePath.exists()){
                    return filePath;
                }
            }
        }
        return null;
    }

    /**
     * Instance variant that always looks in the external content root and does not accept a plain
     * file.
     */
    private File loadConfigFile() {
        File rootFolder = ContentManager.getContentRootExternal();
        if(rootFolder.exists()) {
            File filePath = new File(rootFolder, "config.json");
            if(filePath.exists()){
                return filePath;
            }
        }
        return null;
    }
}
