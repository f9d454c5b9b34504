package com.pelmevex.android.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.liverail.library.events.VPAIDEvent;
import com.liverail.library.events.VPAIDEventListener;
import com.pelmevex.android.PelmeVex;
import com.pelmevex.android.Orientation;
import com.pelmevex.android.service.impl.Delegate;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.UserProfile;
import com.pelmevex.android.service.player.PelmeVexVideoView;
import com.pelmevex.android.service.player.PlaybackListener;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.LiveRailAdState;
import com.pelmevex.android.workflow.Notifier;

import java.util.HashMap;

/**
 * Playback fields further down are volatile because host calls, media player callbacks, notifier
 * threads and the UI thread all read and write them.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AdViewActivity extends Activity implements DisplayHost {

    public static final int ERROR_SURFACE_HAS_BEEN_RELEASED = 0;
    // Key for Bundle map to save state which is later on used for playback
    // recovery (screen rotation, background, ...)
    private static final String KEY_PLAYBACK_FINISHED = "playback-finished";
    /**
     * Position in milliseconds, as taken from VideoView.getCurrentPosition in onPause.
     */
    private static final String KEY_CURRENT_PLAYBACK_TIME = "current-playback-time";
    private static final String KEY_IS_PLAYING = "is-playing";
    private boolean mCloseVideo;
    /**
     * Mirrors the current window focus; reset to false on create and on every resume.
     */
    private boolean mOnFocusFlag;

    @Override
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default handler, so an uncaught exception on any thread,
        // including the notifier threads below, logs and then kills the process.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        mOnFocusFlag = false;

        // Registers this instance as the host before anything else, so host calls made from
        // scripts reach this activity.
        DelegateFuncs.setDisplayHost(this);
        VideoFuncs.setDisplayHost(this);

		Loggy.activity("onCreate");
		// On any failure getAdController calls finish(), which only schedules the close; the rest
		// of onCreate still runs with ad left null and isLiveRailAdType false.
		getAdController();

        // A fresh launch starts at position 0, not finished; a recreation, for example after
        // rotation, restores both values written by onSaveInstanceState.
        if (savedInstanceState == null) {
            playbackFinished = false;
            currentPlaybackTime = 0;
        } else {
            playbackFinished = savedInstanceState
                    .getBoolean(KEY_PLAYBACK_FINISHED);
            currentPlaybackTime = savedInstanceState.getInt(KEY_CURRENT_PLAYBACK_TIME);
        }
        // Records the orientation the screen is in now, so the LiveRail stop and error listeners
        // can restore it. Rotation together with which side is longer picks the constant:
        // ROTATION_90 on a 1280x720 display yields LANDSCAPE, while 720x1280 yields
        // REVERSE_PORTRAIT.
        if (isLiveRailAdType) {
            int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            Display display = getWindowManager().getDefaultDisplay();
            int sdk = android.os.Build.VERSION.SDK_INT;
            int rotation = display.getRotation();
            int height;
            int width;
            // Display.getSize only exists from HONEYCOMB_MR2 (API 13), so older devices use the
            // deprecated getWidth and getHeight.
            if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                height = display.getHeight();
                width = display.getWidth();
            } else {
                Point size = new Point();
                display.getSize(size);
                height = size.y;
                width = size.x;
            }
            switch (rotation) {
                case Surface.ROTATION_90:
                    if (width > height)
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    else
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    if (height > width)
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    else
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    if (width > height)
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    else
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                // Covers ROTATION_0.
                default:
                    if (height > width)
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    else
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            this.lastOrientation = orientation;
        }

        // LiveRail ads are forced into sensor landscape; changedOrientation tells the listeners at
        // the end of the class to put lastOrientation back.
        if (isLiveRailAdType) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            changedOrientation = true;
        } else {
            changedOrientation = false;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the state that onCreate reads back when the activity is recreated.
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_PLAYBACK_FINISHED, playbackFinished);
        if (videoView != null) {
            outState.putBoolean(KEY_IS_PLAYING, videoView.isPlaying());
        }
        // Once playback has finished the position is saved as 0, so a recreation restores
        // finished=true together with position 0.
        if (playbackFinished) {
            outState.putInt(KEY_CURRENT_PLAYBACK_TIME, 0);
        } else {
            Log.d("AdViewActivity", "onPauseSaveInstance = " + currentPlaybackTime);
            outState.putInt(KEY_CURRENT_PLAYBACK_TIME, currentPlaybackTime);
        }
    }

    /**
     * Each notify helper runs one page callback on a fresh thread, so the caller (UI thread or
     * media player callback) does not wait on ScriptManager. The threads are independent, so two
     * notifications fired in a row may reach the page in either order.
     */
    private void notifyWillClose() {
        new Thread(new Runnable() {
            public void run() {
                willClose();
            }
        }).start();
    }

    /**
     * Only this notifier catches exceptions; failures in the others reach the default handler
     * installed in onCreate, which ends the process.
     */
    private void notifyPlayerDurationAvailable() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    playerDurationAvailable();
                } catch (Exception e) {
                    Loggy.activity("error : in notifyPlayerDuration", e);
                }
            }
        }).start();
    }

    /**
     * After reporting the finish, a pending close hides the video through a 0x0 frame;
     * setupVideoViewPosition posts to the UI thread, so calling it from this background thread is
     * allowed.
     */
    private void notifyPlayerPlaybackDidFinish() {
        new Thread(new Runnable() {
            public void run() {
                playerPlaybackDidFinish();
                if (mCloseVideo)
                    setupVideoViewPosition(0, 0, 0, 0);
            }
        }).start();

    }

    private void notifyPlayerPlaybackStateDidChange() {
        new Thread(new Runnable() {
            public void run() {
                playerPlaybackStateDidChange();
            }
        }).start();
    }

    /**
     * orientation is an Orientation value from handleConfigurationChange; width and height are raw
     * display pixels.
     */
    private void notifyOrientationDidChange(final int orientation,
            final int width, final int height) {
        new Thread(new Runnable() {
            public void run() {
                orientationDidChange(orientation, width, height);
            }
        }).start();
    }

    private void notifyApplicationWillEnterForeground() {
        new Thread(new Runnable() {
            public void run() {
                applicationWillEnterForeground();
            }
        }).start();
    }

    private void notifyApplicationDidEnterBackground() {
        Log.d("AdViewActivity", "Did Enter background");
        new Thread(new Runnable() {
            public void run() {
                applicationDidEnterBackground();
            }
        }).start();
    }

    /**
     * The string is one of "error" (no camera app), "null" (capture cancelled or failed) or the
     * stored image's content URI.
     */
    private void notifyPhotoCaptured(final String image) {
        new Thread(new Runnable() {
            public void run() {
                shouldRotateToOrientation(image);
            }
        }).start();
    }

    /**
     * Runs after a direct calendar insert and reports it to the page through the
     * onOrientationWillChange callback.
     */
    private void notifyCalendarEvent() {
        new Thread(new Runnable() {
            public void run() {
                orientationWillChange();
            }
        }).start();
    }

    /**
     * Checks, in order, the intent, its extras and the "adunit" extra; each missing piece logs the
     * reason and finishes. An "AdType" extra equal to "LiveRail" switches the whole activity into
     * LiveRail mode.
     */
    private void getAdController() {
        Intent intent = getIntent();
        if (intent == null) {
            Loggy.activity("finish: intent is null");
            finish();
            return;
        }
        Bundle data = intent.getExtras();
        if (data == null) {
            Loggy.activity("finish: intent.getExtras is null");
            finish();
            return;
        }
        if (!data.containsKey("adunit")) {
            Loggy.activity("finish: intent.getExtras.containsKey(AD_UNIT) is null");
            finish();
            return;
        }
        String zone = data.getString("adunit");
        if (data.containsKey("AdType")) {
            String adType = data.getString("AdType");
            if (adType.equals("LiveRail")) {
                Loggy.log("LiveRailActivity", "LiveRail Activity Created");
                isLiveRailAdType = true;
            }
        }
        // A null result means the service no longer holds an ad for this zone, so there is nothing
        // to show.
        ad = PelmeVexService.getByZone(zone);
        if (ad == null) {
            Loggy.activity("finish: adController is null");
            finish();
            return;
        }
    }

    private PelmeVexService service;
    private boolean boundToService;
    /**
     * Shared ad state for this zone; in LiveRail mode it is cast to LiveRailAdState by
     * getLiveRailAdState.
     */
    private AdState ad;
    private WebView webView;
    private FrameLayout rootLayout;
    private RelativeLayout relativeLayout;
    private PelmeVexWebViewClient client;
    private PelmeVexVideoView videoView;
    private boolean isAdClose = false;
    /**
     * Guards against adding the LiveRail ad view to a layout a second time.
     */
    private Boolean liveRailAdTypeCreated = false;

    private ViewGroup.LayoutParams createMatchParentLayoutParams() {
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private ViewGroup.LayoutParams createWrapContentLayoutParams() {
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @SuppressLint("NewApi")
    private void createUI() {
        rootLayout = new FrameLayout(getApplicationContext());
        rootLayout.setLayoutParams(createMatchParentLayoutParams());
        if (isLiveRailAdType && !liveRailAdTypeCreated) {
            LiveRailAdState ad = getLiveRailAdState();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT);
            WireupLiveRail(ad);
            rootLayout.addView(ad.adView, layoutParams);
            ad.adView.bringToFront();
            liveRailAdTypeCreated = true;
        } else {
            webView = new WebView(getApplicationContext());
            // Remote WebView debugging is switched on only for debuggable builds on KitKat or
            // later, where the static method exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            webView.setLayoutParams(createMatchParentLayoutParams());
            rootLayout.addView(webView);
            relativeLayout = new RelativeLayout(getApplicationContext());
            relativeLayout.setLayoutParams(createMatchParentLayoutParams());
            rootLayout.addView(relativeLayout);
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // A software layer is applied only on API 11 through 15; other versions keep the
            // default layer type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        setContentView(rootLayout);
    }

    private class PelmeVexWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.startsWith("mbrix://calendar_")) {
                addCalendarEvent(Long.valueOf(url.split("_")[1]),
                        Long.valueOf(url.split("_")[2]), url.split("_")[3],
                        url.split("_")[4], url.split("_")[5]);
            } else if (url.equals("mbrix://camera")) {
                dispatchTakePictureIntent();
            } else if (url.startsWith("mbrix://vibrate_")) {
                vibrateDevice(Long.valueOf(url.split("_")[1]));
            } else if (url.startsWith("mbrix://videotop")) {
                Log.d("AdViewActivity", "VideoStop");
                // The video container exists only in web mode; without it the command is ignored.
                if (AdViewActivity.this.relativeLayout == null) {
                    return true;
                }

                AdViewActivity.this.relativeLayout.bringToFront();
                if (AdViewActivity.this.relativeLayout != null)
                    AdViewActivity.this.relativeLayout.setBackgroundColor(Color.TRANSPARENT);
                // Before KitKat, bringToFront must be followed by requestLayout and invalidate on
                // the parent for the new order to be drawn.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    AdViewActivity.this.rootLayout.requestLayout();
                    AdViewActivity.this.rootLayout.invalidate();
                }
            } else if (url.startsWith("mbrix://webviewtop")) {
                if (webView == null)
                    return true;

                webView.bringToFront();
                if (AdViewActivity.this.relativeLayout != null)
                    AdViewActivity.this.relativeLayout.setBackgroundColor(Color.BLACK);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    AdViewActivity.this.rootLayout.requestLayout();
                    AdViewActivity.this.rootLayout.invalidate();
                }
            } else if (url.equals("mbrix://landscape")) {
                Loggy.log("mbrix-url-calls", "setLandscape orientation");
                AdViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (url.equals("mbrix://portrait")) {
                AdViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (url.equals("mbrix://sensor")) {
                AdViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else if (url.startsWith("mbrix://command")) {
                String cmd = Uri.decode(url.replace("mbrix://command?cmd=", ""));
                ScriptManager.getInstance().execCommand(cmd);
            } else if (url.equals("mbrix://close")) {
                Log.d("AdViewActivity", "AdViewCloseEvent");
                mCloseVideo = true;
                ad.notifyClose();
                if (videoView != null)
                    videoView.stopPlayback();
                notifyPlayerPlaybackDidFinish();
                UserProfile up = new UserProfile(AdViewActivity.this);
                up.addRecordForAd(ad.getZone(), ad.getOrderId(),
                        ad.getLineItemId(), ad.getLocalAdId());
                up.updateBackendIfNeeded();
                Loggy.activity("finish: closed properly");
                finish();
                return false;
            }
            return true;
        }
    }
    /**
     * Passes the web view to ScriptManager even in LiveRail mode, where createUI made no WebView
     * and webView is null. Web mode then enables JavaScript and file access, turns off caching and
     * loads the ad HTML.
     */
    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    private void initWebView() {
        ScriptManager.getInstance().setView(webView);
        if (isLiveRailAdType)
            return;
        client = new PelmeVexWebViewClient();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient());
        // Always true on the shown path, since onServiceConnected sets boundToService before
        // calling this method.
        if (boundToService) {
            Loggy.activity("webView: " + webView);
            Loggy.activity("service: " + service);
            Loggy.activity("adController: " + ad);
            String html = ad.getReplacedHtml();
            Loggy.activity("we are about to show: " + html);
            // The HTML is loaded against the ad's local URL as its base, so relative resources
            // resolve against that location.
            String localUrl = ad.getLocalUrl();
            webView.loadDataWithBaseURL(localUrl, html, "text/html", "UTF-8",
                    null);
        }
    }

    /**
     * Builds a new player from the url, control style and frame stored earlier by newPlayer,
     * setControlStyle and setFrame. It must run on the UI thread, which newPlayer ensures.
     * Resetting videoViewAdded makes the next play() put this view into the container.
     */
    private void initVideoView() {
        Loggy.activity("initVideoView()");
        videoView = new PelmeVexVideoView(getApplicationContext());
        videoViewAdded = false;
        videoView.setLayoutParams(createWrapContentLayoutParams());
        setupVideoViewListener();
        videoView.setVideoURI(Uri.parse(url));
        setupVideoViewControlStyle(controlStyle);
        setupVideoViewPosition(x, y, width, height);
    }

    /**
     * Style 0 shows no controls. Any other style attaches a MediaController and fills the parent,
     * until a later setupVideoViewPosition replaces the layout params.
     */
    private void setupVideoViewControlStyle(int controlStyle) {
        switch (controlStyle) {
            case CONTROL_STYLE_DEFAULT:
                if (videoView != null)
                    videoView.setMediaController(null);
                break;
            default:
                if (videoView != null) {
                    videoView.setMediaController(new MediaController(this));
                    setupFullscreenVideoView();
                }
                break;
        }
    }

    private void setupFullscreenVideoView() {
        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        Log.d("AdViewActivity", "setupFullscreenVideoView()");
        videoView.setLayoutParams(params);
    }

    /**
     * A non-zero size places the view at (x, y) with that pixel size, above the window surface. A
     * zero width or height hides it instead: VAST ads at once, other types after a one-second
     * delay. Example: setFrame(10, 20, 320, 180) gives a 320x180 box at left 10, top 20, and the
     * close path's (0, 0, 0, 0) hides it.
     */
    private void setupVideoViewPosition(final int x, final int y, final int width, final int height) {
        Loggy.activity("setupVideoViewPosition");

        runOnUiThread(new Runnable() {
            public void run() {
                if (width != 0 && height != 0) {
                    RelativeLayout.LayoutParams params;
                    params = new RelativeLayout.LayoutParams(width, height);
                    params.leftMargin = x;
                    params.topMargin = y;
                    if (videoView != null) {
                        videoView.setLayoutParams(params);
                        videoView.setZOrderOnTop(true);
                        videoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    Loggy.activity("hiding video view");
                    Log.d("AdViewActivity", "video view is 0");
                    if ((videoView != null)) {
                        videoView.setBackgroundColor(Color.BLACK);
                        Log.d("AdViewActivity", "AdState = " + ad.getType());
                        if (ad.getType().equals("vast"))
                            try {
                                videoView.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Loggy.API("problem encountered in user code", e);
                            }
                        else {
                            Log.d("AdViewActivity", "VideoComplete = " + playbackState);
                            // Created inside the runOnUiThread block, so the Handler posts to the
                            // main looper.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if ((videoView != null) && (!ad.getType().equals("vast")))
                                        try {
                                            videoView.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            Loggy.API("problem encountered in user code", e);
                                        }
                                }
                            }, 1000);
                        }
                    }
                }
            }
        });
    }

    private void setupVideoViewListener() {
        // Duration is kept in milliseconds for the page. Each seek-complete restarts playback,
        // which is how the seekTo calls in play() and onWindowFocusChanged resume a paused or
        // restored video.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                Loggy.player("onPrepared");
                duration = videoView.getDuration();
                notifyPlayerDurationAvailable();
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        videoView.start();
                    }
                });
            }
        });
        // Marks playback finished, which zeroes the saved position and makes
        // getInternalPlaybackTime report the full duration.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                Loggy.player("onCompletion");
                playbackFinished = true;
                notifyPlayerPlaybackDidFinish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Loggy.activity("VideoView.onError(" + mp + ", " + what + ", "
                        + extra);
                Log.d("AdViewActivity", "VideoView onError");
                // Only MEDIA_ERROR_UNKNOWN with extra 0 is treated as handled. For any other error
                // false is returned, and under MediaPlayer's contract the completion listener then
                // runs.
                if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN) && (extra == 0))
                    return true;
                else
                    return false;
            }
        });
        videoView.setPlaybackListener(new PlaybackListener() {
            // State before a seek began, so onSeekStopped can return to it, for example from
            // PAUSED through SEEK_FORWARD_STARTED back to PAUSED.
            private int lastState;
            public void onSeekForwardStarted() {
                Loggy.player("onSeekForwardStarted()");
                lastState = playbackState;
                playbackState = STATE_SEEK_FORWARD_STARTED;
                notifyPlayerPlaybackStateDidChange();
            }

            public void onSeekBackwardStarted() {
                Loggy.player("onSeekBackwardStarted()");
                lastState = playbackState;
                playbackState = STATE_SEEK_BACKWARD_STARTED;
                notifyPlayerPlaybackStateDidChange();
            }

            public void onSeekStopped() {
                Loggy.player("onSeekStopped()");
                playbackState = lastState;
                notifyPlayerPlaybackStateDidChange();
            }

            public void onPlaybackStopped() {
                Loggy.player("onPlaybackStopped");
                playbackState = STATE_STOPPED;
                notifyPlayerPlaybackStateDidChange();
            }

            // Unlike the other transitions, starting does not notify the page.
            public void onPlaybackStarted() {
                Loggy.player("onPlaybackStarted()");
                playbackState = STATE_STARTED;
            }

            public void onPlaybackPaused() {
                Loggy.player("onPlaybackPaused()");
                playbackState = STATE_PAUSED;
                notifyPlayerPlaybackStateDidChange();
            }
        });
    }

    /**
     * Called from onStop. The error listener stays attached, and onWindowFocusChanged installs the
     * other three again on focus regain.
     */
    private void removeVideoViewListener() {
        if (videoView != null) {
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setPlaybackListener(null);
        }
    }

    /**
     * Does nothing unless the service reports vibration as available; any exception is logged and
     * swallowed.
     */
    public void vibrateDevice(long time) {
        try {
            if (PelmeVexService.canVibrate()) {
                Vibrator v = (Vibrator) this
                        .getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(time);
            }
        } catch (Exception e) {
            Loggy.activity("Vibrate Exception", e);
        }
    }

    /**
     * Request code 0 is what onActivityResult checks. With no camera app the page gets "error" at
     * once.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
            startActivityForResult(takePictureIntent, 0);
        else {
            Loggy.activity("No camera avail");
            notifyPhotoCaptured("error");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the thumbnail Bitmap from the "data" extra is saved to MediaStore and its URI
        // string goes to the page; a cancel or any other request gets "null".
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            String path = MediaStore.Images.Media.insertImage(
                    getApplicationContext().getContentResolver(), imageBitmap,
                    null, null);
            notifyPhotoCaptured(Uri.parse(path).toString());
        } else {
            notifyPhotoCaptured("null");
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void addCalendarEvent(long startMillis, long endMillis, String title,
            String description, String location) {
        if (!PelmeVexService.canWriteCalendar()) {
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
                    .putExtra(Events.TITLE, title)
                    .putExtra(Events.DESCRIPTION, description)
                    .putExtra(Events.EVENT_LOCATION, location)
                    .putExtra(Events.SELF_ATTENDEE_STATUS,
                            Events.STATUS_CONFIRMED)
                    .putExtra(Events.EVENT_TIMEZONE, "UTC");
            startActivity(intent);
        } else {
            try {
                ContentValues values = new ContentValues();
                values.put("dtstart", startMillis);
                values.put("dtend", endMillis);
                values.put("title", title);
                values.put("description", description);
                values.put("eventLocation", location);
                values.put("calendar_id", 1);
                values.put("selfAttendeeStatus", 1);
                values.put("eventTimezone", "UTC");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    getContentResolver().insert(Events.CONTENT_URI, values);
                else {
                    Uri eventsUri = Uri.parse("content://calendar/events");
                    getContentResolver().insert(eventsUri, values);
                }
                notifyCalendarEvent();
            } catch (Exception e) {
                Loggy.activity("Calendar permission issue", e);
            }
        }
    }

    /**
     * Maps the display rotation to an Orientation and reports it with the raw display size;
     * PORTRAIT is also the fallback. Example: ROTATION_270 on 1280x720 reports LANDSCAPE_RIGHT's
     * value with 1280, 720.
     */
    @SuppressWarnings("deprecation")
    private void handleConfigurationChange() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int rotation = display.getRotation();
        Orientation orientation = Orientation.PORTRAIT;
        int width = display.getWidth();
        int height = display.getHeight();
        switch (rotation) {
        case Surface.ROTATION_0:
            Loggy.activity("Rotation 0");
            orientation = Orientation.PORTRAIT;
            break;
        case Surface.ROTATION_90:
            Loggy.activity("Rotation 90");
            orientation = Orientation.LANDSCAPE_LEFT;
            break;
        case Surface.ROTATION_180:
            Loggy.activity("Rotation 180");
            orientation = Orientation.PORTRAIT_UPSIDE_DOWN;
            break;
        case Surface.ROTATION_270:
            Loggy.activity("Rotation 270");
            orientation = Orientation.LANDSCAPE_RIGHT;
            break;
        }
        Loggy.activity("Rotation w:" + width + "  h:" + height);
        notifyOrientationDidChange(orientation.getValue(), width, height);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Loggy.activity("onConfigurationChanged");
        handleConfigurationChange();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Loggy.activity("onStart");
        Intent intent = new Intent(this, PelmeVexService.class);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The power key sends the user to the home screen
        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isLiveRailAdType)
            removeVideoViewListener();
        if (videoView != null) {
            videoView.suspend();
        }
        if (boundToService && !isLiveRailAdType)
            unbindService(connection);
        Loggy.activity("onStop()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the video only for web ads with a player whose playback has not finished.
        if (webView != null && videoView != null) {
            if (!playbackFinished) {
                videoView.setVisibility(View.VISIBLE);
                videoView.setEnabled(true);
                videoView.start();
                videoView.resume();
            }
        }
        if (isLiveRailAdType) {
            LiveRailAdState ad = getLiveRailAdState();
            if (ad.adView != null) {
                Loggy.activity("LiveRail:onResume()");
                ad.adView.resumeAd();
            }
        }
        mOnFocusFlag = false;
        mCloseVideo = false;
        Loggy.activity("onResume()");
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        // Stores the position both in currentPlaybackTime, for the saved Bundle and the next
        // play(), and in seekTime, then pauses. The page is told the app went to the background,
        // and the Delegate listener is cleared.
        super.onPause();
        if (videoView != null) {
            currentPlaybackTime = videoView.getCurrentPosition();
            seekTime = videoView.getCurrentPosition();
            videoView.pause();
            Log.d("AdViewActivity", "onPause()= " + videoView.getCurrentPosition());
        }
        if (isLiveRailAdType) {
            LiveRailAdState ad = getLiveRailAdState();
            if (ad.adView != null) {
                Loggy.activity("LiveRail:onPause()");
                ad.adView.pauseAd();
            }
        }
        PelmeVex.appWillEnterBackground(this);
        notifyApplicationDidEnterBackground();
        Delegate.setListener(null);
        Loggy.activity("onPause()");
    }

    @Override
    public void onBackPressed() {
        Loggy.activity("onBackPressed()");
        if (isLiveRailAdType)
            return;
        notifyWillClose();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // The try also absorbs the failure when rootLayout was never built, for example when the
        // activity finished before the service connected.
        Loggy.activity("onDestroy()");
        try {
            rootLayout.removeAllViews();
            if (webView != null)
                webView.destroy();
        } catch (Exception e) {
        }
        if (boundToService && isLiveRailAdType)
            unbindService(connection);
        super.onDestroy();
    }

    /**
     * The UI is built on connection because the HTML is loaded only while bound. For web ads, the
     * webView null check stops a rebind after onStop and onStart from building a second view tree.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            boundToService = false;
        }

        public void onServiceConnected(ComponentName name, IBinder iService) {
            PelmeVexService.PelmeVexServiceBinder binder = (PelmeVexService.PelmeVexServiceBinder) iService;
            service = binder.getService();
            boundToService = true;
            if (webView == null) {
                createUI();
                initWebView();
            }
            Loggy.activity("onServiceConnected");
        }
    };

    /**
     * Installed process-wide in onCreate: logs the exception and then ends the whole process.
     */
    public class ExceptionHandler implements
            java.lang.Thread.UncaughtExceptionHandler {
        private final Activity myContext;
        private final String LINE_SEPARATOR = "\n";

        public ExceptionHandler(Activity context) {
            myContext = context;
        }

        public void uncaughtException(Thread thread, Throwable exception) {
            Loggy.activity("uncought excpetion", exception);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * Keys of the map that getSession returns to the page.
     */
    private static final String SYSTEM_NAME_KEY = "systemName";
    private static final String SYSTEM_VERSION_KEY = "systemVersion";
    private static final String MODEL_KEY = "model";
    private static final String UID_KEY = "UID";
    private static final String UDID_KEY = "udid";
    private static final String SID_KEY = "sid";
    private static final String APPID_KEY = "appid";
    private static final String BUNDLE_KEY = "bundleIdentifier";
    private static final String OPTOUT_KEY = "trk";
    private static final String LAT_KEY = "lat";
    private static final String LONG_KEY = "long";
    private static final String CARRIER_KEY = "carrier";
    private static final String MANU_KEY = "manu";
    private static final String OSVER_KEY = "osver";
    private static final String SDKVER_KEY = "sdkver";
    private static final String VIBRATE_KEY = "vibrate";
    private static final String CAMERA_KEY = "camera";
    private static final String CALENDAR_KEY = "calendar";

    /**
     * Last position in milliseconds reported to the page; used as the seek target when no saved
     * position exists and on focus regain.
     */
    private int lastCurrentPlaybackTime = 0;

    /**
     * Converts milliseconds to the seconds the page works in.
     */
    private static final int TIME_FACTOR = 1000;

    /**
     * Values stored by host calls so that initVideoView can build a later player from them.
     */
    private String url;
    private volatile int currentPlaybackTime;
    private volatile boolean playbackFinished;
    private volatile int playbackState;
    private volatile int controlStyle;
    private volatile int duration;
    private int seekTime = 0;
    private volatile int x;
    private volatile int y;
    private volatile int width;
    private volatile int height;

    /**
     * Hands the reward confirmation to the ad state with the application context.
     */
    public void rewardConfirmation() {
        Loggy.log("DisplayHost", "rewardConfirmation()");
        ad.notifyRewardConfirmation(getApplicationContext());
    }

    /**
     * Stores the url, then builds the player on the UI thread after a 500 ms delay; play() uses
     * whatever view exists when its UI block runs.
     */
    public void newPlayer(String url) {
        Loggy.log("DisplayHost", "newPlayer('" + url + "')");
        this.url = url;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Loggy.activity("onNewPlayer()");
                        initVideoView();
                    }
                }, 500);
            }
        });
    }

    /**
     * Blocks the calling thread for one second, then continues on the UI thread. The first play
     * after newPlayer swaps the new view into the container and starts it. Then it seeks, either
     * to the restored position (for example 12000 ms after a rotation) or to the last reported
     * one, and the seek-complete listener restarts playback. The finished flag is cleared for the
     * next round, and the last block only logs.
     */
    public void play() {
        Loggy.log("DisplayHost", "play()");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Loggy.log("DiplayHost", "play() in activity");
                if (!videoViewAdded) {
                    relativeLayout.removeAllViews();
                    relativeLayout.addView(videoView);
                    videoViewAdded = true;
                    videoView.start();
                }

                if (currentPlaybackTime > 0 && !playbackFinished) {
                    Log.d("AdViewActivity", "onPause current = " + currentPlaybackTime);
                    videoView.seekTo(currentPlaybackTime);
                } else if (!playbackFinished) {
                    Log.d("AdViewActivity", "onPause currentLast = " + lastCurrentPlaybackTime);
                    videoView.seekTo(lastCurrentPlaybackTime);
                }
                playbackFinished = false;
                if (playbackState != STATE_PAUSED) {
                    if (playbackState != STATE_STARTED) {
                        Log.d("AdViewActivity", "PlayVideo "
                                + videoView.getCurrentPosition());
                    }
                }
            }
        });
    }

    /**
     * False after initVideoView until play() has put that view into the container.
     */
    private Boolean videoViewAdded = false;

    @SuppressWarnings("deprecation")
    public void setFrame(int x, int y, int width, int height) {
        Loggy.log("DisplayHost", "setFrame('" + x + "', '" + y
                + "', '" + width + "', '" + height + "')");
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        setupVideoViewPosition(x, y, width, height);
    }

    public void pause() {
        Loggy.log("DisplayHost", "pause()");
        videoView.pause();
    }

    public void stop() {
        // Skipped after completion, when the player has already stopped on its own.
        Loggy.log("DisplayHost", "stop()");
        if (!playbackFinished)
            videoView.stopPlayback();
    }

    public void setControlStyle(int style) {
        Loggy.log("DisplayHost", "setControlStyle('" + style + "')");
        // The style is stored for the next player and applied to the current one.
        controlStyle = style;
        setupVideoViewControlStyle(style);
    }

    public float getCurrentPlaybackTime() {
        // Returns seconds as a float: an internal position of 12500 ms gives 12.5. Any value of 0
        // or below gives 0. Each call also updates lastCurrentPlaybackTime.
        Loggy.log("DisplayHost", "getCurrentPlaybackTime()");
        lastCurrentPlaybackTime = getInternalPlaybackTime();
        Loggy.player("currentPlaybackTime("
                + lastCurrentPlaybackTime / (float) TIME_FACTOR + ")");
        if (lastCurrentPlaybackTime < 0.00001)
            return 0.0f;
        return lastCurrentPlaybackTime / (float) TIME_FACTOR;
    }

    public int getControlStyle() {
        // Always reports the default style; the stored controlStyle is used only when configuring
        // the view.
        Loggy.log("DisplayHost", "getControlStyle()");
        return CONTROL_STYLE_DEFAULT;
    }

    public void openURL(String url) {
        // Opens the link in a new task; a URL no app can handle makes startActivity throw
        // ActivityNotFoundException.
        Loggy.log("DisplayHost", "openURL('" + url + "')");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public HashMap<String, String> getSession() {
        // Builds a new map on every call; booleans and coordinates become strings through
        // concatenation, for example "true" or "0.0".
        Loggy.log("DisplayHost", "getSession()");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(UDID_KEY, PelmeVexService.getDeviceIdentifier());
        map.put(SID_KEY, PelmeVexService.getSessionId());
        map.put(APPID_KEY, PelmeVexService.getAppId());
        map.put(BUNDLE_KEY, PelmeVexService.getAppBundle());
        map.put(OPTOUT_KEY, PelmeVexService.getAdTrackingOptOutFlag() + "");
        map.put(LAT_KEY, PelmeVexService.getLatitude() + "");
        map.put(LONG_KEY, PelmeVexService.getLongitude() + "");
        map.put(CARRIER_KEY, PelmeVexService.getCarrier());
        map.put(MODEL_KEY, android.os.Build.MODEL);
        map.put(MANU_KEY, android.os.Build.MANUFACTURER);
        map.put(OSVER_KEY, android.os.Build.VERSION.RELEASE);
        map.put(SDKVER_KEY, "1.7.1");
        map.put(VIBRATE_KEY, PelmeVexService.canVibrate() + "");
        map.put(CAMERA_KEY, PelmeVexService.canTakePhoto() + "");
        map.put(CALENDAR_KEY, PelmeVexService.canWriteCalendar() + "");
        Loggy.delegate("sessionMap: " + map);
        Log.d("AdViewActivity", "sessionMap = " + map);
        return map;
    }

    public HashMap<String, String> getSocialVars() {
        // Page variables come directly from the ad state.
        Loggy.log("DisplayHost", "getSocialVars()");
        return ad.getMbrixVars();
    }

    @SuppressWarnings("deprecation")
    private int getInternalPlaybackTime() {
        if (this.playbackFinished)
            return videoView.getDuration();
        else if (this.currentPlaybackTime > 0)
            return this.currentPlaybackTime;
        else if (videoView.isPlaying()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoView.setBackgroundColor(Color.TRANSPARENT);
                }
            });
            return videoView.getCurrentPosition();
        } else
            return lastCurrentPlaybackTime;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mOnFocusFlag = hasFocus;
        Loggy.activity("onWindowFocusChanged(" + hasFocus + ")");
        if (hasFocus) {
            Log.d("AdViewActivity", "onWindowFocus from resume");
            if (videoView != null) {
                setupVideoViewListener();
                Log.d("AdViewActiviity",
                        "onPause() seek= " + lastCurrentPlaybackTime + "="
                                + currentPlaybackTime);
                videoView.requestFocus();
                videoView.seekTo(lastCurrentPlaybackTime);
            }
        }
    }

    // LiveRail
    private boolean isLiveRailAdType = false;
    /**
     * True only when onCreate forced landscape for a LiveRail ad, so the original orientation must
     * be restored on exit.
     */
    private boolean changedOrientation = false;
    private int lastOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Casts the shared ad state; valid only in LiveRail mode, and any other AdState subtype throws
     * ClassCastException.
     */
    private LiveRailAdState getLiveRailAdState() {
        if (ad == null)
            return null;

        return (LiveRailAdState) ad;
    }

    /**
     * Only the VPAID "AdStopped" and "AdError" events are handled; both end the activity.
     */
    private void WireupLiveRail(LiveRailAdState ad) {
        ad.adView.addEventListener("AdStopped", onLiveRailAdStopped);
        ad.adView.addEventListener("AdError", onLiveRailAdError);
    }

    /**
     * Removes and clears the ad view, so the onPause and onResume checks skip it, sends both close
     * notifications, restores the saved orientation and finishes.
     */
    private final VPAIDEventListener onLiveRailAdStopped = new VPAIDEventListener() {

        @Override
        public void onEvent(VPAIDEvent event) {
            Loggy.log("LiveRailAdView", "VPAID Event AdStopped");
            LiveRailAdState ad = getLiveRailAdState();
            rootLayout.removeView(ad.adView);
            ad.adView = null;
            AdViewActivity.this.ad.notifyClose();
            Notifier.getInstance().notifyClosed(getApplicationContext(),
                    AdViewActivity.this.ad);
            if (isLiveRailAdType && changedOrientation)
                AdViewActivity.this.setRequestedOrientation(lastOrientation);
            finish();
        }
    };

    /**
     * On error the orientation is restored and the activity finishes without sending the close
     * notifications.
     */
    private final VPAIDEventListener onLiveRailAdError = new VPAIDEventListener() {

        @Override
        public void onEvent(VPAIDEvent event) {
            Loggy.log("LiveRailAdView", "VPAID Event AdError");
            if (isLiveRailAdType && changedOrientation)
                AdViewActivity.this.setRequestedOrientation(lastOrientation);
            finish();
        }
    };

    /**
     * Values held in playbackState and changed by the PlaybackListener above.
     */
    private static final int STATE_STOPPED = 0;
    private static final int STATE_STARTED = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_SEEK_FORWARD_STARTED = 4;
    private static final int STATE_SEEK_BACKWARD_STARTED = 5;

    /**
     * Style value that means no media controller.
     */
    private static final int CONTROL_STYLE_DEFAULT = 0;

    /**
     * Each callback runs a global function in the page by name through ScriptManager.execJS.
     */
    private void orientationWillChange() {
        ScriptManager.getInstance().execJS("onOrientationWillChange()");
    }
    private void orientationDidChange(int orientation, int width, int height) {
        // Arguments are inlined into the script text, for example "onOrientationDidChange(<value>,
        // 1280, 720)".
        ScriptManager.getInstance().execJS("onOrientationDidChange(" + orientation + ", " + width + ", " + height +")");
    }

    private void applicationDidEnterBackground() {
        ScriptManager.getInstance().execJS("onApplicationDidEnterBackground()");
    }

    private void applicationWillEnterForeground() {
        ScriptManager.getInstance().execJS("onApplicationWillEnterForeground()");
    }

    private void playerPlaybackDidFinish() {
        ScriptManager.getInstance().execJS("onPlayerPlaybackDidFinish()");
    }

    private void playerPlaybackStateDidChange() {
        ScriptManager.getInstance().execJS("onPlayerPlaybackStateDidChange()");
    }

    private void playerDurationAvailable() {
        ScriptManager.getInstance().execJS("onPlayerDurationAvailable()");
    }

    private void willClose() {
        ScriptManager.getInstance().execJS("onWillClose()");
    }

    private void shouldRotateToOrientation(String image) {
        // The string is placed between single quotes as a JavaScript string argument.
        ScriptManager.getInstance().execJS("onShouldRotateToOrientation('" + image + "')");
    }
}
