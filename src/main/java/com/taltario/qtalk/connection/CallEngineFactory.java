package com.taltario.qtalk.connection;

import com.taltario.qtalk.FailedOperateException;
import com.taltario.qtalk.UnSupportException;

/**
 * Calling Engine Factory.
 *
 */
public class CallEngineFactory {

    /**
     * Create a calling engine.
     * 
     * @param listenPort the port number to listen for register/incoming call
     * @return instance of {@link com.taltario.qtalk.connection.ICallEngine}
     * @throws FailedOperateException thrown on any failure to create engine
     * @throws UnSupportException thrown if the functionality is not suppored
     */
    public static ICallEngine createCallEngine(final int listenPort) throws FailedOperateException, UnSupportException {
        
        // Returns null and throws neither declared exception, so callers need a null check before
        // using the result.
        return null;
    }
    
}
