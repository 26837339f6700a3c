/*
 * Saves images as timestamped files in a "Mommy.Q" folder on external storage, lists those files,
 * and reads them back at reduced size. It also grabs the root view's screen image into a file in
 * the app cache. Every save builds its target path from createPhotoPath. That path needs the
 * folder to exist, so createPhotoFolder or getMusicMamaImagesFolder has to run first. If the
 * folder is missing, opening the stream fails, and the saveBitmap variants log the error and
 * return null.
 */
package com.taltario.virobaby.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;

import com.taltario.qtalk.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoUtil {
	//================================================================================
    // Class Members
    //================================================================================
    private static final String TAG = "PhotoUtil";
    
    /**
     * Creates the folder and any missing parents only when they are absent, so calling it again is
     * harmless.
     */
    public static void createPhotoFolder() throws Exception {
    	File photo_directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + 
				"Mommy.Q");
		if (!photo_directory.exists())
			photo_directory.mkdirs();
    }
    
    public static String createPhotoPath() throws Exception {
    	Date date = new Date();
		// The name only changes once per second, so two saves within the same second get the same
		// path and the later one overwrites the earlier.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String picTime = sdf.format(date);
    	return Environment.getExternalStorageDirectory().getPath() + File.separator + "Mommy.Q" + File.separator + "music_mama_"+ picTime + ".png";
    }
    
    public static String saveBitmap(byte [] data) throws Exception {
    	String result = null;
		String photo_path =createPhotoPath();
		File capture_file = new File(photo_path);
		String image_path = capture_file.getAbsolutePath();		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			// A sample size above 1 makes the decoder return a smaller image than the source,
			// which keeps the memory use of large camera frames down.
			options.inSampleSize = 3;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
					options);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			Matrix mtx = new Matrix();
			// A 90-degree turn swaps the dimensions, so a 640x480 decode is written as 480x640.
			mtx.postRotate(90);
			Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx,
					true);

			// The file is opened only once there is a picture to write.
			FileOutputStream out = new FileOutputStream(image_path);
			rotatedBMP.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
			result = image_path;
			
			
		} catch (Exception err) {
			// Any failure, including data that does not decode and leaves bitmap null, ends here,
			// and the method then returns null instead of a path.
			Log.e(TAG, "saveBitmapByPath",err);
		}
		return result;
    }
    
    public static String saveBitmap(SurfaceView surface) throws Exception {
    	String result = null;
		String photo_path = createPhotoPath();
		File capture_file = new File(photo_path);
		String image_path = capture_file.getAbsolutePath();		
		
		View temp_view = surface.getRootView();
        temp_view.setDrawingCacheEnabled(true);
        // The cache is read before it is disabled, so the capture holds what the root view drew at
        // that moment.
        Bitmap b = Bitmap.createBitmap(temp_view.getDrawingCache());
        temp_view.setDrawingCacheEnabled(false);
    		
		try {
			FileOutputStream out = new FileOutputStream(image_path);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
	        out.close();
	        result = image_path;
		} catch (Exception e) {
			Log.e(TAG,"",e);
		}
		return result;
    }
    
	/**
	 * Writes the given bitmap as JPEG at quality 90 and returns the absolute path, or null after
	 * logging if writing fails.
	 */
	public static String saveBitmap(Bitmap bitmap) throws Exception {
    	String result = null;
		String photo_path = createPhotoPath();
		File capture_file = new File(photo_path);
		String image_path = capture_file.getAbsolutePath();		
    		
		try {
			FileOutputStream out = new FileOutputStream(image_path);
			
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
	        out.close();
	        result = image_path;
		} catch (Exception e) {
			Log.e(TAG,"",e);
		}
		return result;
    }
	
	
	/**
	 * Unlike the saveBitmap variants, this lets errors propagate to the caller instead of
	 * returning null.
	 */
	public static File captureScreen(View surface,Context context) throws Exception{
		
		View temp_view = surface.getRootView();
        temp_view.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(temp_view.getDrawingCache());
        temp_view.setDrawingCacheEnabled(false);
    	
		File outputDir = context.getCacheDir();
		// createTempFile picks a new unique name in the app cache directory on each call, so
		// captures never overwrite one another.
		File temp_file = File.createTempFile("temp", "bmp", outputDir);
		Log.d(TAG,"temp_file:"+temp_file.getAbsolutePath());
		FileOutputStream out = new FileOutputStream(temp_file);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.flush();
        out.close();
		
		
		
		return temp_file;
		
	}
	
	
	public static List<String> getMusicMamaImagesFolder(){
		File musicMamaDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + 
				"Mommy.Q");
		if (!musicMamaDirectory.exists())
			musicMamaDirectory.mkdirs();
		List<String> photo_path_list = new ArrayList<String>();
		
		File file = new File(Environment.getExternalStorageDirectory().toString() +File.separatorChar+"Mommy.Q");
		// The order of entries from listFiles is not defined, so callers should not rely on the
		// list being chronological.
		File list[] = file.listFiles();
		// listFiles() returns null when the folder cannot be read
		if (list == null)
			return photo_path_list;
		for( int i=0; i< list.length; i++)
		{
			// This prefix matches the names produced by createPhotoPath, so only files saved by
			// this class are listed.
			if(list[i].getName().startsWith("music_mama_", 0)){
				Log.d(TAG,"music_mama picture found!:"+list[i].getAbsolutePath());
				photo_path_list.add(list[i].getAbsolutePath());
			}
		}
		return photo_path_list;
	}
	
	public static Bitmap loadBitmap(String url) {
        Bitmap bm = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            URLConnection conn = new URL("file://"+url).openConnection();
            conn.connect();
            is = conn.getInputStream();
            bis = new BufferedInputStream(is, 8192);
            
            BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = false;
    		options.inSampleSize = 3;			
    		// Decoding uses the same sample size as saveBitmap(byte[]), and the result is null on
    		// failure.
    		bm = BitmapFactory.decodeStream(bis, null, options);
    		
        } catch (Exception e) {
        	Log.e(TAG,"loadBitmap",e);
        } finally {
            // Closing the buffered stream also closes the underlying one, and the second close
            // below then has no further effect.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                	Log.e(TAG,"loadBitmap",e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                	Log.e(TAG,"loadBitmap",e);
                }
            }
        }
        return bm;
    }
	
	
}
