/*
 * Holds the Context whose assets answer the page's local requests, and maps a file name to the
 * MIME type sent with it.
 */
package z0;

import android.content.Context;

/** The host for the page's local requests: the Context whose assets are served. */
public final class PageHost {
    public final Context context;

    public PageHost(Context context) {
        this.context = context;
    }

    /** MIME type by file name. */
    public static String mimeType(String name) {
        // Locale.ROOT keeps the suffix test case-blind in any default locale, so "INDEX.HTML"
        // still gives text/html.
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".woff2")) return "font/woff2";
        // A suffix not listed, or no suffix at all (such as "data.bin" or "README"), falls back to
        // a generic byte stream.
        return "application/octet-stream";
    }
}
