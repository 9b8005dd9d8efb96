/*
 * A checked exception whose getMessage returns the message text kept in its own field, the same
 * text it hands to the superclass.
 */
package com.lorvelio.servernpc.utils.exception;

public class InvalidCharacterException extends Exception {

    private static final long serialVersionUID = 8649732232154627783L;
    private String message;

    public InvalidCharacterException(String message) {
        super(message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
