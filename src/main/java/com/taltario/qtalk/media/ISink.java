/*
 * Declares an empty interface with no methods to implement.
 */
package com.taltario.qtalk.media;

public interface ISink {

}
