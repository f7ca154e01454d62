/*
 * Static entry point whose operations are native methods; loading the class runs Seq.touch and
 * then _init, and other bound classes call touch from their own static blocks to force that setup
 * before any native call. The two nested proxy classes let a native object stand behind the
 * SocketProtector and CloudRuleProgressListener interfaces, each keyed by an int refnum registered
 * with Seq.
 */
package engine;

import go.Seq;

public abstract class Engine {

  static { Seq.touch(); _init(); }

  private Engine() {} // uninstantiable

  // Called by other classes to trigger this class's static initialization
  public static void touch() {}

  private static native void _init();

  public static final class proxySocketProtector implements Seq.Proxy, engine.SocketProtector {
    private final int refnum;

    /**
     * Registers one more reference for this handle with Seq and returns the same refnum unchanged.
     */
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }

    /**
     * Adopts an existing refnum; trackGoRef ties this Java object to that number.
     */
    public proxySocketProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public native boolean protect(long fd);
  }

  public static final class proxyCloudRuleProgressListener implements Seq.Proxy, engine.CloudRuleProgressListener {
    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }

    public proxyCloudRuleProgressListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public native void onProgress(String stage, String message, long downloadedBytes, long totalBytes, String currentEntry, String targetPath, boolean resumed);
  }

  public static native void addDirectRule(engine.Rule r);

  public static native String androidPackages();

  public static native long androidPackagesUpdatedAt();

  public static native void clearSocketProtector();

  public static native String cloudRulesLastError();

  public static native boolean cloudRulesReady();

  public static native void emptyDirectRule();

  public static native String getAdData();

  public static native String getAdDeviceID();

  public static native String getBasicSet();

  public static native long getDownload();

  public static native int getStartState();

  public static native String getUpdateUrl(String p0);

  public static native long getUpload();

  public static native String getVersion();

  public static native String initialize(String p0, String p1);

  public static native void insert(engine.Key p0);

  public static native String installCloudRuleResources(byte[] p0, byte[] p1, byte[] p2);

  public static native boolean isRegionRestricted();

  public static native boolean isStarted();

  public static native String lastStartError();

  public static native String lineTestFunction(String p0);

  public static native void setCloudReportMachineCode(String p0);

  public static native void setSocketProtector(engine.SocketProtector protector);

  public static native void start();

  /**
   * The listener parameter accepts any CloudRuleProgressListener implementation; waitCloudRules
   * returns the outcome as a CloudRulePrepareResult.
   */
  public static native String startCloudRules(String p0, String p1, boolean p2, engine.CloudRuleProgressListener p3);

  public static native void stop();

  public static native void traffic();

  public static native engine.CloudRulePrepareResult waitCloudRules();

}
