/*
 * Handle to a native configuration record identified by an int refnum; the only Java field is that
 * number, so every getter and setter crosses into native code and the values live on the native
 * side. The no-argument constructor asks native code for a new record via __New, while the int
 * constructor adopts an existing one, and both register the pair with Seq. equals, hashCode and
 * toString are built from all thirteen getters, so each call makes many native reads.
 */
package engine;

import go.Seq;

import java.util.Arrays;

public final class Key implements Seq.Proxy {
    static { Engine.touch(); }
    private final int refnum;

    /**
     * Adds a Seq reference for this handle and hands back the same refnum, leaving the stored
     * value unchanged.
     */
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }

    /**
     * For a refnum that already exists natively; no new record is created.
     */
    public Key(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * __New supplies the refnum and the field is assigned before trackGoRef, which needs that
     * number.
     */
    public Key() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();

    public final native long getMTU();
    public final native void setMTU(long v);

    public final native long getMark();
    public final native void setMark(long v);

    public final native String getProxy();
    public final native void setProxy(String v);

    public final native String getRestAPI();
    public final native void setRestAPI(String v);

    public final native String getDevice();
    public final native void setDevice(String v);

    public final native String getLogLevel();
    public final native void setLogLevel(String v);

    public final native String getInterface();
    public final native void setInterface(String v);

    public final native boolean getTCPModerateReceiveBuffer();
    public final native void setTCPModerateReceiveBuffer(boolean v);

    public final native String getTCPSendBufferSize();
    public final native void setTCPSendBufferSize(String v);

    public final native String getTCPReceiveBufferSize();
    public final native void setTCPReceiveBufferSize(String v);

    public final native String getMulticastGroups();
    public final native void setMulticastGroups(String v);

    public final native String getTUNPreUp();
    public final native void setTUNPreUp(String v);

    public final native String getTUNPostUp();
    public final native void setTUNPostUp(String v);

    /**
     * Compares the thirteen values in declaration order and returns false at the first difference,
     * so later getters are not called once a mismatch is found; a null or non-Key argument fails
     * the instanceof test.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Key)) {
            return false;
        }
        Key that = (Key)o;
        // MTU and Mark are longs compared with !=, so for example 1500 against 1400 returns false
        // before any string is read.
        if (this.getMTU() != that.getMTU()) {
                return false;
        }
        if (this.getMark() != that.getMark()) {
                return false;
        }
        {
        // Each string block treats two nulls as equal and a null against a non-null as different;
        // otherwise String.equals decides.
        String a = this.getProxy();
        String b = that.getProxy();
            if (a == null) {
                if (b != null) {
                        return false;
                }
            } else if (!a.equals(b)) {
                return false;
            }
        }
        {
        String a = this.getRestAPI();
        String b = that.getRestAPI();
            if (a == null) {
                if (b != null) {
                        return false;
                }
            } else if (!a.equals(b)) {
                return false;
            }
        }
        {
        String a = this.getDevice();
        String b = that.getDevice();
            if (a == null) {
                if (b != null) {
                        return false;
                }
            } else if (!a.equals(b)) {
                return false;
            }
        }
        {
        String a = this.getLogLevel();
        String b = that.getLogLevel();
            if (a == null) {
                if (b != null) {
                        return false;
                }
            } else if (!a.equals(b)) {
                return false;
            }
        }
        {
        String a = this.getInterface();
        String b = that.getInterface();
            if (a == null) {
                if (b != null) {
                        return false;
                }
            } else if (!a.equals(b)) {
                return false;
            }
        }
        // The boolean sits between the string fields, following declaration order rather than
        // being grouped by type.
        if (this.getTCPModerateReceiveBuffer() != that.getTCPModerateReceiveBuffer()) {
                return false;
        }
        {
        String a = this.getTCPSendBufferSize();
        String b = that.getTCPSendBufferSize();
            if (a == null) {
                if (b != null) {
                        return false;
                }
            } else if (!a.equals(b)) {
                return false;
            }
        }
        {
        String a = this.getTCPReceiveBufferSize();
        String b = that.getTCPReceiveBufferSize();
            if (a == null) {
                if (b != null) {
                        return false;
                }
            } else if (!a.equals(b)) {
                return false;
            }
        }
        {
        String a = this.getMulticastGroups();
        String b = that.getMulticastGroups();
            if (a == null) {
                if (b != null) {
                        return false;
                }
            } else if (!a.equals(b)) {
                return false;
            }
        }
        {
        String a = this.getTUNPreUp();
        String b = that.getTUNPreUp();
            if (a == null) {
                if (b != null) {
                        return false;
                }
            } else if (!a.equals(b)) {
                return false;
            }
        }
        {
        String a = this.getTUNPostUp();
        String b = that.getTUNPostUp();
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

    /**
     * Hashes the same thirteen values that equals compares, boxing MTU and Mark as Long and the
     * flag as Boolean, so equal keys get equal hashes; null strings count as 0 inside
     * Arrays.hashCode.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {getMTU(), getMark(), getProxy(), getRestAPI(), getDevice(), getLogLevel(), getInterface(), getTCPModerateReceiveBuffer(), getTCPSendBufferSize(), getTCPReceiveBufferSize(), getMulticastGroups(), getTUNPreUp(), getTUNPostUp()});
    }

    /**
     * Lists every field as Name:value followed by a comma, including after the last one, so an MTU
     * of 1500 prints as MTU:1500, and the text always ends with a comma and then the closing brace
     * after TUNPostUp.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Null strings print as the word null through StringBuilder.append.
        b.append("Key").append("{");
        b.append("MTU:").append(getMTU()).append(",");
        b.append("Mark:").append(getMark()).append(",");
        b.append("Proxy:").append(getProxy()).append(",");
        b.append("RestAPI:").append(getRestAPI()).append(",");
        b.append("Device:").append(getDevice()).append(",");
        b.append("LogLevel:").append(getLogLevel()).append(",");
        b.append("Interface:").append(getInterface()).append(",");
        b.append("TCPModerateReceiveBuffer:").append(getTCPModerateReceiveBuffer()).append(",");
        b.append("TCPSendBufferSize:").append(getTCPSendBufferSize()).append(",");
        b.append("TCPReceiveBufferSize:").append(getTCPReceiveBufferSize()).append(",");
        b.append("MulticastGroups:").append(getMulticastGroups()).append(",");
        b.append("TUNPreUp:").append(getTUNPreUp()).append(",");
        b.append("TUNPostUp:").append(getTUNPostUp()).append(",");
        return b.append("}").toString();
    }
}
