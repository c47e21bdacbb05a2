/*
 * Wraps a native inbox subscription as a refnum plus close(). Both constructors register the
 * instance with Seq. equals, hashCode and toString use no per-instance data, so any two
 * subscriptions print and compare alike.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class TaildropInboxSubscription implements Seq.Proxy {
  static {
    // Calling a static Libbox method initializes Libbox when this class first loads, ahead of any
    // native call here.
    Libbox.touch();
  }

  TaildropInboxSubscription(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  public TaildropInboxSubscription() {
    this.refnum = __New();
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
    if (o == null || !(o instanceof TaildropInboxSubscription)) {
      return false;
    }
    TaildropInboxSubscription that = (TaildropInboxSubscription)o;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("TaildropInboxSubscription").append("{");
    return b.append("}").toString();
  }

  public native void close() throws Exception;
}
