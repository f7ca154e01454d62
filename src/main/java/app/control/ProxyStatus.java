/*
 * Immutable status snapshot carrying proxy state, mode, region, message, byte counts and two
 * flags. Null strings become empty strings, so readers can call string methods without null
 * checks.
 */
package app.control;

public final class ProxyStatus {
    public final boolean active;
    public final boolean connected;
    public final long downBytes;
    public final String message;
    public final String mode;
    public final String region;
    public final String state;
    public final long upBytes;

    /**
     * Parameter order is state, mode, up, down, message, region, connected, active. ProxyStartTask
     * passes the mode all, zero byte counts, an empty region, connected false and active true.
     */
    public ProxyStatus(String state, String mode, long upBytes, long downBytes, String message, String region, boolean connected, boolean active) {
        if (state == null) {
            state = "";
        }
        this.state = state;
        if (mode == null) {
            mode = "";
        }
        this.mode = mode;
        this.upBytes = upBytes;
        this.downBytes = downBytes;
        if (message == null) {
            message = "";
        }
        this.message = message;
        if (region == null) {
            region = "";
        }
        this.region = region;
        this.connected = connected;
        this.active = active;
    }
}
