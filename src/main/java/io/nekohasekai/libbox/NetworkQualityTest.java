/*
 * Java handle on a native network quality test. Construct it, call start with a configuration URL,
 * options and a handler, and call cancel to stop it. Each instance holds one refnum, registered
 * with Seq.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class NetworkQualityTest implements Seq.Proxy {
  static {
    Libbox.touch();
  }

  public NetworkQualityTest() {
    this.refnum = __NewNetworkQualityTest();
    Seq.trackGoRef(refnum, this);
  }

  NetworkQualityTest(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  private static native int __NewNetworkQualityTest();

  public final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof NetworkQualityTest)) {
      return false;
    }
    NetworkQualityTest that = (NetworkQualityTest)o;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("NetworkQualityTest").append("{");
    return b.append("}").toString();
  }

  /**
   * maxRuntimeSeconds is given in whole seconds. start returns nothing, so any output has to come
   * back through handler.
   */
  public native void start(String configurationURL, boolean http3Enabled, int maxRuntimeSeconds, boolean rpmEnabled, NetworkQualityTestHandler handler);

  public native void cancel();
}
