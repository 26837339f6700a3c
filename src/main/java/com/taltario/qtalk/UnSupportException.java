package com.taltario.qtalk;

/**
 * Exception indicating that a requested operation or format is not supported.
 */
public class UnSupportException extends Exception {

    /** UnSupportException serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * UnSupportException constructor with detailed message.
     *
     * @param detailMessage the detail message
     */
    public UnSupportException(final String detailMessage) {
        super(detailMessage);
    }
}
