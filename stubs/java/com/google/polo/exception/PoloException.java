// Stand-in for the pairing library's exception type (com.google.polo is served by no registry).
package com.google.polo.exception;

public class PoloException extends Exception {
    public PoloException(String message) {
        super(message);
    }

    public PoloException(Throwable cause) {
        super(cause);
    }
}
