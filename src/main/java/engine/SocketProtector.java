package engine;

/**
 * Callback passed to Engine.setSocketProtector; a Java implementation keeps an engine socket,
 * given by its file descriptor, out of the VPN tunnel and reports whether that worked.
 */
public interface SocketProtector {
  boolean protect(long fd);
}
