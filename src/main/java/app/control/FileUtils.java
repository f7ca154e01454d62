/*
 * Small file helpers that work in the app's private files directory. Text is saved with AtomicFile
 * under a class-wide lock and up to three attempts, and read back trimmed with one layer of
 * JSON-style quoting removed. A separate helper builds a list of canonical files with no
 * duplicates.
 */
package app.control;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

public final class FileUtils {
    public static final byte[] GO_PATH_CHECK_BYTES = "go-path-check".getBytes();

    /**
     * Failures are not declared: after three failed attempts the last IOException is rethrown
     * unchecked through sneakyThrow. Callers that need to react must catch IOException themselves.
     */
    public static void writeTextFileAtomic(Context context, String fileName, String text) {
        AtomicFile atomicFile;
        FileOutputStream stream;
        IOException lastError = null;
        // The lock on FileUtils.class keeps two threads in this process from writing the same file
        // at once; it does not guard against other processes.
        synchronized (FileUtils.class) {
            atomicFile = new AtomicFile(new File(context.getFilesDir(), fileName));
            // Example: if the first two attempts throw and the third succeeds, the method returns
            // normally and both earlier errors are dropped.
            for (int i = 1; i <= 3; i++) {
                try {
                    stream = atomicFile.startWrite();
                    try {
                        stream.write(text.getBytes(StandardCharsets.UTF_8));
                        atomicFile.finishWrite(stream);
                        return;
                    } catch (IOException e) {
                        lastError = e;
                    }
                } catch (IOException e) {
                    lastError = e;
                    stream = null;
                }
                if (stream != null) {
                    // Rolls back an attempt whose write or finishWrite failed, so the next attempt
                    // starts from the previous good file.
                    atomicFile.failWrite(stream);
                }
            }
        }
        throw sneakyThrow(lastError == null ? new IOException("保存配置失败") : lastError);
    }

    public static void deleteIfExists(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Null is ignored. Paths that resolve to the same canonical file, such as dir/../x and x, are
     * added only once, and the first one wins.
     */
    public static void addCanonicalFile(ArrayList<File> files, File file) {
        if (file != null) {
            File absoluteFile;
            try {
                absoluteFile = file.getCanonicalFile();
            } catch (IOException e) {
                // If canonicalisation fails, the absolute path is used, so symlinked duplicates
                // may then slip through.
                absoluteFile = file.getAbsoluteFile();
            }
            String absolutePath = absoluteFile.getAbsolutePath();
            Iterator<File> it = files.iterator();
            while (it.hasNext()) {
                if (it.next().getAbsolutePath().equals(absolutePath)) {
                    return;
                }
            }
            files.add(absoluteFile);
        }
    }

    /**
     * Reads with the platform default charset in 4096-char chunks. A missing file throws
     * FileNotFoundException from the stream constructor, before the try block.
     */
    public static String readTextFile(Context context, String fileName) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        StringBuilder content = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
        try {
            char[] buffer = new char[4096];
            while (true) {
                int read = reader.read(buffer);
                if (read == -1) {
                    break;
                }
                content.append(buffer, 0, read);
            }
            reader.close();
            String text = content.toString().trim();
            // Example: the stored text "a\"b" becomes a"b. All backslashes are removed, not just
            // escape pairs.
            if (text.startsWith("\"") && text.endsWith("\"")) {
                text = text.substring(1, text.length() - 1).replace("\\", "");
            }
            // A stored literal null (an unquoted JSON null) reads back as the empty string.
            if (text.equals("null")) {
                return "";
            }
            return text;
        } catch (Throwable failure) {
            // A close failure is attached to the original error as suppressed, so the read error
            // stays the one thrown.
            try {
                reader.close();
            } catch (Throwable closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
