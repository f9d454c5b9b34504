/*
 * Client handle for a native server connection: connect stores the client id returned by native
 * code, and every other call passes that id. While the id is null, the query methods return null
 * (isDirty returns false) without calling native code.
 */
package mdos;

public class Server {
    // Client "connect"
    private static native String connect(String url);
    private static native void disconnect(String clid);
    private static native Object newService(String clid, String svcid, String type, String identity);
    private static native String getRole(String clid);
    private static native Boolean isDirty(String clid);


    private String url;
    private String clid;

    public Server(String url) {
        this.url = url;
        clid = null;
    }

    public void connect() {
        // Calling connect again replaces clid without disconnecting the earlier one.
        clid = connect(url);
    }

    public void disconnect() {
        if(clid == null) {
            return;
        }

        disconnect(clid);
        // Resetting clid makes a second disconnect a no-op.
        clid = null;
    }

    public Object newService(String svcid, Identity ident) {
        if(clid == null) {
            return null;
        }

        // Passes a null type, unlike the three-argument overload.
        return newService(clid, svcid, null, ident.name);
    }

    public Object newService(String svcid, String type, Identity ident) {
        if(clid == null) {
            return null;
        }

        return newService(clid, svcid, type, ident.name);
    }

    public String getRole() {
        if(clid == null) {
            return null;
        }

        return getRole(clid);
    }

    public Boolean isDirty() {
        if(clid == null) {
            return false;
        }

        return isDirty(clid);
    }
}
