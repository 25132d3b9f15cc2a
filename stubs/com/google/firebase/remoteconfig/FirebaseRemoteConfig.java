// Stand-in for Firebase Remote Config, for this app's build and tests: a value published for key K is the system property "remoteconfig.K".
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String PREFIX = "remoteconfig.";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> activated = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are stored but never read. Firebase would throttle fetches by this
        // interval, while fetchAndActivate here rereads the properties on every call.
        this.settings = settings;
        return completed(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        for (Map.Entry<String, Object> e : defaultsMap.entrySet()) {
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return completed(null);
    }

    /** Gives true when the published values differ from those the last call activated. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, String> published = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PREFIX)) published.put(name.substring(PREFIX.length()), System.getProperty(name));
        }
        boolean changed = !published.equals(activated);
        activated = published;
        return completed(changed);
    }

    public synchronized String getString(String key) {
        // The property is read live, so a value shows even before fetchAndActivate, whereas
        // Firebase gives only activated values.
        String published = System.getProperty(PREFIX + key);
        if (published != null) return published;
        String byDefault = defaults.get(key);
        return byDefault != null ? byDefault : "";
    }

    private static <T> Task<T> completed(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }
}
