/*
 * Handle on a native session whose only Java operation is close(), which may throw. The
 * package-private constructor adopts a refnum from native code, while the public one asks __New
 * for a new object.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class STUNTestSession implements Seq.Proxy {
  static {
    Libbox.touch();
  }

  STUNTestSession(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  public STUNTestSession() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  private static native int __New();

  public final int refnum;

  /**
   * Increments the native reference count first and then returns refnum, so the count is already
   * raised before the number is used.
   */
  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof STUNTestSession)) {
      return false;
    }
    STUNTestSession that = (STUNTestSession)o;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("STUNTestSession").append("{");
    return b.append("}").toString();
  }

  public native void close() throws Exception;
}
