/*
 * Holds one shared configuration and passes each new one to a single listener. fetchConfiguration
 * first replays any held configuration, then reads again through ReadConfigurationTask. When
 * nothing was held before that read, the result triggers updateConfiguration. updateConfiguration
 * downloads the update URL through HttpManager and parses the response body with another
 * ReadConfigurationTask. addConfiguration stores a configuration read elsewhere and passes it on
 * the same way.
 */
package com.altalin.contentdownloadplugin.managers;

import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.models.within.Configuration;
import com.altalin.contentdownloadplugin.tasks.ReadConfigurationTask;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ConfigurationManager {

    /**
     * Created lazily by getInstance on its first call.
     */
    private static ConfigurationManager instance;

    private static final SELogUtil log = new SELogUtil(ConfigurationManager.class.getSimpleName());

    /**
     * Only one listener is kept, so setListener replaces any earlier one.
     */
    private OnConfigurationChangedListener listener;

    /**
     * Stays null until a read completes or addConfiguration runs; while it is null, the next fetch
     * result counts as the first.
     */
    private Configuration configuration = null;
    private String bgImageUrl = null;

    public static ConfigurationManager getInstance() {
        if(instance == null) {
            instance = new ConfigurationManager();
        }
        return instance;
    }

    public void fetchConfiguration() {
        log.d("fetchConfiguration");

        // A held configuration is delivered at once, and the read below still runs, so the
        // listener can be called twice per fetch.
        if(configuration != null && listener != null) {
            log.d("fetchConfiguration", "return from memory");
            listener.onConfigurationChanged(configuration);
        }

        new ReadConfigurationTask(){
            @Override
            protected void onPostExecute(Configuration config) {
                // The remote update is requested only when nothing was held, so repeated fetches
                // do not refetch the update URL.
                boolean first = configuration == null ? true : false;
                configuration = config;
                if(listener != null) {
                    listener.onConfigurationChanged(config);
                }
                // Only the first read triggers an update from the remote URL
                if(first) {
                    updateConfiguration();
                }
            }
        }.execute();
    }

    public static void clearConfiguration() {
    }

    /**
     * Keeps a configuration read elsewhere (the content loader reads config.json with the content)
     * and passes it on like a fetched one.
     */
    public void addConfiguration(Configuration config) {
        configuration = config;
        if(listener != null) {
            listener.onConfigurationChanged(config);
        }
    }

    public void setListener(OnConfigurationChangedListener listener) {
        this.listener = listener;
    }

    public void updateConfiguration() {
        // Needs a held configuration with a non-empty update URL; otherwise only a warning is
        // logged.
        if(configuration != null && configuration.getUpdateUrl() != null && !configuration.getUpdateUrl().isEmpty()) {
            try {
                Callback cb = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        log.e("updateConfiguration : onFailure", e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        log.d("updateConfiguration", "onResponse");
                        // An unsuccessful response is closed and rejected with an exception, so
                        // the held configuration is left unchanged.
                        if (!response.isSuccessful()) {
                            response.close();
                            throw new IOException("Unexpected code " + response);
                        }

                        // The downloaded body is parsed; its result replaces the held
                        // configuration without calling updateConfiguration again.
                        new ReadConfigurationTask(){
                            @Override
                            protected void onPostExecute(Configuration config) {
                                log.d("updateConfiguration", "onPostExecute");
                                configuration = config;
                                if(listener != null) {
                                    listener.onConfigurationChanged(config);
                                }
                            }
                        }.execute(response.body().string());
                    }
                };

                // The callback runs asynchronously once the request completes or fails.
                HttpManager.getInstance().loadUrl(configuration.getUpdateUrl(), cb);
            } catch (Exception e) {
                log.e("updateConfiguration", e);
            }
        } else {
            log.w("updateConfiguration", "configuration is null");
        }
    }

    /**
     * Only stored and returned here; nothing in this class derives it from the configuration.
     */
    public String getBgImageUrl(){
        return bgImageUrl;
    }

    public void setBgImageUrl(String url){
        bgImageUrl=url;
    }

    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(Configuration config);
    }

}
