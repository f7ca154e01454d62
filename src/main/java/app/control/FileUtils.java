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
     * Writes text under the app files directory through AtomicFile, so a reader sees either the
     * old content or the complete new content. The class lock keeps writers in this process from
     * interleaving. It tries up to three times.
     */
    public static void writeTextFileAtomic(Context context, String str, String str2) {
        AtomicFile atomicFile;
        FileOutputStream startWrite;
        IOException iOException = null;
        synchronized (FileUtils.class) {
            atomicFile = new AtomicFile(new File(context.getFilesDir(), str));
            for (int i = 1; i <= 3; i++) {
                try {
                    startWrite = atomicFile.startWrite();
                    try {
                        startWrite.write(str2.getBytes(StandardCharsets.UTF_8));
                        atomicFile.finishWrite(startWrite);
                        return;
                    } catch (IOException e) {
                        iOException = e;
                    }
                } catch (IOException e2) {
                    iOException = e2;
                    startWrite = null;
                }
                // Only a stream that was actually opened is rolled back. failWrite discards the
                // partial new file.
                if (startWrite != null) {
                    atomicFile.failWrite(startWrite);
                }
            }
        }
        // After three failures the last IOException is rethrown unchecked. The fallback message
        // only applies if none was recorded.
        throw sneakyThrow(iOException == null ? new IOException("保存配置失败") : iOException);
    }

    public static void deleteIfExists(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Adds the canonical form of the file unless an entry with the same absolute path is already
     * present. If canonicalisation fails, the absolute path is used instead. Null is ignored.
     */
    public static void addCanonicalFile(ArrayList<File> arrayList, File file) {
        if (file != null) {
            File absoluteFile;
            try {
                absoluteFile = file.getCanonicalFile();
            } catch (IOException e) {
                absoluteFile = file.getAbsoluteFile();
            }
            Object absolutePath = absoluteFile.getAbsolutePath();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                if (((File) it.next()).getAbsolutePath().equals(absolutePath)) {
                    return;
                }
            }
            arrayList.add(absoluteFile);
        }
    }

    /**
     * A missing file throws here, because opening the stream fails.
     */
    public static String readTextFile(Context context, String str) throws IOException {
        File file = new File(context.getFilesDir(), str);
        StringBuilder stringBuilder = new StringBuilder();
        FileInputStream fileInputStream = new FileInputStream(file);
        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
        try {
            char[] cArr = new char[4096];
            while (true) {
                int read = inputStreamReader.read(cArr);
                if (read == -1) {
                    break;
                }
                stringBuilder.append(cArr, 0, read);
            }
            inputStreamReader.close();
            // Quoted text is unwrapped and every backslash is dropped. For example, the file text
            // "a\b" with its quotes reads as ab.
            str = stringBuilder.toString().trim();
            if (str.startsWith("\"") && str.endsWith("\"")) {
                str = str.substring(1, str.length() - 1).replace("\\", "");
            }
            // The literal text null reads as an empty string.
            if (str.equals("null")) {
                return "";
            }
            return str;
        } catch (Throwable th) {
            try {
                inputStreamReader.close();
            } catch (Throwable th3) {
                th.addSuppressed(th3);
            }
            throw th;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
