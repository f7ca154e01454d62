package engine;

import go.Seq;

import java.util.Arrays;

/**
 * A direct (bypass) rule whose text lives in a native object; getRule and setRule cross into
 * native code, and Engine.addDirectRule takes a Rule.
 */
public final class Rule implements Seq.Proxy {
    static { Engine.touch(); }
    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }

    /**
     * Wraps an existing native Rule by its reference number.
     */
    public Rule(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Allocates a new native Rule and tracks it under the returned reference number.
     */
    public Rule() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();

    public final native String getRule();
    public final native void setRule(String v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Rule)) {
            return false;
        }
        Rule that = (Rule)o;
        {
        String a = this.getRule();
        String b = that.getRule();
            if (a == null) {
                if (b != null) {
                        return false;
                }
            } else if (!a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {getRule()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Rule").append("{");
        b.append("Rule:").append(getRule()).append(",");
        return b.append("}").toString();
    }
}
