/*
 * Checked exception for a SOAP fault or rejected call; getMessage returns the stored message
 * field.
 */
package app.profile;

public final class SoapFaultException extends Exception {

    public final String message;

    public SoapFaultException(String message) {
        super();
        this.message = message;
    }

    @Override
    public final String getMessage() {
        return message;
    }
}
