/*
 * Carries command bytes between the application and every registered channel. sendCmd
 * GZip-compresses the data and sends it on each channel. onRecv decompresses incoming data before
 * handing it to ICommandTransportCB. addChannel makes this object the channel's callback, so data
 * from any channel arrives through onRecv.
 */
package com.taltario.qri.connection.manager;

import com.taltario.qri.connection.manager.interfaces.IChannel;
import com.taltario.qri.connection.manager.interfaces.IChannelCB;
import com.taltario.qri.connection.manager.interfaces.ICommandTransport;
import com.taltario.qri.connection.manager.interfaces.ICommandTransportCB;
import com.taltario.qri.virobaby.util.GZipCompresser;
import com.taltario.qri.virobaby.util.Log;

import java.util.ArrayList;
import java.util.List;

/*
// CommandTransport : Transport command data
 */

public class CommandTransport implements IChannelCB, ICommandTransport {
	
	private final static String TAG = "CommandTransport";
	private List <IChannel> mChannels = new ArrayList<IChannel>();
	private ICommandTransportCB mICommandTransportCB = null;
		
	/**
	 * Returns -1 only for null. A channel already in the list gets its callback set again but is
	 * not added twice.
	 */
	public int addChannel(IChannel channel) throws Exception {
		int rval = -1;
		
		if(channel == null) {
			return -1;
		}

		channel.setCallBack(CommandTransport.this);
		if(! mChannels.contains(channel) ) {
			mChannels.add(channel);
		}
		rval = 0;
		return rval;
	}

	public int removeChannel(IChannel channel) throws Exception {
		int rval = -1;
		
		if(channel == null) {
			return -1;
		}
		
		mChannels.remove(channel);
		
		rval = 0;
		return rval;
	}

	@Override
	public int onRecv(byte[] data, int length) {
		int rval = 0;

		if(mICommandTransportCB != null) {
			byte [] uncompressData = GZipCompresser.uncompressGZip(data);
			rval = mICommandTransportCB.onRecvCmd(uncompressData, uncompressData.length);
		}
		
		return rval;
	}
	
	@Override
	public int sendCmd(byte[] data, int length) {
			for(int i=0; i<mChannels.size(); i++) {
				byte [] compressData = GZipCompresser.compressGZip(data);
				IChannel channel = mChannels.get(i);
				if(channel != null) {
					channel.send(compressData, compressData.length);		
				}
				else {
					Log.e(TAG, "sendCmd error");
				}
			}
		return 0;
	}
		
	@Override
	public void setCallback(ICommandTransportCB callbackTo) {
		mICommandTransportCB = callbackTo;
	}

	@Override
	public int getChannelCount() {
		return mChannels.size();
}
}
