/*
 * Forwards packets from the RTP channel to the media transport's onRecvRtp and returns its result;
 * a null packet gives -1, and no transport gives 0.
 */
package com.taltario.qri.connection.manager;

import com.taltario.qri.connection.manager.interfaces.IChannelCB;
import com.taltario.qri.connection.manager.interfaces.IMediaTransportCB;

class RtpCallBack implements IChannelCB {

	public IMediaTransportCB mCallBack;
	
	@Override
	public int onRecv(byte[] pkData, int len) {
		int ret = 0;
		
		if (pkData == null)
			ret = -1;
		
		if (ret == 0 && mCallBack != null)
			ret = mCallBack.onRecvRtp(pkData, len);
		
		return ret;
	}

}
