/*
 * Sends HTTP requests over HttpURLConnection and packs each outcome into an
 * HttpConnectionResponse. doSend and doSendWithString pick sendGet or sendPost by method, and
 * doSend first URL-encodes a map through HttpParseFunc.hashMapToString. A static session cookie,
 * cached once by getSessionValue, is sent as the Cookie header on every other request here, so
 * getSessionValue has to succeed before requests that depend on the session. postFile and
 * upLoadFile send a file as a multipart body, and loadFile fetches either text or an open stream.
 * Most methods report failure by returning null, while postFile and loadFile throw instead.
 */
package com.taltario.virobaby.httpconnection;

import com.taltario.qri.virobaby.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnectionUtil {
	private static final String TAG = "HttpConnectionUtil";

	/**
	 * Modes for loadFile: 0 returns the open response stream, 1 reads the body into a string.
	 */
	public static final int MODE_GET_INPUT_STREAM = 0;
	public static final int MODE_GET_STRING = 1;
	public enum Method { get, post };
	
	/**
	 * Session cookie shared by all static request methods; getSessionValue stores the name=value
	 * part of Set-Cookie here, and every request sends it as the Cookie header.
	 */
	private static String mSessionValue = null;
	/**
	 * Instance flag set through enableHttpConnectionUtil, separate from the static request
	 * methods.
	 */
	public boolean mIsEnabled = true;

	/**
	 * Takes an already-encoded parameter string: for post it becomes the request body, otherwise
	 * it is appended to the URL after '?'. The initial empty response is always replaced by the
	 * callee's result, which may be null.
	 */
	public static HttpConnectionResponse doSendWithString(String urlpath, Method method, String params, String charset, boolean isAutoRedirect, int timeout, Proxy proxy) throws UnsupportedEncodingException {
		HttpConnectionResponse result = new HttpConnectionResponse();
		
		if (method == Method.post) {
			result = sendPost(urlpath, params, charset, isAutoRedirect, timeout, proxy);
		} else {
			result = sendGet(urlpath, params, charset, isAutoRedirect, timeout, proxy);
		}
        return result;
	}
	
	/**
	 * Like doSendWithString, but first URL-encodes the map with HttpParseFunc.hashMapToString; a
	 * null map sends no query string and an empty body.
	 */
	public static HttpConnectionResponse doSend(String urlpath, Method method, HashMap<String, String> params, String charset, boolean isAutoRedirect, int timeout, Proxy proxy) throws Exception {
	    Log.d(TAG, "==>doSend");
		HttpConnectionResponse result = new HttpConnectionResponse();
		String param = null;
		if (params != null) {
			param = HttpParseFunc.hashMapToString(params, charset);
		}
		
		if (method == Method.post) {
			result = sendPost(urlpath, param, charset, isAutoRedirect, timeout, proxy);
		} else {
			result = sendGet(urlpath, param, charset, isAutoRedirect, timeout, proxy);
		}
		
    	Log.d(TAG, "<==doSend:" + result);
		return result;
	}
	
    /**
     * Sends an HTTP GET request to a url
     *
     * @param url - The URL of the server.
     * @param params - The parameters of http
     * @param charset
     *        
     * @return the HttpConnectionResponse, or null on failure or a non-200 response
     */
    public static HttpConnectionResponse sendGet(String url, String params, String charset, boolean isAutoRedirect, int timeout, Proxy proxy){
    	Log.d(TAG, "==>sendGet");
    	HttpConnectionResponse result = new HttpConnectionResponse();
       
        HttpURLConnection conn = null;
        URL realUrl;
        BufferedReader in = null;
        
        String urlName = url;
        try {
            // A null params leaves the URL as given; for example path p with params a=1 becomes
            // p?a=1.
            if (params != null) {
            	urlName = urlName + "?" + params;
            }
            realUrl = new URL(urlName);
            if (proxy != null) {
            	conn = (HttpURLConnection) realUrl.openConnection(proxy);
            } else {
            	conn = (HttpURLConnection) realUrl.openConnection();
            }
            // redirects are set for this request only
            conn.setInstanceFollowRedirects(isAutoRedirect);
            
            // Zero keeps the connection's default connect timeout; only the connect phase is
            // bounded, not reading the response.
            if (timeout != 0) {
            	conn.setConnectTimeout(timeout);
            }
            
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            // Sends the cached session cookie, which stays null until getSessionValue has stored
            // one.
            conn.setRequestProperty("Cookie", mSessionValue);
            
            // send
            conn.connect();
            
            result.setMimeType(conn.getContentType());
            // For error status codes getInputStream throws an IOException, which lands in the
            // catch and makes the result null.
            result.setHtml(HttpParseFunc.inputStream2String(conn.getInputStream(), charset));
            result.setInputStream(conn.getInputStream());
            
        } catch (IOException err) {
        	Log.e(TAG, "sendGet", err);
        	result = null;
        } finally {
        	if (conn != null) {
        		try {
        			// Any status other than 200 discards the result, so a 302 seen with redirects
        			// disabled, or a 204, also returns null; errors while reading the status are
        			// ignored.
        			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        				result = null;
        			} else {
        				result.setStatusCode(conn.getResponseCode());
        			}
        		} catch (Exception e) {
        		}
        	}
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException ex) {
            	Log.e(TAG, "finally", ex);
            }
        }
        Log.d(TAG, "<==sendGet:" + result);
        return result;
    }
    
    /**
     * checkSessionValue
     * @return the cached session cookie
     */
    public static String checkSessionValue() {
    	// Returns the cached cookie without any network call; null means getSessionValue has not
    	// yet succeeded.
    	return mSessionValue;
    }
    
    /**
     * getSessionValue
     * @param url
     * @return
     */
    public static String getSessionValue(String url) {
    	Log.d(TAG, "==>getSessionValue");
    	String result = null;
    	
    	// The cookie is fetched only once while the class is loaded; later calls, even with a
    	// different url, return the cached value.
    	if (mSessionValue == null) {
	    	try {
	    		java.net.HttpURLConnection httpURLConnection = (java.net.HttpURLConnection) new URL(url).openConnection();  
				// Reading a header field makes the connection send the request; if several
				// Set-Cookie headers arrive, getHeaderField returns only the last one.
				result = httpURLConnection.getHeaderField("Set-Cookie");
				String cookieParts[] = result.split(";");
				Log.d(TAG, "get new mSessionValue!!!");
				// Keeps the text before the first ';', so "SID=abc; Path=/" stores "SID=abc". A
				// missing header gives null, the split throws, the error is logged and the cache
				// stays null.
				mSessionValue = cookieParts[0];
	    	} catch (Exception err) {
	    		Log.e(TAG, "getSessionValue ", err);
	    	}
    	}
    	Log.d(TAG, "<==getSessionValue");
    	return mSessionValue;
    }

    /**
     * Posts params as the body and returns the decoded response, or null when connecting, writing
     * or reading the body fails; the status code is attached in the finally block.
     */
    public static HttpConnectionResponse sendPost(String url, String params, String charset, boolean isAutoRedirect, int timeout, Proxy proxy) {
    	Log.d(TAG, "==>sendPost:" + params);
    	HttpConnectionResponse result = new HttpConnectionResponse();
        
        PrintWriter out = null;
        BufferedReader in = null;
        
        HttpURLConnection conn = null;
        URL realUrl;
        try{
            realUrl = new URL(url);
            
            // 打開和URL之間的連接
            if (proxy != null) {
            	conn = (HttpURLConnection) realUrl.openConnection(proxy);
            } else {
            	conn = (HttpURLConnection) realUrl.openConnection();
            }
            conn.setInstanceFollowRedirects(isAutoRedirect);
            
            if (timeout != 0) {
            	conn.setConnectTimeout(timeout);
            }
          //set property
            try {
            	// The body is probed as JSON: "{"a":1}" parses and gets JSON content-type and
            	// accept headers, while "a=1&b=2" throws JSONException and gets the generic
            	// headers. Both branches send the session cookie.
            	new JSONObject(params);
            	Log.d(TAG, "It's a json object");
            	conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Cookie", mSessionValue);
            } catch (JSONException e) {
            	Log.d(TAG, "It's *NOT* a json object");
            	// 设置通用的请求属性
				conn.setRequestProperty("accept", "*/*");
				conn.setRequestProperty("connection", "Keep-Alive");
				conn.setRequestProperty("Cookie", mSessionValue);
				
            }
            // The method and output mode have to be set before getOutputStream, which starts
            // sending the request.
            conn.setRequestMethod("POST");

            //conn.setDoOutput:true,使用 URL 连接进行输出
            //conn.setDoInput:true,使用 URL 连接进行输入
            conn.setDoOutput(true);
            conn.setDoInput(true);
            
            //获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            
            //发送请求参数
            if (params != null) {
            	// The PrintWriter uses the platform default encoding, so charset only affects how
            	// the response is decoded.
            	out.print(params);
            }          
            
            //flush输出流缓冲
            out.flush();
            
            result.setMimeType(conn.getContentType());
            InputStream input = null;
            // For error status codes getInputStream throws, so the catch turns the result into
            // null.
            input = conn.getInputStream();
            if (input != null) {
            	result.setHtml(HttpParseFunc.inputStream2String(input, charset));
            	result.setInputStream(input);
            }
        } catch(Exception e){
        	Log.e(TAG, "sendPost", e);
        	result = null;
        }finally{
        	if (conn != null) {
        		try {
            		// The status is attached to whatever result survived; exceptions while reading
            		// it are ignored, leaving the status at 0.
            		Log.d(TAG, "setStatusCode:" + conn.getResponseCode());
            		result.setStatusCode(conn.getResponseCode());
        		} catch (Exception e) {
        		}
        	}
            try{
                if(out!=null){
                    out.close();
                }
                if(in!=null){
                    in.close();
                }
            } catch(IOException ex) {
            	ex.printStackTrace();
            }
            // Disconnect runs last, after the writer has been closed.
            if (conn != null) {
            	conn.disconnect();
            }
        }
        Log.d(TAG, "<==sendPost:" + result);
        return result;    
    }
    
    /**
     * Uploads a file as multipart/form-data.
     * 
     * @param url
     * @param file
     * @param mimeType
     * @return
     * @throws Exception
     */
    public static HttpConnectionResponse postFile(URL url, File file, String mimeType) 
				                    throws Exception {
    	// Unlike the other senders this uses no timeout or proxy and lets every exception
    	// propagate to the caller instead of returning null.
    	Log.d(TAG, "==>postFile");
    	HttpConnectionResponse result = new HttpConnectionResponse();

        // 支援固定長度的binary串流
        final int streamChunkSize = 1024;

		// 開啟http 上傳連線
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true); // http body 輸出模式
        conn.setDoInput(true);  // http body 輸入模式
        conn.setUseCaches(false);
        // 配置將要輸出的 resource, 因為是 binary 輸出, 所以指定為  chunked 模式
        conn.setChunkedStreamingMode(streamChunkSize);

        // On the wire each part starts with "--" plus this value, and the closing delimiter adds a
        // trailing "--".
        String boundary = "--7d021a37605f0";
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        conn.setRequestProperty("Cookie", mSessionValue);

        DataOutputStream httpOut = new DataOutputStream(conn.getOutputStream());
        
        Log.d(TAG, "filename: " + file.getName());
        String lineEnd = "\r\n";
		// The part header names the form field file, carries the file's own name and the given
		// mime type, and the blank line ends the part headers.
		String prefixStr = "--" + boundary + lineEnd
				+ "Content-Disposition: form-data; name=\"file\"; filename=\""
				+ file.getName()
				+ "\"" + lineEnd 
				+ "Content-Type: " + mimeType + lineEnd + lineEnd;
		// getBytes uses the platform default charset, which matters for file names outside ASCII.
		httpOut.write(prefixStr.getBytes());
        
        // 檔案本體
        int numBytesToRead = streamChunkSize;
		FileInputStream uploadFileReader = new FileInputStream(file);
		// The copy loop is driven by available() and writes pieces of at most 1024 bytes; a
		// 2500-byte file goes out as 1024, 1024 and 452 bytes, then available() reaches 0 and the
		// loop stops.
		int numBytesAvailable = uploadFileReader.available();
		while(numBytesAvailable>0){
			if(numBytesAvailable >= numBytesToRead)
			{
				byte[] filebyte = new byte[numBytesToRead];
				uploadFileReader.read(filebyte);
				httpOut.write(filebyte);
			}
			else{
				byte[] filebyte = new byte[numBytesAvailable];
				uploadFileReader.read(filebyte);
				httpOut.write(filebyte);
			}
			numBytesAvailable = uploadFileReader.available();
			// Each flush pushes the piece into the 1024-byte chunked stream.
			httpOut.flush();
		}

        // 結尾, 包住 boundary, 與串接更多檔案(泛指的話)
		httpOut.writeBytes(lineEnd);
		httpOut.writeBytes("--" + boundary + "--" + lineEnd);

        // 頁尾, 從http stream 中確認上傳結果
		httpOut.flush();
		httpOut.close();
		uploadFileReader.close();
		// The response is read only after the request body is fully closed; an error status makes
		// getInputStream throw out of this method.
		InputStream is = conn.getInputStream();
		int ch = 0;
		StringBuilder sb = new StringBuilder();
		byte[] buff = new byte[1024*4];
		while( (ch = is.read(buff)) >= 0 ){
			// Each chunk is decoded with the default charset and trimmed, so whitespace at chunk
			// edges, including line breaks, is dropped from the text.
			sb.append( new String(buff, 0, ch).trim() );
		}
		
		Log.d(TAG, "StatusCode:" + conn.getResponseCode());
		result.setStatusCode(conn.getResponseCode());
		result.setHtml(sb.toString());
		// The stream is closed right after being stored, so callers get the body through the html
		// text.
		result.setInputStream(is);
		is.close();
                
    	Log.d(TAG, "<==postFile:" + sb.toString());
        return result;
    }
    
    /**
	 * post file
	 * 
	 * @param url
	 * @param params
	 * @param charset
	 * @param isAutoRedirect
	 * @param file
	 * @return the response, or null on failure
	 */
    private static HttpConnectionResponse upLoadFile(String url, String params, String charset, boolean isAutoRedirect, int timeout, File file) {
    	// Multipart upload with a fixed boundary; any failure, including an error status when the
    	// response stream is opened, is logged and yields null.
    	Log.d(TAG, "==>upLoadFile:" + file.getAbsolutePath());
    	HttpURLConnection conn = null;
    	HttpConnectionResponse result = new HttpConnectionResponse();
    	URL realUrl;
    	String prefixStr;
    	FileInputStream fStream;
    	try {
    		realUrl = new URL(url);
    	    conn = (HttpURLConnection)realUrl.openConnection();
    	    conn.setInstanceFollowRedirects(isAutoRedirect);
    	    
            if (timeout != 0) {
            	conn.setConnectTimeout(timeout);
            }
            
        	// Charset is sent only as a header value; writeBytes keeps just the low byte of each
        	// char in the part header.
        	conn.setRequestProperty("Connection", "Keep-Alive");  
        	conn.setRequestProperty("Charset", charset);
        	conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "******");
        	conn.setRequestProperty("Cookie", mSessionValue);
    	    
    	    conn.setRequestMethod("POST");
    	    conn.setDoOutput(true);
    	    conn.setDoInput(true);

		    /**************************寫入參數值 *******************************/
    	    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
    	    //Write Send data
    	    prefixStr = "--******" + "\r\n"
    	      + "Content-Disposition: form-data; name=\"file\"; filename=\""
    	      + file.getName() + "\"" + "\r\n";
    	    dos.writeBytes(prefixStr);
    	    
    	    /**************************讀取上傳檔案路徑************************/
            fStream = new FileInputStream(file);

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            /**************************上傳檔案 *******************************/
    	    int length = -1;
    	    // read returns the count actually filled, so the last partial buffer is written with
    	    // its real length; 2500 bytes go out as 1024, 1024 and 452.
    	    while((length = fStream.read(buffer)) != -1)
    	    {
                //將資料寫入DataOutputStream中
    	        dos.write(buffer, 0, length);
            }
            dos.writeBytes("\r\n");
            dos.writeBytes("--******" + "--" + "\r\n");
            fStream.close();
            dos.flush();

            /**************************讀取傳回值*******************************/
    	    Log.d(TAG, "StatusCode:" + conn.getResponseCode());
    	    result.setStatusCode(conn.getResponseCode());
    	    InputStream is = conn.getInputStream();
    	    result.setHtml(HttpParseFunc.inputStream2String(is, charset));
    	    result.setInputStream(is);
    	    // The stored stream is closed before returning; the html text carries the body.
    	    is.close();
    	} catch (Exception e) {
    		Log.e(TAG, "upLoadFile", e);
    		result = null;
    	} finally {
    	  	// Disconnect runs on both success and failure, and any exception it raises is ignored.
    	  	if (conn != null) {
    	  		try {
    	  			conn.disconnect();
    	  		} catch (Exception ex) {
    	  			// ignore this exception.
    	  		}
    	  	}
    	  	Log.d(TAG, "<==upLoadFile");
    	}
        return result;
	}

    /**
     * loadFile
     * @param url
     * @param mode
     * @return the html as a string if mode is MODE_GET_STRING, the input stream if mode is MODE_GET_INPUT_STREAM
     * @throws Exception
     */
    public static HttpConnectionResponse loadFile(String url, int mode) throws Exception {
    	// Fetches the URL with the session cookie and fills the result according to mode; any
    	// exception is rethrown wrapped in a new Exception.
    	HttpConnectionResponse result = new HttpConnectionResponse();
		Log.d(TAG, "==>loadFileInputstream:" + url);
		
		try {
			URL myUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
			conn.setRequestProperty("Cookie", mSessionValue);
			// connect sends the request, and getResponseMessage then reads the status line.
			conn.connect();
              Log.d(TAG, "Response status : " + conn.getResponseMessage());
              Log.d(TAG, "************************************");
        
            switch (mode) {
            	case MODE_GET_INPUT_STREAM:
            		// The stream is returned open and this connection is never disconnected here,
            		// so the caller has to read and close it.
            		result.setInputStream(conn.getInputStream());
            		break;
            	case MODE_GET_STRING:
            		// The body is always decoded as UTF-8, with line breaks normalised to \n by
            		// inputStream2String.
            		result.setHtml(HttpParseFunc.inputStream2String(conn.getInputStream(), "UTF-8"));
            		break;
            	// An unknown mode fills in only the status code.
            	default:
            		break;
            }	                
            result.setStatusCode(conn.getResponseCode());
		} catch (Exception err) {
			// Wrapping keeps the original exception as the cause.
			throw new Exception(err);
		}
		Log.d(TAG, "<==loadFileInputstream");
		return result;
    }
    
    public void enableHttpConnectionUtil(boolean enable) {
    	// Changes only this instance's flag; the static methods and the session cookie are shared
    	// whatever its value.
    	mIsEnabled = enable;
    }
}
