package mdos;

// An error raised by the runtime or one of its services; code is the runtime's error code.
public class Exception extends java.lang.Exception {
    public int code;

    public Exception(String message) {
        super(message);
    }

    public Exception(int code, String message) {
        super(message);
        this.code = code;
    }
}
