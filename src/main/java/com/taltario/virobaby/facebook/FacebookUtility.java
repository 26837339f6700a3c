/*
 * Wraps the Facebook SDK session for one activity and reports results to an IFacebookCB. The
 * constructor restores any saved session and registers auth and logout listeners on SessionEvents;
 * release() removes those same listeners. Login opens the authorize dialog, whose
 * LoginDialogListener forwards the outcome to SessionEvents, which in turn calls
 * SampleAuthListener to save the session and notify the callback. Logout fires onLogoutBegin, runs
 * the async logout, and ends in SampleLogoutListener, which clears the stored session. Graph
 * requests, event creation, feed dialogs and photo uploads go through the async runner, and an
 * upload failing with an OAuth token error triggers logout.
 */
package com.taltario.virobaby.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taltario.qtalk.util.Log;
import com.taltario.virobaby.interfaces.IFacebookCB;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtility 
{
	private static final String TAG="FacebookUtility";
	// Facebook application id
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Requested at authorize time; photo uploads to me/photos rely on the granted upload and
	 * publish rights.
	 */
	private static final String[] PERMISSION = new String[] {
		"user_photos", 
		"publish_stream", 
		"photo_upload"
	};
	
	/**
	 * The async runner below is built on this same instance, so its requests use whatever session
	 * this object holds.
	 */
	public Facebook mFacebook = new Facebook(APP_ID);
	private AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	private Context mContext;
	private Activity mActivity;
	
	private IFacebookCB mFacebookCB;
	/**
	 * Kept in fields so release() can remove exactly the instances the constructor registered.
	 */
	private SampleAuthListener mAuthListener = new SampleAuthListener();
	private SampleLogoutListener mLogoutListener = new SampleLogoutListener();
	
	public FacebookUtility(Activity act, IFacebookCB cb)
	{
		this.mContext = act;
		this.mActivity = act;
		// A null callback is allowed; every later call into mFacebookCB is guarded by a null
		// check.
		if(cb != null)
			this.mFacebookCB = cb;
		else
			Log.e(TAG, "no implement IFacebookCB");		
		
        // Restoring first means isLogin() can already be true right after construction, before any
        // login call.
        SessionStore.restore(mFacebook, mContext);
        SessionEvents.addAuthListener(mAuthListener);
        SessionEvents.addLogoutListener(mLogoutListener);
	}
	
	/**
	 * Removes this instance's session listeners; called when its activity is destroyed.
	 */
	public void release()
	{
		SessionEvents.removeAuthListener(mAuthListener);
		SessionEvents.removeLogoutListener(mLogoutListener);
	}
	
	public void login() 
	{
		// With a valid session, login() does nothing and no callback fires.
		if(!mFacebook.isSessionValid())
		{
			Log.d(TAG,"Try to log in");
			mFacebook.authorize(mActivity, PERMISSION, -1, new LoginDialogListener());
		}
	}
	
    public void logout() 
    {
    	// Does nothing without a valid session; otherwise onLogoutBegin fires now and
    	// onLogoutFinish only after the async request completes.
    	if(mFacebook.isSessionValid())
    	{
	        SessionEvents.onLogoutBegin();
	        mAsyncRunner.logout(mContext, new LogoutRequestListener());
    	}
    }
    
    public boolean isLogin()
    {
		return mFacebook.isSessionValid();
    }
	
	public void request(String request)
	{
		// The argument is a Graph path; the raw response is passed to the callback's onRequest.
		mAsyncRunner.request(request, new SampleRequestListener());
	}

    public void post(String request) 
    {
    	// The argument names the dialog action; on completion, a returned post id is fetched and
    	// logged.
    	mFacebook.dialog(mActivity, request, new SampleDialogListener());    	
    }
    
    public void createEvent(String name, String start_time, String end_time, String location, String privacy_type)
    {
    	// Only name and start_time are checked; the other three are put into the bundle as given,
    	// even when null.
    	if(name != null && start_time != null)
    	{
    		Bundle parameters = new Bundle();
    		parameters.putString("name", name);
    		parameters.putString("start_time", start_time);
    		parameters.putString("end_time", end_time);
    		parameters.putString("location", location);
    		parameters.putString("privacy_type", privacy_type);
    		
    		//Parameters: name, start_time, end_time, location, privacy_type
    		mAsyncRunner.request("me/events", parameters,"POST", new SampleRequestListener(), null);
    	}
    	else
    		Log.d(TAG,"paramater is null");
    }
    
    public void uploadPhoto(String filepath, String message)
    {
		// decodeFile returns null for a missing or unreadable image, which the check below turns
		// into a failed upload.
		Bitmap bitmap = BitmapFactory.decodeFile(filepath);
		// A missing or undecodable file is reported as a failed upload.
		if (bitmap == null) {
			if (mFacebookCB != null)
				mFacebookCB.onUploadPhoto("cannot decode " + filepath, false);
			return;
		}
		uploadPhoto(bitmap, message);
    }
    
    public void uploadPhoto(Bitmap bitmap, String message)
    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 100; the bitmap and its encoded bytes are both held in memory until the
		// request is built.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] data = baos.toByteArray();
		
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putByteArray("picture", data);
		
		mAsyncRunner.request("me/photos", params, "POST", new SampleUploadListener(), null);
    }
    
    /* util functions */
    private static String getStringfromJSONObject(String jsonString, String tag){
    	// Returns the value for tag as a string, or null when the tag is absent or parsing throws.
    	// A nested object comes back as its JSON text: tag "error" on
    	// {"error":{"message":"m","type":"t"}} gives {"message":"m","type":"t"}, which can be
    	// parsed again.
    	String result = null;
    	try {
    		JSONObject json_object = new JSONObject(jsonString);
    		if(json_object != null){
    			if (json_object.has(tag)) {
    				result = json_object.getString(tag);
    			}    			
    		}else
    			return null;
		} catch (Exception err) {
			Log.e(TAG, "getStringfromJSONObject", err);
		}
    	return result;
    }
    
    /**
     * Turns dialog outcomes into SessionEvents calls; a cancel counts as a login error with
     * "Action Canceled".
     */
    public final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
        	SessionEvents.onLoginSuccess();
        }
        
        public void onFacebookError(FacebookError error) {
        	SessionEvents.onLoginError(error.getMessage());
        }
        
        public void onError(DialogError error) {
        	SessionEvents.onLoginError(error.getMessage());
        }
    
        public void onCancel() {
        	SessionEvents.onLoginError("Action Canceled");
        }
    }
    
    /**
     * Receives auth outcomes from SessionEvents: success persists the session and calls onLogin,
     * failure calls onLogOut.
     */
    public class SampleAuthListener implements SessionEvents.AuthListener {
    	
        public void onAuthSucceed() {
			Log.d(TAG,"You have logged in!");	          	
            SessionStore.save(mFacebook, mContext);  
            
            if(mFacebookCB!=null)
            	mFacebookCB.onLogin("You have logged in!");
        }
     
        public void onAuthFail(String error) {
			Log.d(TAG,"Login Failed: " + error);	                      
        	
            if(mFacebookCB!=null)
            	mFacebookCB.onLogOut("Login Failed: " + error);
        }
    }

    public class LogoutRequestListener extends BaseRequestListener {
        /**
         * Completes the logout started in logout() by firing onLogoutFinish.
         */
        public void onComplete(String response, final Object state) {
        	SessionEvents.onLogoutFinish();
        }
    }
    
    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
        	Log.d(TAG, "Logging out...");
        }
        
        public void onLogoutFinish() {
        	Log.d(TAG, "You have logged out! ");
        	// Clearing the store keeps the next constructor from restoring the ended session.
        	SessionStore.clear(mContext);
        	
            if(mFacebookCB!=null)
            	mFacebookCB.onLogOut("You have logged out! ");  
        }
    }

    /*
     *  Example: Request -- Get Name
     */
    public class SampleRequestListener extends BaseRequestListener {
        public void onComplete(final String response, final Object state) {
        	try {
            	// The callback gets the raw response before parsing, so a response without "name"
            	// still reaches it and only the log line fails.
            	Log.d(TAG, "Response: " + response.toString());
            	if(mFacebookCB != null)
            		mFacebookCB.onRequest(response);

            	// process the response here
                JSONObject jsonObject = Util.parseJson(response);
                final String name = jsonObject.getString("name");
                Log.d(TAG, "Hello there, " + name + "!");    		                	
            } catch (JSONException e) {
                Log.w(TAG, "JSON Error in response");
            } catch (FacebookError e) {
                Log.w(TAG, "Facebook Error: " + e.getMessage());
            }
        }
    }
    
    /* 
     * Upload Photo
     */
    public class SampleUploadListener extends BaseRequestListener{
    	
    	public void onComplete(final String response, final Object state){
    		try{
    			Log.d(TAG, "Response: " + response.toString());
            	// process the response here
    			try {
    				
    				// Success means the top-level response has no "error" key; a response that
    				// does not parse also yields null here and counts as success.
    				String check_error = getStringfromJSONObject(response,"error");
    				if(check_error == null)
    				{
		    			Log.d(TAG, "Hello there, photo has been uploaded");
		    			if(mFacebookCB!=null)
		    				mFacebookCB.onUploadPhoto(response, true);
    				}else
    				{
    					if(mFacebookCB!=null)
		    				mFacebookCB.onUploadPhoto(response, false);
    					Log.e(TAG, "check_error:"+ check_error);

    					// an expired or invalid token ends the session
    					if(getStringfromJSONObject(check_error,"message").contains("Error validating access token")&&getStringfromJSONObject(check_error, "type").contains("OAuthException"))
    					{
    						Log.e(TAG, "INVALID TOKEN");
							// Runs the usual logout path, which clears the stored session and
							// calls the callback's onLogOut.
							logout();
    					}
    				}
                
    	        } 
    	        catch (Exception err)
    	        {
    	            Log.e(TAG, "onComplete", err);
    	        }
            	
    		}catch(FacebookError e){
        		Log.w(TAG, "Facebook Error: " + e.getMessage());
        	}
    	}
    	
        /**
         * Each transport failure below is reported to the callback as an unsuccessful upload
         * carrying the exception message.
         */
        public void onFacebookError(FacebookError e, final Object state) {
        	Log.e(TAG, "onFacebookError:"+e.getMessage());
        	if(mFacebookCB !=null)
        		mFacebookCB.onUploadPhoto(e.getMessage(), false);
        }
        
        public void onFileNotFoundException(FileNotFoundException e,
                final Object state) {
        	Log.e(TAG, "onFileNotFoundException:"+e.getMessage());
        	if(mFacebookCB !=null)
        		mFacebookCB.onUploadPhoto(e.getMessage(), false);
        }
        
        public void onIOException(IOException e, final Object state) {
        	Log.e(TAG, "onIOException:"+e.getMessage());
        	if(mFacebookCB !=null)
        		mFacebookCB.onUploadPhoto(e.getMessage(), false);
        }
        
        public void onMalformedURLException(MalformedURLException e,
                final Object state) {
        	Log.e(TAG, "onMalformedURLException:"+e.getMessage());
        	if(mFacebookCB !=null)
        		mFacebookCB.onUploadPhoto(e.getMessage(), false);
        }
    }
    
    /*
     * Callback for the post dialog. 
     */
    public class SampleDialogListener extends BaseDialogListener {
        public void onComplete(Bundle values) {
        	Log.d(TAG, "SampleDialogListener : " + values.toString());
            final String postId = values.getString("post_id"); 
            // The dialog returns the new post's id. That post is fetched so its message can be
            // logged; with no post published there is no id and nothing to fetch.
            if (postId != null)
            	mAsyncRunner.request(postId, new WallPostRequestListener());                        
        }
    }    
    
    /*
     *  Example: Request -- Wall Post 
     */    
    public class WallPostRequestListener extends BaseRequestListener {	
        /**
         * Fetches the created post and logs its message; "<empty>" remains when the response
         * cannot be parsed.
         */
        public void onComplete(final String response, final Object state) {
        	Log.d(TAG, "WallPostRequestListener Got response: " + response);
        	String message = "<empty>";
        	try {
        		JSONObject json = Util.parseJson(response);
				message = json.getString("message");
			} catch (JSONException e) {
                Log.w(TAG, "JSON Error in response");
			} catch (FacebookError e) {
                Log.w(TAG, "Facebook Error: " + e.getMessage());
			}
        	Log.d(TAG, "WallPostRequestListener : Your Wall Post: " + message);
        }
    }

    /*
     *  Example: Request -- Delete Post 
     */    
    public class WallPostDeleteListener extends BaseRequestListener {	
        public void onComplete(final String response, final Object state) {
        	// The delete call answers with the literal text "true" on success.
        	if (response.equals("true")) {
        		Log.d(TAG, "Successfully deleted wall post");
			} else {
        		Log.d(TAG, "Could not delete wall post");
			}
        }
    }  
}
