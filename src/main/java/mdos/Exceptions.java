/*
 * Maps code 1 to mdos.Exception in the given Identity.
 */
package mdos;

// The runtime's exception classes and their codes.
public class Exceptions {
    public static final int MDOS_EXCEPTION = 1;

    public static void registerExceptions(Identity ident) {
        ident.registerException(MDOS_EXCEPTION, Exception.class);
    }
}
