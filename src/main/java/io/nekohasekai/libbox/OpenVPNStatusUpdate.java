/*
 * Wraps one native status update and exposes its endpoints as an iterator object returned from the
 * native side. The wrapper keeps no Java fields beyond refnum, so equality, hashing and toString
 * show no status data.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class OpenVPNStatusUpdate implements Seq.Proxy {
  static {
    Libbox.touch();
  }

  public OpenVPNStatusUpdate() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  OpenVPNStatusUpdate(int refnum) {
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

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof OpenVPNStatusUpdate)) {
      return false;
    }
    OpenVPNStatusUpdate that = (OpenVPNStatusUpdate)o;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("OpenVPNStatusUpdate").append("{");
    return b.append("}").toString();
  }

  /**
   * Each call goes to the native object, and the iterator's contents are not cached here.
   */
  public native OpenVPNEndpointStatusIterator endpoints();
}
