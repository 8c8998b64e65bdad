/*
 * Runs the upgrade APK download as a started service, with one worker thread per file url.
 * startDownload and downloadPause send intents. onStartCommand, on the main thread, looks up the
 * task in mTasks by Version.fileUrl and starts it, re-targets it or pauses it. Each DownloadTask
 * thread checks the partial file, calls download to fetch the rest, sends a final message and then
 * calls finished, which removes the task on the main thread and stops the service once mTasks is
 * empty. mTasks is shared by the main thread and the task threads and is only accessed inside
 * synchronized blocks.
 */
package com.mivarex.prescreen.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.mivarex.prescreen.net.okhttp.OkhttpUtil;
import com.mivarex.prescreen.upgrade.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the upgrade APK (Version.fileUrl) into files/upgrade through the app's OkHttp client,
 * so prescreen.server applies. A paused download keeps its file and resumes from the file's length
 * with a Range request. Progress goes to the Messenger OTAManager hands over, with the message
 * codes and Bundle keys its handler reads.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    /**
     * ACTION_START carries both extras; ACTION_PAUSE carries only the version.
     */
    private static final String ACTION_START = "com.mivarex.prescreen.action.DOWNLOAD_START";
    private static final String ACTION_PAUSE = "com.mivarex.prescreen.action.DOWNLOAD_PAUSE";
    private static final String EXTRA_VERSION = "version";
    private static final String EXTRA_MESSENGER = "messenger";

    // Message codes read by OTAManager's handler.
    public static final int MSG_PROGRESS = 1;
    /**
     * Data by code: MSG_START has "version", MSG_PROGRESS and MSG_PAUSE have the longs "read" and
     * "total", MSG_DONE has "file_path", and MSG_ERROR has no data.
     */
    public static final int MSG_ERROR = 2;
    public static final int MSG_DONE = 3;
    public static final int MSG_START = 4;
    public static final int MSG_PAUSE = 5;

    // Running downloads by file url.
    private final Map<String, DownloadTask> mTasks = new HashMap<>();
    /**
     * Used by finished so that removing a task runs on the main thread, as onStartCommand does.
     */
    private Handler mMainHandler;

    public static void startDownload(Context context, Version version, Messenger messenger) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_VERSION, version);
        intent.putExtra(EXTRA_MESSENGER, messenger);
        context.startService(intent);
    }

    /**
     * A pause for a url with no task in mTasks is ignored by onStartCommand.
     */
    public static void downloadPause(Context context, Version version) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_PAUSE);
        intent.putExtra(EXTRA_VERSION, version);
        context.startService(intent);
    }

    /**
     * Where the APK of this version is written: the url's file name under files/upgrade.
     */
    private static File getApkFile(Context context, Version version) {
        // For a url like .../files/prescreen-2.1.apk the name is prescreen-2.1.apk; a url with no
        // path gives null and falls back to the version name.
        String name = Uri.parse(version.fileUrl).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = "prescreen-" + version.versionName + ".apk";
        }
        // The same url always maps to the same file, which is what lets a later start resume from
        // the bytes already saved.
        return new File(new File(context.getFilesDir(), "upgrade"), name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Version version = intent == null ? null : (Version) intent.getSerializableExtra(EXTRA_VERSION);
        if (version == null || TextUtils.isEmpty(version.fileUrl)) {
            // A request without a usable version still lets the service stop when no download is
            // running.
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // The lock covers the lookup, the put and the thread start, so finished cannot remove an
        // entry in between.
        synchronized (mTasks) {
            DownloadTask task = mTasks.get(version.fileUrl);
            if (ACTION_START.equals(intent.getAction())) {
                Messenger messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
                // A second start of a running download only changes where its messages go; a
                // paused one that is still winding down is replaced.
                if (task != null && !task.mPaused) {
                    task.mMessenger = messenger;
                } else {
                    // The new task starts from whatever the previous run left in the file.
                    task = new DownloadTask(version, messenger, getApkFile(this, version));
                    mTasks.put(version.fileUrl, task);
                    new Thread(task, TAG).start();
                }
            } else if (ACTION_PAUSE.equals(intent.getAction()) && task != null) {
                // The thread itself then reports MSG_PAUSE and removes the task through finished.
                task.pause();
            }
        }
        stopIfIdle();
        // Not sticky: if the process dies, the download only resumes on the next startDownload.
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        synchronized (mTasks) {
            if (mTasks.isEmpty()) {
                stopSelf();
            }
        }
    }

    /**
     * Called from the worker thread's finally; posting to the main handler serializes removal with
     * onStartCommand.
     */
    private void finished(final DownloadTask task) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mTasks) {
                    // The identity check keeps a paused task that was replaced from removing its
                    // replacement when its thread ends.
                    if (mTasks.get(task.mVersion.fileUrl) == task) {
                        mTasks.remove(task.mVersion.fileUrl);
                    }
                }
                stopIfIdle();
            }
        });
    }

    private class DownloadTask implements Runnable {
        private final Version mVersion;
        private final File mFile;
        /**
         * Volatile because the main thread swaps it on a repeated start while the worker reads it
         * in send.
         */
        private volatile Messenger mMessenger;
        private volatile boolean mPaused;
        /**
         * Written by the worker in download and read by pause on the main thread.
         */
        private volatile Call mCall;

        DownloadTask(Version version, Messenger messenger, File file) {
            mVersion = version;
            mMessenger = messenger;
            mFile = file;
        }

        void pause() {
            // The flag is set before cancelling; if mCall is not yet created, download sees the
            // flag after creating the call and cancels it itself.
            mPaused = true;
            Call call = mCall;
            if (call != null) {
                call.cancel();
            }
        }

        @Override
        public void run() {
            // The resume point is the length already on disk.
            long read = mFile.exists() ? mFile.length() : 0;
            long total = mVersion.fileSize;
            Bundle start = new Bundle();
            start.putSerializable("version", mVersion);
            send(MSG_START, start);
            try {
                // A file longer than the version's size is not this version's: start again.
                if (total > 0 && read > total) {
                    // With fileSize 1000 and a 1200-byte file, the file is deleted and the
                    // download restarts from 0.
                    mFile.delete();
                    read = 0;
                }
                // A known size already reached (e.g. 1000 of 1000) skips the request and goes
                // straight to MSG_DONE; an unknown size (0 or less) always downloads.
                if (total <= 0 || read < total) {
                    read = download(read);
                    // With an unknown size, the bytes reached become the total, so a finished
                    // transfer counts as done.
                    total = total > 0 ? total : read;
                }
                // The pause flag is checked first, so a paused task reports MSG_PAUSE even when
                // all bytes arrived.
                if (mPaused) {
                    send(MSG_PAUSE, progress(read, total));
                } else if (read == total) {
                    Bundle done = new Bundle();
                    done.putString("file_path", mFile.getAbsolutePath());
                    send(MSG_DONE, done);
                } else {
                    // Reached when the stream ends early, e.g. at 700 of 1000.
                    Log.w(TAG, "download ended at " + read + " of " + total);
                    send(MSG_ERROR, null);
                }
            } catch (IOException e) {
                // A pause cancels the call, which surfaces here as an IOException; it is reported
                // as a pause with the file's current length.
                if (mPaused) {
                    send(MSG_PAUSE, progress(mFile.exists() ? mFile.length() : 0, total));
                } else {
                    Log.w(TAG, "download failed: " + e);
                    send(MSG_ERROR, null);
                }
            } finally {
                // In finally so the task leaves mTasks on every path, including unchecked
                // exceptions.
                finished(this);
            }
        }

        /**
         * Appends to the file from the given length and returns the length reached.
         */
        private long download(long read) throws IOException {
            Request.Builder builder = new Request.Builder().url(mVersion.fileUrl);
            if (read > 0) {
                // E.g. 4096 bytes on disk sends "bytes=4096-".
                builder.header("Range", "bytes=" + read + "-");
            }
            // Published before the flag check, so a concurrent pause either sees the call and
            // cancels it or sets the flag that the next line checks.
            mCall = OkhttpUtil.getClient().newCall(builder.build());
            if (mPaused) {
                mCall.cancel();
            }
            // Blocks on this thread; a cancelled call throws IOException here or during the reads
            // below.
            Response response = mCall.execute();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // A server that ignores the range sends the whole file again.
                boolean append = read > 0 && response.code() == 206;
                // A 200 reply means writing from zero; with append false, FileOutputStream
                // truncates the old file.
                if (!append) {
                    read = 0;
                }
                // Without a known size, the total is the resume point plus the body length, e.g.
                // 4096 + 6000 = 10096.
                long total = mVersion.fileSize > 0 ? mVersion.fileSize
                        : read + response.body().contentLength();
                mFile.getParentFile().mkdirs();
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(mFile, append);
                try {
                    byte[] buffer = new byte[8192];
                    // Progress is sent about every 1% but at least every 8192 bytes: a total of
                    // 1,000,000 gives steps of 10,000, and 300,000 gives 8192.
                    long step = Math.max(total / 100, buffer.length);
                    long lastSent = read;
                    int n;
                    // The flag is checked before each read, so a pause stops the loop within one
                    // buffer even if the cancel has not yet broken the read.
                    while (!mPaused && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        read += n;
                        // The chunk that reaches the total is always reported, even if less than a
                        // step.
                        if (read - lastSent >= step || read == total) {
                            lastSent = read;
                            send(MSG_PROGRESS, progress(read, total));
                        }
                    }
                } finally {
                    // Closed on every path, so bytes already written stay on disk for a later
                    // Range resume.
                    out.close();
                }
                // Bytes now in the file, counted from zero when the server ignored the range.
                return read;
            } finally {
                response.close();
            }
        }

        private Bundle progress(long read, long total) {
            Bundle bundle = new Bundle();
            bundle.putLong("read", read);
            bundle.putLong("total", total);
            return bundle;
        }

        /**
         * With no messenger, messages are dropped; a RemoteException, such as when the receiving
         * process has died, is only logged.
         */
        private void send(int what, Bundle data) {
            Messenger messenger = mMessenger;
            if (messenger == null) {
                return;
            }
            Message msg = Message.obtain();
            msg.what = what;
            if (data != null) {
                msg.setData(data);
            }
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                Log.w(TAG, "send " + what + " failed: " + e);
            }
        }
    }
}
