/*
 * Handle to a native subscription object whose only operation is close(), which may throw a
 * checked Exception from the native side. Construction either allocates a new native object or
 * adopts an existing refnum, and both paths register it with Seq.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class OpenConnectStatusSubscription implements Seq.Proxy {
  static {
    Libbox.touch();
  }

  public OpenConnectStatusSubscription() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  OpenConnectStatusSubscription(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  private static native int __New();

  public final int refnum;

  /**
   * Adds one Go-side reference before handing out the same refnum, so the receiver holds its own
   * count.
   */
  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof OpenConnectStatusSubscription)) {
      return false;
    }
    OpenConnectStatusSubscription that = (OpenConnectStatusSubscription)o;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("OpenConnectStatusSubscription").append("{");
    return b.append("}").toString();
  }

  public native void close() throws Exception;
}
