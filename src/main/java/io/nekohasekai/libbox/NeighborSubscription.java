/*
 * Wraps an object held on the native Go side, known here only by its int reference number, and
 * exposes close() as its one native operation. Both constructors register that reference with Seq,
 * which ties this Java wrapper to the Go object.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class NeighborSubscription implements Seq.Proxy {
  static {
    // Runs once at class initialization, before any constructor or native method of this class can
    // run.
    Libbox.touch();
  }

  public NeighborSubscription() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  NeighborSubscription(int refnum) {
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
    if (o == null || !(o instanceof NeighborSubscription)) {
      return false;
    }
    NeighborSubscription that = (NeighborSubscription)o;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("NeighborSubscription").append("{");
    return b.append("}").toString();
  }

  public native void close();
}
