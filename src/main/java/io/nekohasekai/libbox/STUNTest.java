/*
 * Runs a native STUN test. start takes a server string and a handler, and cancel stops the test.
 * The test object lives on the native side and is found by its refnum.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class STUNTest implements Seq.Proxy {
  static {
    Libbox.touch();
  }

  /**
   * Allocates the native test with __NewSTUNTest and registers it with Seq before the instance can
   * be used.
   */
  public STUNTest() {
    this.refnum = __NewSTUNTest();
    Seq.trackGoRef(refnum, this);
  }

  STUNTest(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  private static native int __NewSTUNTest();

  public final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof STUNTest)) {
      return false;
    }
    STUNTest that = (STUNTest)o;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("STUNTest").append("{");
    return b.append("}").toString();
  }

  public native void start(String server, STUNTestHandler handler);

  public native void cancel();
}
