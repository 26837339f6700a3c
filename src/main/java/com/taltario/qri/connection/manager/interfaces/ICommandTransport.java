/*
 * Command sender taking a buffer plus length, with a callback and channel count.
 */
package com.taltario.qri.connection.manager.interfaces;

public interface ICommandTransport {
	
	public int sendCmd( byte[] data, int length);
	public void setCallback( ICommandTransportCB cb );
	
	public int getChannelCount();
}
