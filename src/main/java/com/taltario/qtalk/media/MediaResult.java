package com.taltario.qtalk.media;

public enum MediaResult 
{
    /**
     * AudioMediator and VideoMediator start return OK or FAIL; their stop only ever returns OK.
     */
    UNIMPLEMENT, INVALID_STATE, INVALID_PARAMETER, FAIL, OK
}
