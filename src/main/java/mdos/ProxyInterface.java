/*
 * Declares only close, with no arguments or result.
 */
package mdos;

// Implemented by objects handed through the runtime: close() unregisters the proxy (see Proxy).
public interface ProxyInterface {
    public void close();
}
