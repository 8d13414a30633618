package com.mirivo.api.universalreader;

/**
 * Checked exception that carries an integer error code next to the message. Constructors without a
 * code leave it at 0.
 */
public final class UniversalReaderException extends Exception {

    private static final long serialVersionUID = 8109066224267580658L;

    private int mErrorCode;

    /**
     * Create a new Universal reader exception.
     */
    public UniversalReaderException() {
        mErrorCode = 0;
    }

    /**
     * Create a new Universal reader exception.
     *
     * @param message exception message.
     */
    public UniversalReaderException(String message) {
        super(message);

        mErrorCode = 0;
    }

     /**
     * Create a new Universal reader exception.
     *
     * @param message exception message.
      * @param errorCode error code.
     */
    public UniversalReaderException(String message, int errorCode) {
        super(message);

        mErrorCode = errorCode;
    }

    /**
     * Get error code.
     *
     * @return error code.
     */
    public int getErrorCode() {
        // Returns 0 unless the two-argument constructor supplied a code.
        return mErrorCode;
    }
}
