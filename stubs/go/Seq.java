// Stand-in for gomobile's runtime class go.Seq; the glue stand-in hands Java no Go object.
package go;

public final class Seq {
    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {
        System.loadLibrary("gojni");
    }

    public static void incGoRef(int refnum, Proxy proxy) {}

    public static void trackGoRef(int refnum, Proxy proxy) {}
}
