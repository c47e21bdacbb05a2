/*
 * Collects form fields for a native object. Each add call passes one field name and value across
 * to it, and nothing is kept on the Java side. The object's identity is the refnum registered with
 * Seq at construction.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class OpenConnectFormValues implements Seq.Proxy {
  static {
    Libbox.touch();
  }

  /**
   * Allocates a fresh native object through __NewOpenConnectFormValues. The package-private
   * constructor below instead wraps a refnum that already exists.
   */
  public OpenConnectFormValues() {
    this.refnum = __NewOpenConnectFormValues();
    Seq.trackGoRef(refnum, this);
  }

  OpenConnectFormValues(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  private static native int __NewOpenConnectFormValues();

  public final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof OpenConnectFormValues)) {
      return false;
    }
    OpenConnectFormValues that = (OpenConnectFormValues)o;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("OpenConnectFormValues").append("{");
    return b.append("}").toString();
  }

  public native void add(String fieldName, String fieldValue);
}
