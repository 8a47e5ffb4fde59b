// Stand-in for the media SDK's MediaService (a cloud file store, not rebuilt here).
// upload copies the file (or stores the given bytes) to <files dir>/<namespace>/<dir>/<alias> on a
// background thread and reports on the main thread, with the url "file://" + the stored path.
package com.alibaba.sdk.android.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.FailReason;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every instance shares one single-thread executor, so uploads run one at a time in call order.
 * Each result is posted to the main thread as onUploadComplete or onUploadFailed, never as
 * onUploading or onUploadCancelled. A null listener gets no callback.
 */
public class MediaService {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MediaService(Context context) {
        this.context = context;
    }

    public void upload(File file, String namespace, UploadOptions options, UploadListener listener) {
        store(file, null, file.getName(), namespace, options, listener);
    }

    public void upload(byte[] data, String fileName, String namespace, UploadOptions options, UploadListener listener) {
        store(null, data, fileName, namespace, options, listener);
    }

    private void store(final File file, final byte[] data, final String name, final String namespace,
                       final UploadOptions options, final UploadListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final UploadTask task = new UploadTask();
                File dir = new File(context.getFilesDir(), namespace);
                if (options != null && options.getDir() != null) {
                    dir = new File(dir, options.getDir());
                }
                String alias = options != null && options.getAlias() != null ? options.getAlias() : name;
                File target = new File(dir, alias);
                String error = null;
                if (data == null && (!file.isFile() || !file.canRead())) {
                    error = "cannot read " + file.getPath();
                } else {
                    try {
                        copy(data != null ? new ByteArrayInputStream(data) : new FileInputStream(file), target);
                        task.getResult().url = "file://" + target.getAbsolutePath();
                    } catch (IOException e) {
                        error = "cannot store " + name + ": " + e.getMessage();
                    }
                }
                final FailReason reason = error == null ? null : new FailReason(error);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (reason == null) {
                            listener.onUploadComplete(task);
                        } else {
                            listener.onUploadFailed(task, reason);
                        }
                    }
                });
            }
        });
    }

    private static void copy(InputStream in, File to) throws IOException {
        File parent = to.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent.getPath());
        }
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
