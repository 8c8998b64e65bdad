package shark.sdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    public static final class FileOps {

        /**
         * Creates the file and its parent directories when they are missing.
         */
        public static void createFile(File file) throws IOException {
            File parent = file.getParentFile();
            // isDirectory is checked first because mkdirs returns false for an existing directory.
            // A parent that is a plain file fails here.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            // An existing file is kept and not truncated; copyStream overwrites it afterwards.
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException("cannot create " + file);
            }
        }

        /**
         * Writes the whole stream to the file, replacing its content, and closes the stream.
         */
        public static void copyStream(InputStream input, File file) throws IOException {
            // The input is closed even when opening the output fails.
            try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Stops at the end of the stream, where read returns -1.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }
}
