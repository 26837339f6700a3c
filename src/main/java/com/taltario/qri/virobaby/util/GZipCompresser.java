/*
 * Converts byte arrays to and from the GZIP format entirely in memory; both methods return null
 * instead of throwing when an I/O error occurs, and only decompression logs the failure.
 */
package com.taltario.qri.virobaby.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipCompresser {
	private static final String TAG = "GZipCompresser";
	public static byte[] compressGZip(final byte[] uncompressedBytes) {
		byte[] compressedBytes = null;

		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final GZIPOutputStream gzos = new GZIPOutputStream(baos);
			gzos.write(uncompressedBytes, 0, uncompressedBytes.length);
			// Closing finishes the GZIP stream and writes its trailer into the buffer, so
			// toByteArray must come after it to get complete output.
			gzos.close();
			compressedBytes = baos.toByteArray();
		} catch (final IOException e) {
		}
		return compressedBytes;
	}

	public static byte[] uncompressGZip(byte[] sb) {
		try {
	        ByteArrayInputStream bais = new ByteArrayInputStream(sb);  
	        GZIPInputStream gzipInputStream = new GZIPInputStream(bais);  
	        
	        ByteArrayOutputStream out = new ByteArrayOutputStream();  
	        byte[] buf = new byte[1024];  
	        int len; 
	        // Reads up to 1024 bytes per pass until the stream reports no more data; malformed or
	        // truncated input ends up in the catch below, which returns null.
	        while((len=gzipInputStream.read(buf)) >0){
	            out.write(buf,0,len); 
	        }
	        gzipInputStream.close();
	        out.close();
	        
	        return out.toByteArray();  
		} catch (Exception e) {
			Log.e(TAG, "uncompressGZip", e);
		}
		
		return null;
	}
}
