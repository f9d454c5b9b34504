/*
 * Starts the native client. Each initClient overload loads the mdj library, then optionally sets
 * the log level and then the module list, and always calls _initClient last, so logging and
 * modules are configured before the client starts.
 */
package mdos;

public class Initializer {
    // The JNI implementations behind the initClient wrappers.
    public static native void _initClient(String clid);
    public static native void _initModules(String[] modules);
    public static native void _initLog(int level);

    public static void load() {
        // The native library is called 'mdj'
        System.loadLibrary("mdj");
    }

    // Returns the classes of the primitive types.
    public static Class[] init() {
        // The order is fixed as boolean, byte, char, short, int, long, float, double, and an index
        // into the result maps to it; for example, index 4 is int.class.
        Class[] ret = {boolean.class, byte.class, char.class, short.class, int.class, long.class,
                float.class, double.class};
        return ret;
    }

    public static void initClient(String clid) {
        load();
        _initClient(clid);
    }

    public static void initClient(String clid, String []modules) {
        load();
        _initModules(modules);
        _initClient(clid);
    }

    public static void initClient(String clid, int level) {
        load();
        _initLog(level);
        _initClient(clid);
    }

    public static void initClient(String clid, String []modules, int level) {
        load();
        _initLog(level);
        _initModules(modules);
        _initClient(clid);
    }
}
