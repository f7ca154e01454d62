package app.control;

import com.ly.proxy.JsBridge;

/**
 * The script calls onSettingChanged only if the page defines it, so pages without the hook raise
 * no script error.
 */
public final class SettingChangedScript implements Runnable {
    public final JsBridge host;
    public final String settingName;
    public final boolean enabled;

    public SettingChangedScript(JsBridge jsBridge, String str, boolean z) {
        this.host = jsBridge;
        this.settingName = str;
        this.enabled = z;
    }

    @Override
    public final void run() {
        try {
            // Escape the name so it cannot break out of the quoted JavaScript string
            String name = this.settingName == null ? null
                    : this.settingName.replace("\\", "\\\\").replace("'", "\\'");
            String format = String.format("javascript:if(typeof window.onSettingChanged === 'function') { window.onSettingChanged('%s', %b); }",
                    name, Boolean.valueOf(this.enabled));
            // Failures here are swallowed, and the change is simply not reported.
            this.host.webView.evaluateJavascript(format, null);
        } catch (Exception e) {
        }
    }
}
