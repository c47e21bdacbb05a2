// Stand-in for the gomobile runtime class go.Seq, which the generated libbox bindings in
// src/main/java/io/nekohasekai/libbox call: the Proxy interface and the reference tracking. There is
// no Go side behind the stand-in, so there are no Go references to track.
package go;

public final class Seq {
  private Seq() {}

  /** A Java object that stands for a Go object. */
  public interface Proxy {
    int incRefnum();
  }

  public static void trackGoRef(int refnum, Proxy obj) {}

  public static void incGoRef(int refnum, Proxy obj) {}
}
