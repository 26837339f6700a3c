/*
 * Plain holder for one HTTP result: the decoded body text, status code, response stream and
 * content type, filled in step by step by the connection helper's send methods. Any field whose
 * step is skipped or fails keeps its default of null or 0.
 */
package com.taltario.virobaby.httpconnection;

import java.io.InputStream;

public class HttpConnectionResponse {
   
	private String mHtml = null;
	private int mStatusCode = 0;
    private InputStream mInputStream = null;
    private String mMimeType = null;
    
    
    public String getHtml() {
    	return mHtml;
    }
    
    public void setHtml(String html) {
    	mHtml = html;
    }
	
	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int statusCode) {
		this.mStatusCode = statusCode;
	}
	
	public InputStream getInputStream() {
		return mInputStream;
	}
	
	public void setInputStream(InputStream input) {
		mInputStream = input;
	}
	
	public String getMimeType() {
		return mMimeType;
	}
	
	public void setMimeType(String type) {
		mMimeType = type;
	}
	
    
}
