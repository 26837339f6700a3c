/*
 * Converts between HTTP parameter strings, maps and streams for the connection helper.
 * hashMapToString builds URL-encoded query or form strings, inputStream2String reads a response
 * body into text, and paramToArray splits a query string back into key/value pairs.
 */
package com.taltario.virobaby.httpconnection;

import com.taltario.qri.virobaby.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpParseFunc {
    private static final String TAG = "HttpParseFunc";
    
	/**
     * 
     * @param map
     * @param charset
     * @return
     * @throws UnsupportedEncodingException
     */
	public static String hashMapToString(HashMap<String, String> map, String charset) throws UnsupportedEncodingException {
	    // Joins entries as key=value with '&', URL-encoding both sides in charset; for example {a:
	    // "x y"} in UTF-8 gives "a=x+y". The order follows HashMap iteration, which is
	    // unspecified, and an empty map yields an empty string.
	    StringBuffer result = new StringBuffer();   
	    boolean isfirst = true;

	    Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
	    while(it.hasNext()) {
	    	Map.Entry<String,String> entry = it.next();
	    	
	    	if (isfirst) {
	    		isfirst = false;
	    	} else {
	    		result.append("&");
	    	}
	    	
	    	result.append(URLEncoder.encode(entry.getKey().toString(), charset));
	    	result.append("=");
	    	result.append(URLEncoder.encode(entry.getValue().toString(), charset));
	    }
	    
	    return result.toString();
	}

	/**
	 * inputStream2String
	 * @param is
	 * @param charset
	 * @return
	 * @throws UnsupportedEncodingException
	 */
    public static String inputStream2String(InputStream is, String charset) throws UnsupportedEncodingException {   
        // Reads line by line and rejoins with \n, so \r\n becomes \n and a trailing newline is
        // dropped: "a\r\nb\n" yields "a\nb". An empty stream gives "", while an IOException gives
        // null.
        BufferedReader in = new BufferedReader(new InputStreamReader(is, charset));   
        StringBuffer buffer = new StringBuffer();   
        String result = null;
        
        String line;
        try {
        	boolean isfirst = true;
        	
        	while ((line = in.readLine()) != null) {
        		if (isfirst == false) {
        			buffer.append("\n");
        		} else {
        			isfirst = false;
        		}
        		
        		buffer.append(line);
        	}
        	result = buffer.toString();
        } catch (IOException e) {
        	Log.e(TAG, "inputStream2String");
        }
        
        return result; 
    }
    
    /**
     * paramToArray
     * @param param
     * @return
     * @throws UnsupportedEncodingException
     */
    public static ArrayList<String[]> paramToArray(String param) throws UnsupportedEncodingException {  
    	// Stays null, rather than an empty list, when no piece yields a usable pair.
    	ArrayList<String[]> arr = null;
    	String[] pairs = param.split("&");
    	
    	// Re-join values that were split at an escaped "&amp;"
    	if (param.toLowerCase().contains("&amp;")) {
    		// Pieces that start with "amp;" came from an escaped ampersand and are glued back onto
    		// the previous kept piece, with j counting the kept pieces. For example
    		// "a=1&amp;b&c=2" splits into "a=1", "amp;b", "c=2" and rejoins as "a=1&amp;b", "c=2".
    		ArrayList<String> joined = new ArrayList<String>();
    		int j = 0;
    	
	        for (int i=0; i<pairs.length; i++) {
	        	// The match ignores case, but the rejoined text always uses lowercase "&amp;".
	        	if (pairs[i].toLowerCase().startsWith("amp;")) {
	        		joined.set(j-1, joined.get(j-1) + "&amp;" + pairs[i].substring(4));
	        		continue;
	        	}
	        	joined.add(pairs[i]);
	        	j++;
	        }
	        pairs = joined.toArray(new String[joined.size()]);
        }
    	
        for (int i=0; i<pairs.length; i++) {
        	// Only pieces that split into exactly two parts are kept: "a=1" stays, "a=" splits
        	// into one part and "a=b=c" into three, so both are dropped, while "=v" is kept with
        	// an empty key.
        	String[] keyValue = pairs[i].split("=");
        	if (keyValue.length == 2) {
        		if (arr == null) {
                    arr = new ArrayList<String[]>();
                }
        		arr.add(keyValue);
        	}
        } 
        
        return arr;
    }
}
