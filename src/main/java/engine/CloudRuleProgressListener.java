/*
 * Callback for progress reports: stage, message, byte counts, entry, path and resumed flag.
 */
package engine;

public interface CloudRuleProgressListener {
  void onProgress(String stage, String message, long downloadedBytes, long totalBytes, String currentEntry, String targetPath, boolean resumed);
}
