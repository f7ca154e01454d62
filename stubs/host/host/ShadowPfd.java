// Host stand-in: ParcelFileDescriptor shadow (Robolectric's, plus detachFd). detachFd() hands out the real
// descriptor number and keeps it open for its new owner (e.g. the native engine), as on a phone.
package host;

import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowPfd extends ShadowParcelFileDescriptor {
    /** Detached descriptors stay referenced so the JVM never closes the file behind the new owner's back. */
    private static final List<ParcelFileDescriptor> DETACHED = new CopyOnWriteArrayList<>();

    @RealObject private ParcelFileDescriptor self;
    private boolean detached;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        detached = true;
        DETACHED.add(self);
        return fd;
    }

    /** After detachFd() the descriptor belongs to whoever took it: closing this object leaves it open. */
    @Implementation
    @Override
    protected void close() throws IOException {
        if (!detached) super.close();
    }
}
