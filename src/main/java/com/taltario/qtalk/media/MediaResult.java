package com.taltario.qtalk.media;

public enum MediaResult 
{
    /**
     * AudioMediator start and stop only ever return OK.
     */
    UNIMPLEMENT, INVALID_STATE, INVALID_PARAMETER, FAIL, OK
}
