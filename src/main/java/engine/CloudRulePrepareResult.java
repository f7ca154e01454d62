/*
 * Handle to a native result object kept under an int refnum, with message, fromCache and state
 * read through native getters; loading the class first runs Engine's static setup.
 */
package engine;

import go.Seq;

import java.util.Arrays;

public final class CloudRulePrepareResult implements Seq.Proxy {
    static { Engine.touch(); }
    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }

    public CloudRulePrepareResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public CloudRulePrepareResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();

    public native String message();
    public native boolean fromCache();
    public native String state();

    /**
     * No fields are compared, so any two instances are equal; hashCode returns the constant 1 that
     * Arrays.hashCode gives for an empty array, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof CloudRulePrepareResult)) {
            return false;
        }
        CloudRulePrepareResult that = (CloudRulePrepareResult)o;
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("CloudRulePrepareResult").append("{");
        return b.append("}").toString();
    }
}
