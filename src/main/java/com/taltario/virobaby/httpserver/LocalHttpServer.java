/*
 * Serves the app's web pages through NanoHTTPD. A URI under the photo prefix maps to a file on
 * external storage, which is streamed only when it lies inside the photo folder, and every other
 * URI opens an APK asset. The content type follows the path's extension. Two private helpers fetch
 * a remote URL with a desktop-browser User-Agent, one returning the raw stream and the other the
 * whole body as one string. The Context kept at construction supplies the AssetManager.
 */
package com.taltario.virobaby.httpserver;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.taltario.qtalk.util.Log;
import com.taltario.virobaby.util.MusicMamaUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class LocalHttpServer extends NanoHTTPD {

	private final static String TAG = "LocalHttpServer";

	private Context mContext = null;

	public LocalHttpServer(int port, Context context) throws IOException {
		// The root directory handed to NanoHTTPD is built from an asset URL string, while serve
		// below reads files through the AssetManager instead.
		super(port, new File("file:///android_asset/virocare"));
		mContext = context;
	}

	/**
	 * Returns the response stream for urlString, or null when the URL is malformed or the
	 * connection fails; the caller owns and must close the stream.
	 */
	private InputStream getConnectionResultNew(String urlString) {

		URL url;
		InputStream result = null;

		Log.d(TAG, "==>getConnectionResultNew");

		try {
			url = new URL(urlString);
			URLConnection urlc = url.openConnection();

			urlc.addRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:6.0a2) Gecko/20110613 Firefox/6.0a2");

			result = urlc.getInputStream();
		} catch (Exception e) {
			Log.e(TAG, "getConnectionResultNew", e);
		}

		Log.d(TAG, "<==getConnectionResultNew:" + result);

		return result;
	}

	private String getConnectionResult(String urlString) {

		URL url;
		URLConnection urlc = null;
		BufferedReader in = null;
		StringBuffer sb = null;

		Log.d(TAG, "==>getConnectionResult");

		try {
			url = new URL(urlString);
			urlc = url.openConnection();

			urlc.addRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:6.0a2) Gecko/20110613 Firefox/6.0a2");
		} catch (Exception e) {
			Log.e(TAG, "getConnectionResult", e);
		}

		try {
			in = new BufferedReader(new InputStreamReader(urlc.getInputStream()));

			sb = new StringBuffer();

			String inputLine = null;
			// readLine drops line breaks, so a multi-line body comes back joined into one line.
			while ((inputLine = in.readLine()) != null) {

				sb.append(inputLine);
			}
			in.close();
			in = null;
		} catch (IOException e) {

			Log.e(TAG, "");
		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException ex) {
					Log.e(TAG, " in.close()", ex);
				}
			}
		}

		Log.d(TAG, "json: " + sb.toString());

		return sb.toString();
	}

	private final InputStream readFilefromSDCard(String filePath) {
		InputStream fin = null;

		File yourFile = new File(filePath);
		try {
			// only files inside the photo folder are served
			String folder = new File(Environment.getExternalStorageDirectory(), MusicMamaUtil.PHOTO_FOLDER).getCanonicalPath();
			// Comparing canonical paths resolves ".." segments and symbolic links first, and
			// appending the separator rejects the folder itself and sibling folders whose names
			// only begin with the same text; otherwise fin stays null.
			if (yourFile.getCanonicalPath().startsWith(folder + File.separator))
				fin = new FileInputStream(yourFile);
		} catch (IOException e) {
			Log.e(TAG, "readFilefromSDC", e);
		}
		return fin;
	}

	private String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		Log.d(TAG, "==>getMimeType:" + url + ": " + extension);
		// Files ending in .js get a fixed type, and any other extension is looked up in the
		// platform MimeTypeMap, which yields null for unknown ones.
		if (extension.equalsIgnoreCase("js")) {
			type = "application/javascript";
		} else if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		Log.d(TAG, "<==getMimeType:" + type);

		return type;
	}

	private final InputStream getFile(String fileName) {

		InputStream input = null;

		AssetManager assetManager = mContext.getAssets();

		String temp_path = null;

		// AssetManager paths are relative to the assets root, so a leading separator is dropped:
		// "/virocare/index.html" opens "virocare/index.html"; null is returned if the asset cannot
		// be opened.
		if (fileName.startsWith(File.separator))
			temp_path = fileName.substring(1);
		else
			temp_path = fileName;

		Log.d(TAG, "getFile:" + temp_path);

		try {

			input = assetManager.open(temp_path);

		} catch (IOException err) {
			Log.e(TAG, "", err);
		}

		return input;
	}

	@Override
	public Response serve(String uri, String method, Properties header,
			Properties params, Properties files) {
		Log.d(TAG, "==>serve:" + uri);
		Response r = null;
		if (uri.startsWith("/virocare/main" + File.separatorChar + "request_photo")) {
			Log.d(TAG, "get photo from sdcard");
			// The rest of the URI becomes an absolute path:
			// "/virocare/main/request_photo/storage/x.jpg" yields "/storage/x.jpg".
			String temp_path = uri.substring(("/virocare/main" + File.separatorChar + "request_photo").length());
			r = new NanoHTTPD.Response("200 OK", getMimeType(temp_path),
					readFilefromSDCard(temp_path));
		} else {
			r = new NanoHTTPD.Response("200 OK", getMimeType(uri), getFile(uri));
		}

		return r;
	}

}
