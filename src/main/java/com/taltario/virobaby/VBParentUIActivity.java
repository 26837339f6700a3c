/*
 * Shows the parent screen as a full-screen WebView that loads parent.html from a LocalHttpServer
 * running inside the app, with a native remote-video box laid over part of the screen. A
 * JavascriptRelay is bound into the page under the name "roadman" and forwards page calls to a
 * NativeController, which it shares with this activity; evalJS sends script back to the page on
 * the main thread. The lifecycle methods drive the controller: onResume either loads the page once
 * or restarts the media engine, onPause stops it and posts a status notification, and onDestroy
 * stops the service and the server. The page scale and the remote box size are worked out from the
 * display size. Both carry a Wi-Fi multicast lock from creation to destruction.
 */
package com.taltario.virobaby;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.taltario.qtalk.util.Hack;
import com.taltario.qtalk.util.Log;
import com.taltario.virobaby.flurry.FlurryUtil;
import com.taltario.virobaby.httpserver.LocalHttpServer;
import com.taltario.virobaby.interfaces.IJsDelegate;
import com.taltario.virobaby.js.relay.JavascriptRelay;
import com.taltario.virobaby.nativecontroller.NativeController;
import com.taltario.virobaby.util.MusicMamaUtil;

public class VBParentUIActivity extends Activity implements
        IJsDelegate
{

    private final static String         TAG                   = "VBParentUIActivity";
    /**
     * Reference size of the page; getInitScaleValue fits it to the display, and the tighter of the
     * width and height ratios wins.
     */
    private final static float          WEBVIEW_WIDTH         = 1024f;
    private final static float          WEBVIEW_HEIGHT        = 768f;
    /**
     * Width and height of the remote video box, as percentages of the display width and height;
     * initRemoteView applies them.
     */
    private final static int            REMOTE_VIEW_WIDTH     = 86;
    private final static int            REMOTE_VIEW_HEIGHT    = 72;
    /**
     * Margins around the remote video box, also percentages: left and right of the display width,
     * top and bottom of the display height.
     */
    private final static int            REMOTE_VIEW_MARGIN_TOP     = 6;
    private final static int            REMOTE_VIEW_MARGIN_LEFT    = 7;
    private final static int            REMOTE_VIEW_MARGIN_RIGHT   = 7;
    private final static int            REMOTE_VIEW_MARGIN_BOTTOM  = 22;

    /**
     * Serves the page; its port is read back with getLocalPort when the page URL is built in
     * onResume and onReceivedError.
     */
    private LocalHttpServer             mHelloServer          = null;

    private WebView                     mWebView              = null;
    private WebSettings                 mWebSettings          = null;

    /**
     * The relay and the controller hold each other, so onCreate builds the relay first and hands
     * it the controller afterwards.
     */
    private JavascriptRelay             mJsRelay              = null;
    private NativeController            mNativeController     = null;

    /**
     * Created while the activity is constructed, so it posts to the main thread; evalJS and the
     * WebView client use it so that every WebView call runs there.
     */
    private Handler                     mHandler              = new Handler();

    /**
     * Acquired in getMulticastLock during onCreate and released in onDestroy; it is reference
     * counted, so each acquire needs one release.
     */
    private WifiManager.MulticastLock   mMulticastLock        = null;

    private RelativeLayout              mLayout               = null;

    /**
     * The script injected in shouldOverrideUrlLoading calls the relay by this same name, so the
     * two must match.
     */
    private static final String         JSInterface           = "roadman";

    /**
     * Set by onPause and cleared at the end of onResume, so onResume loads the page only the first
     * time and onReceivedError retries only while the activity is in front.
     */
    private boolean                     mIsActivityPaused     = false;

    /**
     * Only logs the new orientation and passes it to super; no layout or scale is recomputed here.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        Log.d( TAG, "==>onConfigurationChanged" );

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            Log.d( TAG, "SCREEN_ORIENTATION_LANDSCAPE" );
        }
        else
        {
            Log.d( TAG, "SCREEN_ORIENTATION_PORTRAIT" );
        }

        Log.d( TAG, "<==onConfigurationChanged" );
        super.onConfigurationChanged( newConfig );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        Log.d( TAG, "==> onCreate " );

        super.onCreate( savedInstanceState );

        setContentView( R.layout.layout_main );

        // A failure in any step below is only logged, which can leave later fields null; onResume
        // checks mNativeController and mHelloServer before using them.
        try
        {
            mHelloServer = new LocalHttpServer( 0, VBParentUIActivity.this );

            mLayout = (RelativeLayout) findViewById( R.id.main_layout );

            // Built with the application context and added in code to LinearLayout2, filling it.
            mWebView = new WebView( getApplicationContext() );

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );

            LinearLayout layout = (LinearLayout) findViewById( R.id.LinearLayout2 );
            layout.addView( mWebView, lp );

            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN );

            mJsRelay = new JavascriptRelay( this );
            mNativeController = new NativeController( VBParentUIActivity.this, mJsRelay );
            mJsRelay.setNativeController( mNativeController );

            mWebView.setWebChromeClient( new MyWebChromeClient() );
            mWebView.setWebViewClient( new WebActivityClient(
                    VBParentUIActivity.this ) );
            // The initial scale is a percentage from getInitScaleValue; the focus listener set
            // next re-applies the same value through reflection.
            mWebView.setInitialScale( getInitScaleValue() );
            mWebView.setOnFocusChangeListener( new MyWebViewOnFocusChangeListener() );

            // The page reaches the relay as window.roadman.
            mWebView.addJavascriptInterface( mJsRelay, JSInterface );
            // Alpha 0 makes the WebView fully transparent, so views beneath it in the layout show
            // through.
            mWebView.setBackgroundColor( 0x00000000 );

            initWebSettings();
            // Needs mLayout and mNativeController already set, because it resizes the box inside
            // mLayout and adds the controller's video renderer to it.
            initRemoteView();
            getMulticastLock();

            mNativeController.setScreenView( mLayout );

            mNativeController.showRatingDialog();
            FlurryUtil.startSession( this, "FLURRY_API_KEY" );
        }
        catch( Exception e )
        {
        	Log.e( TAG, "error : " + e );
        }

        Log.d( TAG, "<== onCreate " );
    }

    /**
     * Takes one of two paths: if the controller's service is already running, the page is still
     * loaded and only the media engine is restarted (when connected); otherwise the page is loaded
     * on the first resume only.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        takeKeyEvents( true );
        Log.d( TAG, "==>onResume ServiceStart" );

        try
        {
            if (mNativeController != null
                    && mNativeController.mIsServiceStart)
            {
                if (mNativeController.mIsConnected)
                {
                    Log.d( TAG, "onResume: restart Media engine" );
                    mNativeController.startMediaEngine();
                }
            }
            else
            {
                // The flag is false only before the first onPause, so later resumes without a
                // running service do not reload the page.
                if( mIsActivityPaused == false )
                {
                    mHandler.post( new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if( mHelloServer != null )
                            {
                                mWebView.loadUrl( "http://localhost:" + mHelloServer.getLocalPort() + "/virocare/main" + java.io.File.separatorChar + "parent.html" );
                            }
                        }

                    } );
                }
            }
            mIsActivityPaused = false;

            if (mNativeController != null)
            {
                // Communication audio mode is kept while the activity is in front; onPause sets
                // MODE_NORMAL again.
                mNativeController.setAudioMode( AudioManager.MODE_IN_COMMUNICATION );
            }
        }
        catch( Exception e )
        {
            Log.e( TAG, "onResume", e );
        }

        Log.d( TAG, "<==onResume:" +  Hack.canHandleRotation() );
    }

    @Override
    protected void onPause()
    {
        Log.d( TAG, "==>onPause ServiceStart:" + (mNativeController != null && mNativeController.mIsServiceStart) + " Connected:" + (mNativeController != null && mNativeController.mIsConnected) );
        try
        {
            // Set first so that onReceivedError stops scheduling reloads and the next onResume
            // does not load the page again.
            mIsActivityPaused = true;
            if (mNativeController != null && mNativeController.mIsConnected == true)
            {
                // The media engine runs only while the activity is in front; onResume restarts it
                // if the controller is still connected.
                mNativeController.stopMediaEngine();

                // When the activity only goes to the background, the notification with this ID is
                // cancelled and posted again reading "<app name> is running", so one notification
                // stands for the background session.
                if (isFinishing() == false)
                {
                    try
                    {
                    	String app_name = mNativeController.getApplicationName(this);
                        mNativeController.cancelNotification(MusicMamaUtil.Notification_ID);
                        mNativeController.setNotification(MusicMamaUtil.Notification_ID, app_name + " is running", false);
                        FlurryUtil.sendEventMultiTask();
                    }
                    catch( Exception e )
                    {
                        Log.e( TAG, "cannot get application name", e );
                    }
                }
            }

            if (mNativeController != null)
            {
                mNativeController.setAudioMode( AudioManager.MODE_NORMAL );
            }
        }
        catch( Exception e )
        {
            Log.e( TAG, "onPause", e );
        }
        super.onPause();
        Log.d( TAG, "<==onPause:" +  isFinishing());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d( TAG, "==>onStart" );
        Log.d( TAG, "<==onStart" );
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.d( TAG, "==>onDestroy" );

        // The service is stopped before the references are dropped; later relay or controller
        // calls are not possible after this point.
        if( mNativeController != null )
        {
            mNativeController.cancelNotification( MusicMamaUtil.Notification_ID );
            mNativeController.stopParentService( null );
            mNativeController.releaseFacebook();
        }

        mJsRelay = null;
        mNativeController = null;
        releaseMulticastLock();

        // The views are detached before the WebView is destroyed, and the server is stopped last
        // so that no page request is left running against it.
        mLayout.removeAllViews();
        mLayout = null;

        mWebView.destroy();
        mWebView = null;

        if( mHelloServer != null )
        {
            mHelloServer.stop();
            mHelloServer = null;
        }

        FlurryUtil.sendEventCloseApp();
        FlurryUtil.endSession(this);

        super.onDestroy();

        Log.d( TAG, "<==onDestroy" );
    }

    /**
     * Can be called from any thread: the script runs later on the main thread as a javascript:
     * URL. The null check skips it once onDestroy has cleared the WebView.
     */
    public synchronized void evalJS( final String js )
    {
        mHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.d( TAG, "==>call JS:" + js );

                    if( mWebView != null )
                    {
                        mWebView.loadUrl( "javascript:" + js );
                    }

                    Log.d( TAG, "<==call JS"  );
                }
                catch( Exception e )
                {
                    Log.e( TAG, "evalJS", e );
                }
            }
        } );
    }

    /**
     * Returns the scale as a whole percentage. Example: a 1280x800 display gives 1280/1024 = 1.25
     * and 800/768 ≈ 1.0417; the smaller one wins, so the result is 104.
     */
    private int getInitScaleValue()
    {
        float display_width = getWindowManager().getDefaultDisplay()
                .getWidth();
        float display_height = getWindowManager().getDefaultDisplay()
                .getHeight();

        Log.d( TAG, "getInitScaleValue display size:" + display_width + "x"
                + display_height + ":" + mWebView.canZoomIn() + ":"
                + mWebView.canZoomOut() );

        return (int) (100 * Math.min( display_width / WEBVIEW_WIDTH,
                display_height / WEBVIEW_HEIGHT ));
    }

    /**
     * Sizes the remote box as a percentage of the display and then fills it with the controller's
     * video renderer.
     */
    private void initRemoteView()
    {
        LinearLayout remote_layout = (LinearLayout) findViewById( R.id.remoteview_layout );

        Log.d( TAG, "==>initRemoteView" );

        Display display = ((WindowManager) this
                .getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        int orientation = display.getOrientation();

        Log.d( TAG, "orientation:" + orientation + ", size:"
                + display.getWidth() + "x" + display.getHeight() );

        RelativeLayout.LayoutParams remote_layout_params = (RelativeLayout.LayoutParams) remote_layout
                .getLayoutParams();

        float display_width = getWindowManager().getDefaultDisplay()
                .getWidth();
        float display_height = getWindowManager().getDefaultDisplay()
                .getHeight();

        Log.d( TAG, "calculated size:"
                + (int) (display_width * REMOTE_VIEW_WIDTH / 100) + "x"
                + (int) (display_height * REMOTE_VIEW_HEIGHT / 100) );

        // The arithmetic is done in float and then truncated. Example on 1280x800: width
        // 1280*86/100 = 1100.8 → 1100, height 800*72/100 = 576; margins left and right 89, top 48,
        // bottom 176.
        remote_layout_params.width = (int) (display_width * REMOTE_VIEW_WIDTH / 100);
        remote_layout_params.height = (int) (display_height * REMOTE_VIEW_HEIGHT / 100);
        remote_layout_params.setMargins(
            (int) ( display_width * REMOTE_VIEW_MARGIN_LEFT / 100 ),
            (int) ( display_height * REMOTE_VIEW_MARGIN_TOP / 100 ),
            (int) ( display_width * REMOTE_VIEW_MARGIN_RIGHT / 100 ),
            (int) ( display_height * REMOTE_VIEW_MARGIN_BOTTOM / 100 )
        );
        remote_layout.setGravity( Gravity.CENTER );
        // The new parameters take effect only through the parent RelativeLayout, mLayout, which
        // must therefore be set before this call.
        mLayout.updateViewLayout( remote_layout, remote_layout_params );

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );

        Log.d( TAG, "<==initRemoteView -- apply size" + remote_layout_params.width + "x" + remote_layout_params.height );
        remote_layout.addView( mNativeController.getVideoRenderElement(), lp );
    }

    /**
     * No caching, so every load is fetched from the local server again. Zoom is turned off, so
     * only the code-set scale applies, and file and content access are allowed.
     */
    private void initWebSettings()
    {
        mWebSettings = mWebView.getSettings();

        mWebSettings.setSavePassword( false );
        mWebSettings.setSaveFormData( false );
        mWebSettings.setJavaScriptEnabled( true );

        mWebSettings.setJavaScriptCanOpenWindowsAutomatically( true );
        mWebSettings.setSupportMultipleWindows( false );

        mWebSettings.setLoadWithOverviewMode( false );
        mWebSettings.setUseWideViewPort( false );

        mWebSettings.setAppCacheEnabled( false );
        mWebSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );

        mWebSettings.setBuiltInZoomControls( false );
        mWebSettings.setSupportZoom( false );
        mWebSettings.setRenderPriority( WebSettings.RenderPriority.HIGH );

        mWebSettings.setAllowFileAccess( true );
        mWebSettings.setAllowContentAccess( true );
    }

    /**
     * Lets the device take in Wi-Fi multicast packets. If this fails, the lock stays null, which
     * releaseMulticastLock allows for.
     */
    private void getMulticastLock()
    {
        WifiManager wifi = (WifiManager) getSystemService( Context.WIFI_SERVICE );
        try
        {
            if( wifi != null )
            {
                mMulticastLock = wifi.createMulticastLock( "mylock" );
                mMulticastLock.setReferenceCounted( true );
                mMulticastLock.acquire();
            }
            else
            {
                Log.v( TAG, "Cannot get WifiManager" );
            }
        }
        catch( Exception e )
        {
            Log.e( TAG, "getMulticastLock", e );
        }
    }

    private void releaseMulticastLock()
    {
        try
        {
            if( mMulticastLock != null )
            {
                mMulticastLock.release();
            }
        }
        catch( Exception e )
        {
            Log.e( TAG, "releaseMulticastLock", e );
        }
    }

    final class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public boolean onJsAlert( android.webkit.WebView webview, String url,
                String message, JsResult arg )
        {
            Log.d( TAG, "onJsAlert : " + message );
            // Confirms at once, so no dialog is shown and the page script carries on; returning
            // true marks the alert as handled.
            arg.confirm();
            return true;
        }

        @Override
        public boolean onCreateWindow( WebView webview, boolean dialog,
                boolean userGesture, Message resultMsg )
        {
            Log.d( TAG, "resultMsg" );
            return userGesture;
        }

        @Override
        public boolean onConsoleMessage( ConsoleMessage consoleMessage )
        {
            // Passes page console output to the app log.
            Log.d( TAG, "onConsoleMessage:" + consoleMessage.message() );
            return consoleMessage == null ? false : true;
        }
    };

    // Forces the WebView's default zoom scale via reflection, trying the field layouts of different WebView implementations
    private class MyWebViewOnFocusChangeListener implements
            View.OnFocusChangeListener
    {
        /**
         * Runs on every focus change. Each catch falls through to the next field path: the scale
         * field on WebView itself, then on its zoom manager, then through a provider object. The
         * value is the scale as a fraction, so 104 becomes 1.04.
         */
        @Override
        public void onFocusChange( View view, boolean focus )
        {
            Log.d( TAG, "==>***onFocusChange*** : " + focus );

            try
            {
                java.lang.reflect.Field default_scale = android.webkit.WebView.class
                        .getDeclaredField( "mDefaultScale" );
                default_scale.setAccessible( true );
                default_scale.setFloat( mWebView, ((float) getInitScaleValue() / 100) );
            }
            catch( Exception e )
            {
                Log.d( TAG, "cannot getDeclaredField:mDefaultScale" );
                try
                {
                    java.lang.reflect.Field default_zoom = android.webkit.WebView.class
                            .getDeclaredField( "mZoomManager" );
                    default_zoom.setAccessible( true );

                    java.lang.reflect.Field default_scale = default_zoom
                            .getType().getDeclaredField( "mDefaultScale" );
                    default_scale.setAccessible( true );
                    default_scale.setFloat( default_zoom.get( mWebView ),
                            ((float) getInitScaleValue() / 100) );
                }
                catch( Exception ee )
                {
                    Log.d( TAG, "cannot getDeclaredField:mZoomManager--> "
                            + ee );
                    try
                    {
                        java.lang.reflect.Field default_provider = android.webkit.WebView.class
                                .getDeclaredField( "mProvider" );
                        default_provider.setAccessible( true );

                        java.lang.reflect.Field default_zoom = default_provider
                                .getType().getDeclaredField( "mZoomManager" );
                        default_zoom.setAccessible( true );

                        java.lang.reflect.Field default_scale = default_zoom
                                .getType().getDeclaredField( "mDefaultScale" );
                        default_scale.setAccessible( true );
                        default_scale.setFloat( default_zoom.get( mWebView ),
                                ((float) getInitScaleValue() / 100) );
                    }
                    catch( Exception eee )
                    {
                        Log.d( TAG, "cannot getDeclaredField:mProvider -->"
                                + eee );

                        android.util.Log.d( TAG, "==>set scale" );
                        try
                        {
                            java.lang.reflect.Field default_provider = android.webkit.WebView.class
                                    .getDeclaredField( "mProvider" );
                            default_provider.setAccessible( true );
                            // This last attempt reads the provider instance and looks up its zoom
                            // manager on that object's runtime class rather than on the declared
                            // field type.
                            Object webview_classic = default_provider
                                    .get( mWebView );

                            java.lang.reflect.Field zoom_manager = webview_classic
                                    .getClass().getDeclaredField( "mZoomManager" );
                            zoom_manager.setAccessible( true );
                            Object zoom_value = zoom_manager
                                    .get( webview_classic );

                            java.lang.reflect.Field default_scale = zoom_manager
                                    .getType().getDeclaredField( "mDefaultScale" );
                            default_scale.setAccessible( true );

                            default_scale.getFloat( zoom_value );
                            default_scale.setFloat( zoom_value,
                                    ((float) getInitScaleValue() / 100) );
                            android.util.Log.d( TAG, "<==set scale" );
                        }
                        catch( Exception ea )
                        {
                            Log.e( TAG, "no solution", ea );
                        }
                    }
                }
            }

            Log.d( TAG, "<==***onFocusChange***" );
        }
    };

    private class WebActivityClient extends WebViewClient
    {
        /**
         * Counts reloads of the main page after load errors. It goes up to 3 and is reset to 0 by
         * any error that does not trigger a reload.
         */
        private int reload_retry = 0;

        public WebActivityClient( Context context )
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, String url )
        {
            // Returning null lets the WebView load every request normally.
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url )
        {
            boolean bResult = false;
            Log.d( TAG, "shouldOverrideUrlLoading:" + url );

            // This pseudo-URL is the page asking for its notification data. The code runs a script
            // that fetches the JSON from the page and passes it to the relay's
            // javascriptOperation, then returns true so the WebView does not navigate.
            if( url.equalsIgnoreCase( "jsobjbridge://getNotification" ) )
            {
                mHandler.post( new Runnable()
                {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void run()
                    {
                        mWebView.loadUrl( "javascript:(function(){var json_temp=viro.utility.json.getNotification(); " + JSInterface + ".javascriptOperation(json_temp);})()" );
                    }
                } );

                bResult = true;
            }
            else
            {
                bResult = super.shouldOverrideUrlLoading( view, url );
            }

            return bResult;
        }

        @Override
        public void doUpdateVisitedHistory( WebView view, String url,
                boolean reload )
        {
            Log.d( TAG, "doUpdateVisitedHistory:" + url );
        }

        @Override
        public void onFormResubmission( WebView view, Message dontResend,
                Message resend )
        {
            Log.d( TAG, "onFormResubmission:" + resend );
        }

        @Override
        public void onLoadResource( WebView view, String url )
        {
        }

        @Override
        public void onPageFinished( WebView view, String url )
        {
            Log.d( TAG,  "onPageFinished:" + url );
        }

        @Override
        public void onReceivedError( WebView view, int errorCode,
                String description, String failingUrl )
        {
        	Log.e( TAG, "onReceivedError:" + failingUrl );

            final String target_url = "http://localhost:" + mHelloServer.getLocalPort() + "/virocare/main" + java.io.File.separatorChar + "parent.html";
            Log.d( TAG, "target_url:" + target_url + ":" + failingUrl.endsWith( target_url ) );
            // Reloads only the main page, only while the activity is in front, and at most three
            // times in a row. Example: three failures raise the count to 1, 2 and 3, each with a
            // reload; a fourth failure falls to the else branch, resets the count to 0 and does
            // not reload.
            if( mIsActivityPaused == false && failingUrl.equals( target_url ) == true && reload_retry < 3 )
            {
                reload_retry ++;
                mHandler.post( new Runnable()
                {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void run()
                    {
                        // The server may have been stopped in onDestroy by the time this runs, in
                        // which case nothing is reloaded.
                        if( mHelloServer != null )
                        {
                        	Log.e( TAG, "RELOAD:" + target_url );
                        	mWebView.reload();
                        }
                    }
                } );
            }
            else
            {
                reload_retry = 0;
            }
        }

        @Override
        public void onReceivedSslError( WebView view,
                SslErrorHandler handler, SslError error )
        {
            Log.d( TAG, "onReceivedSslError:" + error.toString() );
        }

        @Override
        public void onScaleChanged( WebView view, float oldScale,
                float newScale )
        {
            Log.d( TAG, "==>onScaleChanged:" + oldScale + "/" + newScale + ":"
            		+ mWebView.canZoomIn() + ":" + mWebView.canZoomOut() );
            Log.d( TAG, "webview size:" + view.getWidth() + "x" + view.getHeight() );
            Log.d( TAG, "<==onScaleChanged" );
        }

        @Override
        public void onTooManyRedirects( WebView view, Message cancelMsg,
                Message continueMsg )
        {
            Log.d( TAG, "onTooManyRedirects:" + continueMsg );
        }

        @Override
        public void onUnhandledKeyEvent( WebView view, KeyEvent event )
        {
            Log.d( TAG, "onUnhandledKeyEvent:" + event );
        }

        @Override
        public boolean shouldOverrideKeyEvent( WebView view, KeyEvent event )
        {
            // Returning false leaves every key event to the WebView.
            Log.d( TAG, "shouldOverrideKeyEvent:" + event );
            return false;
        }
    }
}
