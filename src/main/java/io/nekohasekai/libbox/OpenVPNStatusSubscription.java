/*
 * Keeps a native subscription reachable through its refnum until close() is called. close()
 * declares Exception, so callers must handle a failure when they end the subscription.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class OpenVPNStatusSubscription implements Seq.Proxy {
  static {
    Libbox.touch();
  }

  public OpenVPNStatusSubscription() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  OpenVPNStatusSubscription(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  private static native int __New();

  public final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  /**
   * Compares no fields, so every instance of this class equals every other instance. hashCode
   * below returns one fixed value to match.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof OpenVPNStatusSubscription)) {
      return false;
    }
    OpenVPNStatusSubscription that = (OpenVPNStatusSubscription)o;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("OpenVPNStatusSubscription").append("{");
    return b.append("}").toString();
  }

  public native void close() throws Exception;
}
