// Stand-in for Firebase Storage's FirebaseStorage, for this app's build and tests: files kept under the app's cache dir.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.util.concurrent.Callable;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    /** Takes a download URL this store gave out (a file:// URI under its root); of any other URL, its path is taken. */
    public StorageReference getReferenceFromUrl(String url) {
        String path = Uri.parse(url).getPath();
        String rootPath = root().getAbsolutePath() + "/";
        if (path == null) return getReference();
        return getReference(path.startsWith(rootPath) ? path.substring(rootPath.length()) : path);
    }

    static Application app() {
        return ActivityThread.currentApplication();
    }

    static File root() {
        return new File(app().getCacheDir(), "firebase-storage");
    }

    /** Runs the work on the main looper and completes the source there with its result or exception. */
    static <T> Task<T> run(TaskCompletionSource<T> source, Callable<T> work) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
