/*
 * Java proxy for a native download session. It keeps only a refnum, and close() is its one
 * operation and may throw a checked Exception. Seq is told of the refnum in both constructors.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class TaildropDownloadSession implements Seq.Proxy {
  static {
    Libbox.touch();
  }

  TaildropDownloadSession(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  public TaildropDownloadSession() {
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
    if (o == null || !(o instanceof TaildropDownloadSession)) {
      return false;
    }
    TaildropDownloadSession that = (TaildropDownloadSession)o;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("TaildropDownloadSession").append("{");
    return b.append("}").toString();
  }

  /**
   * Callers must catch or declare Exception when they end the session.
   */
  public native void close() throws Exception;
}
