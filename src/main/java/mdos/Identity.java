/*
 * Binds a named identity to a native registry. Every method forwards to a native call with the
 * identity's name as the first argument, so services, types, factories, initializers, interfaces
 * and exception codes are all scoped to that name. The constructor must run before any other call,
 * because it creates the identity natively. It registers exceptions only when this instance is the
 * one that created the identity.
 */
package mdos;

import java.lang.reflect.Method;

public class Identity {
    /**
     * This is the key passed to every native call, so changing it after construction makes later
     * calls target a different identity.
     */
    public String name;
    
    // Identity handling
    private static native boolean _createIdentity(String name);

    // Services
    private static native void _registerService(String n, String service, Object o);
    private static native void _unregisterService(String n, String service);
    private static native Object _searchService(String n, String service);

    // Types, interfaces and exceptions
    private static native void _registerType(String n, String name, Class cls, String parent);
    private static native void _unregisterType(String n, String name);
    private static native void _setFactory(String n, String name, Method factory);
    private static native void _setInitializer(String n, String name, Method initializer);
    private static native void _setInterfaces(String n, String type, Class[] ifaceCls);
    private static native void _setRemoteInterfaces(String n, String type, String remoteID, Class[] ifaceCls);
    private static native void _registerException(String n, int code, Class ex);
    private static native void _unregisterException(String n, int code);

    // Create a named identity if it doesn't exist.
    public Identity(String identity) {
        name = identity;
        // A false result means the identity already existed, so exception registration is not done
        // again here.
        if(_createIdentity(identity)) {
            // Register exceptions if we created the Identity first
            Exceptions.registerExceptions(this);
        }
    }

    // Register a service with this name.
    public void registerService(String name, Object o) {
        _registerService(this.name, name, o);
    }

    public void unregisterService(String name) {
        _unregisterService(this.name, name);
    }

    public Object searchService(String name) {
        return _searchService(this.name, name);
    }


    /*** Types, interfaces and exceptions **/
    public void registerType(String type, Class proto, String parent) {
        _registerType(this.name, type, proto, parent);
    }

    public void unregisterType(String type) {
        _unregisterType(this.name, type);
    }

    public void setFactory(String type, Method factory) {
        _setFactory(this.name, type, factory);
    }

    public void setInitializer(String type, Method initializer) {
        _setInitializer(this.name, type, initializer);
    }
    public void setInterfaces(String type, Class[] ifaces) {
        _setInterfaces(this.name, type, ifaces);
    }
    /**
     * Works like the two-argument form but goes to the remote variant, which also receives
     * remoteID; note that the native call takes remoteID before the interface array.
     */
    public void setInterfaces(String type, Class[] ifaces, String remoteID) {
        _setRemoteInterfaces(this.name, type, remoteID, ifaces);
    }

    public void registerException(int code, Class ex) {
        _registerException(this.name, code, ex);
    }

    public void unregisterException(int code) {
        _unregisterException(this.name, code);
    }
}
