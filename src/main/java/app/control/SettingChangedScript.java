/*
 * Runnable that calls window.onSettingChanged(name, enabled) in the bridge's WebView if the page
 * defines that function. Any error is swallowed, so a missing WebView or page only drops the
 * notice.
 */
package app.control;

import com.ly.proxy.JsBridge;

public final class SettingChangedScript implements Runnable {
    public final JsBridge host;
    public final String settingName;
    public final boolean enabled;

    public SettingChangedScript(JsBridge host, String settingName, boolean enabled) {
        this.host = host;
        this.settingName = settingName;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        try {
            // Escape the name so it cannot break out of the quoted JavaScript string
            String name = this.settingName == null ? null
                    : this.settingName.replace("\\", "\\\\").replace("'", "\\'");
            // Example: the name it's becomes onSettingChanged('it\'s', true). A null name prints
            // as the text null inside quotes. The leading javascript: is read by the JavaScript
            // parser as a statement label, so the script still runs.
            String script = String.format("javascript:if(typeof window.onSettingChanged === 'function') { window.onSettingChanged('%s', %b); }",
                    name, this.enabled);
            this.host.webView.evaluateJavascript(script, null);
        } catch (Exception e) {
        }
    }
}
