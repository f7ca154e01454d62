/*
 * Streams an HTTP or HTTPS response into a ".part" file beside the target, reports progress and
 * speed through DownloadListener, and renames the file onto the target only after the byte count
 * matches. Before the request is sent, an HTTPS connection gets a TLS socket factory built on
 * SystemTrustManager and a SystemHostnameVerifier.
 */
package com.ly.proxy;

import app.control.SystemHostnameVerifier;
import app.control.SystemTrustManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/** Downloads a URL to a file with progress; HTTPS checks go through the platform's trust. */
public final class FileDownloader {

    public interface DownloadListener {
        /**
         * total is -1 when the server sends no length, and bytesPerSecond comes from speed().
         */
        void onProgress(long downloaded, long total, long bytesPerSecond);
    }

    /** The file appears at path only once the whole body has arrived. */
    public static void download(String url, String path, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            try {
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[]{new SystemTrustManager()}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
            } catch (GeneralSecurityException e) {
                // A TLS setup failure is rethrown as IOException, so callers handle a single
                // exception type.
                throw new IOException(e);
            }
            ((HttpsURLConnection) connection).setHostnameVerifier(new SystemHostnameVerifier());
        }
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            // Any final status other than 200 fails the download before the ".part" file is
            // created.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long total = connection.getContentLengthLong();
            File target = new File(path);
            File part = new File(path + ".part");
            long started = System.nanoTime();
            long lastReport = 0;
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.nanoTime();
                    // At most five updates a second, and always the last one.
                    if (listener != null && now - lastReport >= 200_000_000L) {
                        lastReport = now;
                        listener.onProgress(done, total, speed(done, now - started));
                    }
                }
            }
            // A length of -1 (unknown) skips this check. Otherwise a mismatch, for example 900 of
            // 1000 bytes, deletes the partial file and fails.
            if (total >= 0 && done != total) {
                part.delete();
                throw new IOException("下载不完整: " + done + "/" + total);
            }
            if (listener != null) {
                // The closing report passes done as the total as well, so a listener sees a
                // complete download even when the length was unknown.
                listener.onProgress(done, done, speed(done, System.nanoTime() - started));
            }
            // An existing target is deleted before the rename so the new file takes its place.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("无法保存文件: " + path);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static long speed(long bytes, long nanos) {
        // Bytes per second over the elapsed time: 3,000,000 bytes in 1,500,000,000 ns gives
        // 2,000,000. A zero elapsed time returns the byte count instead of dividing by zero.
        return nanos <= 0 ? bytes : bytes * 1_000_000_000L / nanos;
    }
}
