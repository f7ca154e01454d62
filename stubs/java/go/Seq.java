package go;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the gomobile runtime class. Reference counting is plain bookkeeping here; the
 * static initializer loads the engine's native library (libgojni.so).
 *
 * The library is not loaded from its own path but from a fresh temp copy: Robolectric loads app
 * classes in one class loader per sandbox, and the JVM refuses to load one .so path into two
 * class loaders. Each copy also gets its own native engine state.
 */
public final class Seq {
    /** Implemented by Java handles of native (Go-side) objects. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> refs = new HashMap<>();

    static {
        loadLibrary();
    }

    private Seq() {}

    /** Called by binding classes to trigger this class's static initialization. */
    public static void touch() {}

    /** Counts one more reference handed across for refnum. */
    public static void incGoRef(int refnum, Object o) {
        synchronized (refs) {
            refs.merge(refnum, 1, Integer::sum);
        }
    }

    /** Records that a Java object now stands for refnum. */
    public static void trackGoRef(int refnum, Object o) {
        synchronized (refs) {
            refs.putIfAbsent(refnum, 0);
        }
    }

    private static void loadLibrary() {
        String name = System.mapLibraryName("gojni");
        String path = System.getProperty("java.library.path", "");
        for (String dir : path.split(File.pathSeparator)) {
            if (dir.isEmpty()) {
                continue;
            }
            File lib = new File(dir, name);
            if (!lib.isFile()) {
                continue;
            }
            try {
                Path copy = Files.createTempFile("gojni", ".so");
                copy.toFile().deleteOnExit();
                Files.copy(lib.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.toAbsolutePath().toString());
                return;
            } catch (IOException e) {
                UnsatisfiedLinkError err = new UnsatisfiedLinkError("cannot copy " + lib + ": " + e);
                err.initCause(e);
                throw err;
            }
        }
        // Not on java.library.path: let the JVM search and report in its usual way.
        System.loadLibrary("gojni");
    }
}
