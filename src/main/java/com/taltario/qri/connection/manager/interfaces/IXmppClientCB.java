package com.taltario.qri.connection.manager.interfaces;

/**
 * Xmpp client callback 
 * for xmpp service and for main activity
 *
 */
public interface IXmppClientCB {
	
	/**
	 * signstatus_p is an int status; online tells whether presence went on or off.
	 */
	public void onSignIn ( int signstatus_p );
	public void onSignOut();
	public void onRecvMessage( String from, String to, String body );
	public void onPresenced( String from, String to, boolean online);
	
}
