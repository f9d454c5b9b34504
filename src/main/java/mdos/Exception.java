/*
 * Shadows java.lang.Exception by name inside package mdos and has only a message constructor.
 */
package mdos;

// An error raised by the runtime or one of its services.
public class Exception extends java.lang.Exception {
    public Exception(String message) {
        super(message);
    }
}
