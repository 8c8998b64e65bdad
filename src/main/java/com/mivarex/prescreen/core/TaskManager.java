package com.mivarex.prescreen.core;

import android.os.Handler;
import android.os.Looper;

import com.mivarex.prescreen.util.Singleton;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's executors: one disk-IO worker thread and the main thread.
 */
public class TaskManager {

    private static final String TAG = "TaskManager";

    /**
     * Holds the one TaskManager that getDefault returns.
     */
    private static final Singleton<TaskManager> gDefault = new Singleton<TaskManager>() {
        @Override
        protected TaskManager create() {
            return new TaskManager();
        }
    };

    /**
     * One worker thread, so queued work runs in order: the config seeding that App.init queues
     * first is done before any later read.
     */
    private final ExecutorService mDiskIO;
    private final Executor mMainThread;

    private TaskManager() {
        mDiskIO = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // The name marks this thread in stack traces and thread dumps.
                Thread thread = new Thread(r, "disk_io");
                // A daemon thread keeps the process from waiting on an idle worker at exit.
                thread.setDaemon(true);
                return thread;
            }
        });
        mMainThread = new MainThreadExecutor();
    }

    public static TaskManager getDefault() {
        return gDefault.get();
    }

    /**
     * Returns an ExecutorService; callers may cast it to submit Callables.
     */
    public Executor diskIO() {
        return mDiskIO;
    }

    public Executor mainThread() {
        return mMainThread;
    }

    private static class MainThreadExecutor implements Executor {
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Handler.post always queues. Even when called on the main thread, the command runs
            // only after the messages already pending, never inline.
            mMainHandler.post(command);
        }
    }
}
