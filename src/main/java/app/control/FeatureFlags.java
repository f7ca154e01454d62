package app.control;

/** Switches for optional parts of the app. */
public final class FeatureFlags {
    /** Starts the local HTTP API on port 22999 with the main screen. */
    public static volatile boolean remoteApiEnabled = true;
}
