// Host stand-in: the TUN device. Remembers what each VpnService.Builder.establish() configured
// (addresses, routes, DNS, MTU, session, allowed/disallowed apps) and the descriptor it handed out.
package host;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TunDevice {
    /** One establish() call: what the builder held at that moment. */
    public static final class Config {
        public final List<String> addresses = new ArrayList<>();   // "10.1.1.2/24"
        public final List<String> routes = new ArrayList<>();      // "0.0.0.0/0", "::/0"; excluded ones as "exclude x/n"
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> allowedApps = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();
        public int mtu;
        public String session;
        /** The descriptor establish() returned (null when the app was not prepared). */
        public ParcelFileDescriptor fd;
        /** The file behind fd: what the app writes to the TUN lands here. */
        public File file;

        @Override public String toString() {
            return "TUN{addresses=" + addresses + ", routes=" + routes + ", dns=" + dnsServers + ", mtu=" + mtu
                    + ", session=" + session + ", allowed=" + allowedApps + ", disallowed=" + disallowedApps
                    + ", fd=" + (fd == null ? "null" : file) + "}";
        }
    }

    private static final List<Config> CONFIGS = new CopyOnWriteArrayList<>();

    private TunDevice() {}

    static void add(Config c) { CONFIGS.add(c); }

    /** The config of the latest establish() call, or null if none. */
    public static Config last() { return CONFIGS.isEmpty() ? null : CONFIGS.get(CONFIGS.size() - 1); }

    /** Every establish() call so far, oldest first. */
    public static List<Config> all() { return Collections.unmodifiableList(new ArrayList<>(CONFIGS)); }

    public static boolean establishCalled() { return !CONFIGS.isEmpty(); }

    public static void reset() { CONFIGS.clear(); }
}
