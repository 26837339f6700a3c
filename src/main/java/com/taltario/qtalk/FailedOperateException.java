package com.taltario.qtalk;

/**
 * Exception indicating operation was failed.
 *
 */
public class FailedOperateException extends Exception {

    /** FailedOperateException serial verison UID. */
    private static final long serialVersionUID = 1L;
    
    /** Detail message. */
    private String mDetailMessage = null;
    
    /**
     * FailedOperateException constructor with throwable object.
     * 
     * @param e the object that indicates failure
     */
    public FailedOperateException(final Throwable e) {
        // Leaves mDetailMessage null, so messages come from the superclass, which uses
        // cause.toString(), or null for a null cause.
        super(e);
    }
    
    /**
     * FailedOperateException constructor with detailed message.
     * 
     * @param detailMessage the detail message
     */
    public FailedOperateException(final String detailMessage) {
        super(detailMessage);
        mDetailMessage = detailMessage;
    }
    
    /**
     * Get exception message with details.
     * 
     * @return the string to describe exception details
     */
    @Override
    public String getMessage() {
        // A non-null detail message takes precedence over the superclass message.
        return mDetailMessage != null ? mDetailMessage : super.getMessage();
    }

    /**
     * Get exception message with details.
     * 
     * @return the string to describe exception details
     */
    @Override
    public String getLocalizedMessage() {
        // Mirrors getMessage, so no separate localized text is produced.
        return mDetailMessage != null ? mDetailMessage : super.getLocalizedMessage();
    }
    
}
