// Host stand-in: shadow of android.net.VpnService.Builder. Fills what Robolectric lacks (String address
// forms, the installed-app check, establish() returning a descriptor) and records each establish() in TunDevice.
package host;

import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject private VpnService.Builder real;

    // The String forms: the platform parses numerically (missing here); InetAddress.getByName, then the real InetAddress form.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real.addAddress(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real.addRoute(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real.addDnsServer(parse(address));
    }

    /** The platform's check that the app is installed, answered by the app context's PackageManager. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    /** Returns a real descriptor (a temp file opened read-write) once the app is prepared; null otherwise, as the platform. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        TunDevice.Config c = new TunDevice.Config();
        for (LinkAddress a : ReflectionHelpers.<List<LinkAddress>>getField(real, "mAddresses")) {
            c.addresses.add(text(a.getAddress(), a.getPrefixLength()));
        }
        for (RouteInfo r : ReflectionHelpers.<List<RouteInfo>>getField(real, "mRoutes")) {
            IpPrefix p = r.getDestination();
            c.routes.add((r.getType() == RouteInfo.RTN_UNICAST ? "" : "exclude ") + text(p.getAddress(), p.getPrefixLength()));
        }
        Object config = ReflectionHelpers.getField(real, "mConfig");
        addAll(c.dnsServers, ReflectionHelpers.getField(config, "dnsServers"));
        addAll(c.allowedApps, ReflectionHelpers.getField(config, "allowedApplications"));
        addAll(c.disallowedApps, ReflectionHelpers.getField(config, "disallowedApplications"));
        c.mtu = ReflectionHelpers.<Integer>getField(config, "mtu");
        c.session = ReflectionHelpers.getField(config, "session");
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) == null) {
            try {
                c.file = File.createTempFile("tun", ".dev");
                c.file.deleteOnExit();
                c.fd = ParcelFileDescriptor.open(c.file,
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
            } catch (IOException e) {
                throw new IllegalStateException("TUN stand-in: " + e, e);
            }
        }
        TunDevice.add(c);
        return c.fd;
    }

    private static void addAll(List<String> to, List<String> from) {
        if (from != null) to.addAll(from);
    }

    private static InetAddress parse(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address", e);   // what the platform's parse throws
        }
    }

    /** "10.1.1.2/24", "::/0", "fd00::1/128". */
    static String text(InetAddress a, int prefixLength) {
        String s = a.getHostAddress();
        if (a instanceof Inet6Address) {
            s = s.replaceFirst("%.*$", "").replaceFirst("((?:^|:)0(?::0)+(?::|$))", "::");
        }
        return s + "/" + prefixLength;
    }

}
