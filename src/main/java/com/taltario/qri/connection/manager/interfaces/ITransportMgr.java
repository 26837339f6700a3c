/*
 * Transport manager: add or remove IConnections, then send command, audio or video buffers with
 * explicit lengths.
 */
package com.taltario.qri.connection.manager.interfaces;

public interface ITransportMgr {

	public int addConnection( IConnection conn);
	public int removeConnection ( IConnection conn );
	
	public int sendCommand( byte[] cmd_p, int length);
	public int sendAudio( byte[] audio, int length );
	public int sendVideo( byte[] video, int length);
	
}
