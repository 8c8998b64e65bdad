package com.mivarex.prescreen.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads assets, and keeps the last article list the server gave in the app's files directory so
 * the news card can show it before the next request returns.
 */
public class FileIOUtils {

    private static final String TAG = "FileIOUtils";
    /**
     * The cached article list (BSArticleInfo JSON) under Context.getFilesDir().
     */
    private static final String ARTICLE_LIST_FILE = "article_list.json";
    /**
     * Writes come from the HTTP callback thread, reads from the main thread.
     */
    private static final Object sArticleLock = new Object();

    /**
     * The whole asset as a UTF-8 String, null when it can't be read.
     */
    public static String readFileFromAsset(Context context, String fileName) {
        // try-with-resources closes the asset stream on every path.
        try (InputStream in = context.getAssets().open(fileName)) {
            return readAll(in);
        } catch (IOException e) {
            LogUtils.w(TAG, "readFileFromAsset " + fileName + " failed: " + e);
            return null;
        }
    }

    /**
     * The cached article list JSON, null when none was written.
     */
    public static String readArticleListFile(Context context) {
        // Takes the same lock as writes, so a read never sees a file this process is still
        // writing.
        synchronized (sArticleLock) {
            File file = new File(context.getFilesDir(), ARTICLE_LIST_FILE);
            if (!file.exists()) {
                return null;
            }
            // An empty file gives "", not null.
            try (InputStream in = new FileInputStream(file)) {
                return readAll(in);
            } catch (IOException e) {
                LogUtils.w(TAG, "readArticleListFile failed: " + e);
                return null;
            }
        }
    }

    /**
     * Replaces the cached article list with json.
     */
    public static void writeArticleListToFile(Context context, String json) {
        synchronized (sArticleLock) {
            File file = new File(context.getFilesDir(), ARTICLE_LIST_FILE);
            // FileOutputStream truncates first. A failure partway through leaves a partial file
            // behind, which the next read returns as it is.
            try (OutputStream out = new FileOutputStream(file)) {
                // json must not be null. It is written as UTF-8, the charset readAll decodes with.
                out.write(json.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                LogUtils.w(TAG, "writeArticleListToFile failed: " + e);
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Bytes are decoded once at the end, so a multi-byte character split across two 4096-byte
        // reads stays whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
