package app.control;

/**
 * Immutable status snapshot. Null strings become empty so readers need no null checks.
 */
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
     * Arguments in order: state, mode, up bytes, down bytes, message, region, connected, active.
     */
    public ProxyStatus(String str, String str2, long j, long j2, String str3, String str4, boolean z, boolean z2) {
        if (str == null) {
            str = "";
        }
        this.state = str;
        if (str2 == null) {
            str2 = "";
        }
        this.mode = str2;
        this.upBytes = j;
        this.downBytes = j2;
        if (str3 == null) {
            str3 = "";
        }
        this.message = str3;
        if (str4 == null) {
            str4 = "";
        }
        this.region = str4;
        this.connected = z;
        this.active = z2;
    }
}
