// Stand-in for Firebase Storage's StorageReference, for this app's build and tests: a path in the cache-dir file store.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(joined.toString());
    }

    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        FirebaseStorage.run(source, () -> {
            File file = file();
            file.getParentFile().mkdirs();
            try (InputStream in = FirebaseStorage.app().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) throw new Exception("Could not read " + uri + ".");
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } catch (Exception e) {
                file.delete();
                throw e;
            }
            return new UploadTask.TaskSnapshot(this);
        });
        return new UploadTask(source.getTask());
    }

    public Task<Uri> getDownloadUrl() {
        return FirebaseStorage.run(new TaskCompletionSource<>(), () -> Uri.fromFile(existingFile()));
    }

    public Task<Void> delete() {
        return FirebaseStorage.run(new TaskCompletionSource<>(), () -> {
            if (!existingFile().delete()) throw new Exception("Could not delete " + path + ".");
            return null;
        });
    }

    private File file() {
        return new File(FirebaseStorage.root(), path);
    }

    private File existingFile() throws Exception {
        File file = file();
        // This is a plain Exception, where Firebase Storage fails with a StorageException whose
        // code is ERROR_OBJECT_NOT_FOUND.
        if (!file.isFile()) throw new Exception("Object does not exist at location " + path + ".");
        return file;
    }
}
