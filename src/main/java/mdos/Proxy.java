/*
 * Wraps a local object in a JDK dynamic proxy whose calls go to that object by reflection, and
 * fall back to a native remote call when reflection rejects the arguments or access. newInstance
 * creates the handler, builds the proxy and stores it back on the handler, so that finalize can
 * pass it to unregister. Unregistration happens on close(), on a proxied finalize() call, or when
 * this handler itself is finalized.
 */
package mdos;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

// Only for internal use.
public class Proxy implements InvocationHandler {
    // Calls other than finalize() and ProxyInterface.close() are invoked on the local object,
    //   and executed remotely if the local invocation fails.
    private static native Object remoteExec(Object proxy, Method method, Object []args, Map switches, int timeout);
    private static native void unregister(Object proxy);

    public static Object newInstance(Object obj, Class []interfaces) {
        // Wrap obj in a JDK proxy implementing the given interfaces, and return that proxy.
        Proxy th = new Proxy(obj);
        // The proxy is defined in obj's class loader, so the given interfaces must be visible from
        // that loader.
        Object o = java.lang.reflect.Proxy.newProxyInstance(obj.getClass().getClassLoader(), interfaces, th);
        th.proxy = o;
        return o;
    }

    private Proxy(Object obj)
    {
        this.obj = obj;
    }

    @Override
    protected void finalize() throws Throwable {
        unregister(proxy);
        super.finalize();
    }

    public Object getObject() {
        return obj;
    }

    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args)
            throws Throwable
        {
            // Calls to finalize() and to the ProxyInterface.close method only unregister
            //   the proxy.  All others go to the local object first.
            if(m.getName().equals("finalize")) {
                unregister(proxy);
                super.finalize();
                return null;
            } else if(m.getDeclaringClass().equals(ProxyInterface.class)) {
                if(m.getName().equals("close")) {
                    unregister(proxy);
                    return null;
                }
            }

            // We'll try to locally invoke the method if possible.
            try {
                // If obj is not an instance of the method's declaring type, or args do not match,
                // reflection throws IllegalArgumentException, and the remote path is taken.
                return m.invoke(obj, args);
            }
            catch (java.lang.IllegalArgumentException e) {
                // Local invocation failed, so execute the method remotely.
                return remoteExec(proxy, m, args, null, 0);
            }
            catch (java.lang.IllegalAccessException e) {
                // Local invocation failed, so execute the method remotely.
                return remoteExec(proxy, m, args, null, 0);
            }
            catch (java.lang.reflect.InvocationTargetException e) {
                // The local method itself threw: the caller gets that exception.
                throw e.getCause();
            }
        }

    public Object obj; 
    public Object proxy;  // The JDK proxy associated with this class
}
