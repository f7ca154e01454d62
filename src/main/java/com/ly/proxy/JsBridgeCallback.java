/*
 * Implements ApkUpdater's update callback by building a JavaScript object literal and calling
 * window.onUpdateNeeded, if the page defines it. The script is posted through the bridge's
 * main-thread handler, so it runs on the UI thread whichever thread calls onUpdateNeeded.
 */
package com.ly.proxy;

import org.json.JSONObject;

public final class JsBridgeCallback implements ApkUpdater.UpdateCallback {
    public final JsBridge bridge;

    public JsBridgeCallback(JsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onUpdateNeeded(final String targetVersion, final String changelog) {
        // Builds the literal by hand and escapes version and changelog. changelog is left out when
        // null or empty, and a null version becomes the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"currentVersion\":\"").append(BuildConfig.VERSION_NAME).append("\"");
        sb.append(",\"version\":\"").append(escapeJsonString(String.valueOf(targetVersion))).append("\"");
        if (changelog != null && !changelog.isEmpty()) {
            sb.append(",\"changelog\":\"").append(escapeJsonString(changelog)).append("\"");
        }
        sb.append("}");
        
        final String updateInfo = sb.toString();
        final String script = "if (window.onUpdateNeeded) { window.onUpdateNeeded(" + updateInfo + "); }";
        
        bridge.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                bridge.webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Strips the surrounding quotes that JSONObject.quote adds, leaving escaped content to place
     * between quotes already written.
     */
    private static String escapeJsonString(String value) {
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

}
