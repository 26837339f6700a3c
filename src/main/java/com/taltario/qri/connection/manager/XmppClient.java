/*
 * Runs the XMPP session for the connection manager through Smack. signIn() builds a new connection
 * and installs one listener for all packets. That listener sends presence packets through the
 * roster listener and message bodies to IXmppClientCB, each sender split into bare JID and
 * resource. signIn() then logs in, announces itself as available and attaches the roster listener,
 * and reports its result both as the return value and through onSignIn(). The send methods share
 * mConnection; when it is missing or closed they report onSignOut() instead of sending.
 */
package com.taltario.qri.connection.manager;

import com.taltario.qri.connection.manager.interfaces.IXmppClientCB;
import com.taltario.qri.connection.manager.util.MyLog;

import java.util.Collection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class XmppClient {
	private static final String TAG = "XmppClient";
	
	/**
	 * Result codes: 0 success, -1 other failure, -2 when the server answers 502 or 504, and -3 on
	 * SASL authentication failure.
	 */
	public static final int SIGNIN_SUCCESS = 0;
	private static final int SIGNIN_FAIL = -1;
	private static final int SIGNIN_NOCONNECTION = -2;
	private static final int SIGNIN_WRONGACCOUNT = -3;
	
	private MyLog mLog = new MyLog(TAG);
	
	private IXmppClientCB mCallback = null;
	private XMPPConnection mConnection = null;
	private Roster mRoster = null;
	private RosterListener mRosterListener = null;
	
	/**
	 * Only presenceChanged() acts. "user@host/vb1.baby" is passed on as bare JID and resource; a
	 * sender with no "/" or with more than one is passed whole with a null resource.
	 */
	XmppClient(IXmppClientCB callback){
		
		mCallback = callback;
		
		mRosterListener = new RosterListener() {
			
			@Override
			public void entriesDeleted(Collection<String> list) {
				mLog.D("EntriesDeleted: "+ list.toString());
			}

			@Override
			public void entriesUpdated(Collection<String> list) {
				mLog.D("EntriesUpdated: "+ list.toString());
			}

			@Override
			public void presenceChanged(Presence presence) {
				String userID = presence.getFrom();
				mLog.D("presenceChanged : " + presence.getFrom() + " : " + presence.toString() +" : "+presence.getTo());
				
				String[] userID_token = userID.split("/");
				
				
				if ( userID_token.length == 2 )//have resource 
				{
					if (mCallback != null)
						mCallback.onPresenced( userID_token[0] , userID_token[1], presence.isAvailable());
				}
				else
				{
					if (mCallback != null)
						mCallback.onPresenced( userID , null, presence.isAvailable());
				}
			}

			@Override
			public void entriesAdded(Collection<String> list) {
				mLog.D("EntriesAdded: "+ list.toString());
			}
		};
	}
	
	/**
	 * A plain method, not an override of Object.finalize(), so it runs only when called.
	 */
	void finalizer()
	{
		signOut();
	}
	
	/**
	 * Returns one of the SIGNIN_ codes and also reports it through onSignIn() before returning.
	 * Any XMPPException is turned into a code, while other exceptions propagate.
	 */
	int signIn(String id, String domain,String password, String resource, String hostServer, int port)
	{
		mLog.D("==>signIn");
		int result = SIGNIN_FAIL;

		ConnectionConfiguration configuration = new ConnectionConfiguration(
				hostServer, port, domain);
		
		// A new connection is built on every sign-in; the previous one is closed, not reused.
		if (mConnection != null && mConnection.isConnected())
			mConnection.disconnect();
		mConnection = new XMPPConnection(configuration);
		
		try
		{
			// A null filter passes every packet, and the kind of packet is chosen by substring
			// tests on its XML.
			mConnection.addPacketListener(new PacketListener() {
				
				@Override
				public void processPacket(Packet packet) {

					if (packet.toXML().contains("<presence"))
					{
						mRosterListener.presenceChanged((Presence)packet);
					}
					else if (packet.toXML().contains("<message") )
					{	
						Message message = (Message)packet;
						

						if (message.getBody() != null)
						{		
							mLog.D("message :"+message.getFrom() +" : " + message.getBody());
							
							// Uses the same splitting rule as the roster listener.
							String[] userID_token = message.getFrom().split("/");
							
							if (userID_token.length == 2) //have resource
							{
								if (mCallback != null)
									mCallback.onRecvMessage(userID_token[0], userID_token[1], message.getBody());
							}
							else
							{
								if (mCallback != null)
									mCallback.onRecvMessage(message.getFrom(), null, message.getBody());
							}
						}
						else
						{
							
						}
					}
					else if (packet.toXML().contains("<iq") || packet.toXML().contains("<failure") )
					{
						
					}
					else if (packet.toXML().contains("<success") )
					{
						mLog.I("Success");
					}
					else
					{
						mLog.D("processPacket :"+packet.toXML());
					}
				}
			}, null);
			
			mConnection.connect();
			
			if ( mConnection.isConnected() )
			{
				// Authentication failures surface as an XMPPException and are classified in the
				// catch below.
				mConnection.login(id, password, resource);
				
				if (mConnection.isAuthenticated())
				{	
					Presence presence = new Presence(Presence.Type.available);
					// Announces this client before the roster listener is attached.
					mConnection.sendPacket(presence);
					
					mRoster = mConnection.getRoster();
					
					mRoster.addRosterListener(mRosterListener);
					
					result = SIGNIN_SUCCESS;
					
					// Installed only after a successful login, so any later closing of the
					// connection reaches the callback as onSignOut().
					mConnection.addConnectionListener(new ConnectionListener() {
						
						@Override
						public void reconnectionSuccessful() {
							mLog.I("reconnectionSuccessful");
						}
						
						@Override
						public void reconnectionFailed(Exception exception) {
							mLog.I("reconnectionFailed");
						}
						
						@Override
						public void reconnectingIn(int seconds) {
							mLog.I("reconnectingIn");
						}
						
						@Override
						public void connectionClosedOnError(Exception exception) {
							mLog.I("connectionClosedOnError");
							
							if (mCallback != null)
								mCallback.onSignOut();
						}
						
						@Override
						public void connectionClosed() {
							mLog.I("connectionClosed");
							if (mCallback != null)
								mCallback.onSignOut();
						}
					});
				}
				else
				{
					mLog.E("XMPPConnection login error");
				}
			}
			else
			{
				mLog.E("XMPPConnection connect error");
			}
		}
		catch ( XMPPException ex )
		{
			// (?s) lets the match span line breaks in the exception text, and an optional single
			// word may precede "failed".
			if ( ex.toString().matches("(?s).*SASL authentication (\\S+ )?failed.*"))
			{
				mLog.E("Username or Password error");
				result = SIGNIN_WRONGACCOUNT;
			}
			else if ( ex.toString().contains("remote-server-error(502)") || ex.toString().contains("remote-server-timeout(504)") )
			{
				mLog.E("host error or close wifi");
				result = SIGNIN_NOCONNECTION;
			}
			else
			{
				mLog.E(ex.toString());
				result = SIGNIN_FAIL;
			}
		}
		
		// A connection left without a session is closed.
		if (result != SIGNIN_SUCCESS && mConnection.isConnected())
			mConnection.disconnect();
		
		// Runs synchronously on this thread, so the caller's state is updated before the code is
		// returned.
		if(mCallback != null)
				mCallback.onSignIn(result);
		
		mLog.D("<==signIn");
		return result;
	}
	
	/**
	 * onSignOut() fires even when no connection was ever opened.
	 */
	int signOut()
	{
		if (mConnection != null && mConnection.isConnected())
			mConnection.disconnect();
		
		if(mCallback != null)
			mCallback.onSignOut();
		
		return 0;
	}

	/**
	 * The resource is appended only when it is non-null, and the message is sent with type normal.
	 * Returns 0 whether or not the message was sent.
	 */
	int sendMessage( String userID, String resource, String msg )
	{
		if ( resource != null )
		{
			userID = userID + "/" + resource;	
		}
				
		mLog.D("Send message : " + userID + " : " + msg);
		
		Message message = new Message(userID, Message.Type.normal);
		message.setBody(msg);
		
		if ( mConnection != null && mConnection.isConnected() )
			mConnection.sendPacket(message);
		else
		{	
			if (mCallback != null)
				mCallback.onSignOut();
			
			mLog.I("XMPP server disconnect");
		}
		return 0;
	}
	/**
	 * False sends an unavailable presence with status "offline", true sends an available one with
	 * "online". The sender is this connection's full JID.
	 */
	int sendPresence( String userID, String resource, boolean status )
	{
		if ( resource != null )
		{
			userID = userID + "/" + resource;	
		}
		
		mLog.D("Send Presence : " + userID + " : " + status);
		
		Presence presence = new Presence(Presence.Type.available);
		
		if ( !status )
		{
			presence.setType(Presence.Type.unavailable);
			presence.setStatus("offline");
		}
		else
		{
			presence.setStatus("online");
		}
		
		presence.setFrom(mConnection != null ? mConnection.getUser() : null);
		presence.setTo(userID);
				
		if ( mConnection != null && mConnection.isConnected() )
			mConnection.sendPacket(presence);
		else
		{
			mLog.setPriority(0);
			mLog.I("XMPP server disconnect");
			
			if (mCallback != null)
				mCallback.onSignOut();
		}	
			
		return 0;
	}
}
