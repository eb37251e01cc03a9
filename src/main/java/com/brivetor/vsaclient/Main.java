/*
 * Hosts a full-screen WebView page over a native video surface and bridges the two. The page
 * controls the activity through the JsBridge object it sees as vsaClient. The activity reports key
 * presses, player state, load errors and permission results back by running javascript: URLs that
 * dispatch DOM events. Playback follows the lifecycle: startPlayback builds the PlayerController
 * lazily from mediaUri and the settings fields, onPause saves state and releases it, and onResume
 * restarts at the saved position. The shutter overlay hides the video until the player reports
 * ready.
 */
package com.brivetor.vsaclient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.text.Cue;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import androidx.media3.ui.CaptionStyleCompat;

import org.json.JSONObject;

import player.PlayerController;

import java.util.List;

public class Main extends AppCompatActivity implements PlayerController.Listener, PlayerController.CaptionListener {

    /**
     * Filled in onCreate from the app-private databases directory and passed to the WebView as its
     * database path.
     */
    private String databasePath;
    public AspectRatioFrameLayout aspectRatioFrame;
    /**
     * Saved by onPause and handed to prepare when onResume rebuilds the player.
     */
    public long resumePosition = 0;
    public SurfaceView surfaceView;
    private SubtitleView subtitleView;
    public WebView webView;
    public RelativeLayout loadErrorLayout;
    private View overlayView;
    /**
     * startPlayback does nothing while this is null, and onResume only restarts playback when it
     * is set.
     */
    public Uri mediaUri;
    public PlayerController player;
    public String appVersion = "1.2.0";
    /**
     * Set 50 ms after the first page finishes. Before that, load errors show the native error
     * screen; after it, they go to the page as events.
     */
    public boolean pageLoaded = false;
    public boolean wasPlaying = false;
    /**
     * Passed unchanged to PlayerController.prepare, along with mediaLanguage and preferTunneling.
     */
    public int resizeMode = 2;
    public String mediaLanguage = "";
    public boolean preferTunneling = false;

    /**
     * Runs before every playback start. It sets white text with a black outline on a transparent
     * background and window. The size is a fraction of the view height, so a 1080 px tall view
     * gets about 69 px text.
     */
    private void applyCaptionStyle() {
        int captionTextColor = Color.WHITE;
        int captionBackgroundColor = Color.TRANSPARENT;
        int captionEdgeType = CaptionStyleCompat.EDGE_TYPE_OUTLINE;
        int captionEdgeColor = Color.BLACK;
        float captionFontScale = 0.06396F;
        CaptionStyleCompat style = new CaptionStyleCompat(captionTextColor, captionBackgroundColor,
                captionBackgroundColor, captionEdgeType, captionEdgeColor, null);
        subtitleView.setStyle(style);
        subtitleView.setFractionalTextSize(captionFontScale);
    }

    /**
     * The sticky immersive flags let swiped-in bars hide again; onResume reapplies them because
     * the flags can be lost while the activity is in the background.
     */
    private void hideSystemUi(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void showLoadingView() {
        overlayView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayerError(Exception error) {
        // The exception is not passed on; the page only gets its own generic error event, which
        // its vsaEvents object must define.
        webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playererrorEvent)");
    }

    @Override
    public void onCues(List<Cue> cueList) {
        subtitleView.setCues(cueList);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The ratio is width times pixel ratio over height: 720x576 with a pixel ratio of 1.4222
        // gives about 1024/576 ≈ 1.78. A zero height falls back to 1 so the division never runs.
        float videoAspectRatio = (height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
        aspectRatioFrame.setAspectRatio(videoAspectRatio);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        databasePath = getApplicationContext().getDir("databases", MODE_PRIVATE).getPath();

        setContentView(R.layout.main);
        loadErrorLayout = findViewById(R.id.load_error_layout);
        TextView errorIcon = findViewById(R.id.error_icon);
        // The error icon is a glyph from the bundled icon font asset, so the font must be set
        // before the text.
        Typeface iconFontTypeface = Typeface.createFromAsset(getAssets(), "awesome.ttf");
        errorIcon.setTypeface(iconFontTypeface);
        errorIcon.setText("\uf06a");
        TextView errorText = findViewById(R.id.error_text);
        errorText.setText(getString(R.string.load_error_text));
        overlayView = findViewById(R.id.shutter);
        aspectRatioFrame = findViewById(R.id.aspect_ratio_frame);
        surfaceView = findViewById(R.id.surface_view);
        subtitleView = findViewById(R.id.subtitles);

        webView = findViewById(R.id.web_view);
        // Page scripts reach the JsBridge as window.vsaClient; the page-finished check below calls
        // its SetGUIVisibility and SetLoadErrorScreenVisibility.
        webView.addJavascriptInterface(new JsBridge(this), "vsaClient");

        hideSystemUi(loadErrorLayout);
        hideSystemUi(webView);

        // A transparent page lets the video surface behind the WebView show through.
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The Handler is created on the main thread, so the runnable runs there after 50
                // ms. Errors reported in that gap still count as initial-load errors. The script
                // then shows the GUI only if the page title is exactly 'vsjsapp'; any other page
                // gets the error screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageLoaded = true;
                        webView.loadUrl("javascript:if((typeof document.getElementsByTagName('title')[0] != 'undefined') && (document.getElementsByTagName('title')[0].innerHTML === 'vsjsapp')) {vsaClient.SetGUIVisibility(1);} else {vsaClient.SetLoadErrorScreenVisibility(1)}");
                    }
                }, 50);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // Before the page has loaded, any failed request except a favicon shows the native
                // error layout, so a missing favicon alone never blocks the app.
                if (pageLoaded == false) {
                    if (!request.getUrl().toString().toLowerCase().contains("favicon.ico")) {
                        loadErrorLayout.setVisibility(View.VISIBLE);
                    }
                } else {

                    // JSONObject.quote escapes the description and URL into JavaScript string
                    // literals, so quotes or line breaks in them cannot break the injected script.
                    webView.loadUrl("javascript:var d = {}; d.errorCode = " + error.getErrorCode() + "; d.errorDescription = " + JSONObject.quote(String.valueOf(error.getDescription())) + "; d.url = " + JSONObject.quote(String.valueOf(request.getUrl())) + "; document.dispatchEvent(new CustomEvent('error', {detail: d}));");

                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                if (pageLoaded == false) {
                    if (!failingUrl.toLowerCase().contains("favicon.ico")) {
                        loadErrorLayout.setVisibility(View.VISIBLE);
                    }
                } else {

                    webView.loadUrl("javascript:var d = {}; d.errorCode = " + errorCode + "; d.errorDescription = " + JSONObject.quote(String.valueOf(description)) + "; d.url = " + JSONObject.quote(String.valueOf(failingUrl)) + "; document.dispatchEvent(new CustomEvent('error', {detail: d}));");

                }

            }

        };

        webView.setWebViewClient(webViewClient);
        webView.setPadding(0, 0, 0, 0);

        WebSettings webSettings = webView.getSettings();

        // Adds a token such as "vsaClient/1.2.0" to the default user agent, so the page and its
        // server can tell this client from an ordinary browser.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + "vsaClient" + "/" + appVersion);

        webSettings.setDomStorageEnabled(true);

        // With caching off, every load of the start page and its resources goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setDatabaseEnabled(true);

        webSettings.setDatabasePath(databasePath);

        webSettings.setJavaScriptEnabled(true);

        webSettings.setLoadWithOverviewMode(true);

        webSettings.setUseWideViewPort(true);

        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);

        // Lets page media start without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setTextZoom(100);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // The start URL comes from a string resource, and the pageLoaded and error handling above
        // apply to it.
        webView.loadUrl(getString(R.string.start_url));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing here also shows the shutter overlay, via stopPlayback.
        stopPlayback();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.menubuttonEvent)");
                return true;
            case KeyEvent.KEYCODE_BACK:
                // While the native error screen is shown there is no page to handle Back, so the
                // process is killed outright.
                if (loadErrorLayout.getVisibility() == View.VISIBLE) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                } else {
                    webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.backbuttonEvent)");
                }
                return true;
            // Play, pause and play/pause all send the same pauseEvent, so the page must track
            // whether it is playing.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.pauseEvent)");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.pauseEvent)");
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.ffwdEvent)");
                return true;
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.ffwdEvent)");
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.ffwdEvent)");
                return true;
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.rewEvent)");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.rewEvent)");
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.volumemuteEvent)");
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.volumeupEvent)");
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.volumedownEvent)");
                return true;
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_PROG_RED:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.redF1Event)");
                return true;
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_PROG_GREEN:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.greenF2Event)");
                return true;
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.yellowF3Event)");
                return true;
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_PROG_BLUE:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.blueF4Event)");
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The current player is released before the new intent is stored; mediaUri is left as it
        // was.
        stopPlayback();
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The play state and position are read before release because the player cannot be queried
        // afterwards. If no player exists, earlier saved values are kept.
        if (player != null) {
            wasPlaying = player.getPlayWhenReady();
            resumePosition = player.getCurrentPosition();
            stopPlayback();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission counts as granted only if at least one result came back and all were granted;
        // an empty result array, as from a cancelled request, reports false.
        boolean isPermitted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isPermitted = false;
                break;
            }
        }
        webView.loadUrl("javascript:document.dispatchEvent(new CustomEvent('permissionresult', {detail: " + (isPermitted ? "true" : "false") + "}));");
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi(webView);
        // wasPlaying is never cleared here, so each resume restarts playback at the last saved
        // position until a pause finds the player stopped.
        if (mediaUri != null && wasPlaying) {
            startPlayback(resumePosition);
        }
    }

    /**
     * Reads the flag that setAutoStart writes to the "main" preferences; it defaults to false.
     */
    public boolean isAutoStartEnabled() {
        SharedPreferences mainSettings = getSharedPreferences("main", MODE_PRIVATE);
        return mainSettings.getBoolean("AutoStartApplication", false);
    }

    public void startPlayback(long presetPosition) {
        if (mediaUri != null) {
            applyCaptionStyle();

            // The player is built only once; if one exists, presetPosition is ignored and playback
            // just resumes.
            if (player == null) {
                player = new PlayerController(this);
                player.addListener(this);
                player.setCaptionListener(this);
                player.setSurfaceView(surfaceView);
                player.prepare(mediaUri, resizeMode, mediaLanguage, preferTunneling, presetPosition);
            }
            player.setPlayWhenReady(true);
        }
    }

    public void stopPlayback() {
        releasePlayer(true);
    }

    /**
     * With showLoading false, the shutter is left as it was, so the last video frame area keeps
     * its current look.
     */
    public void releasePlayer(boolean showLoading) {
        if (player != null) {
            player.release();
            player = null;
        }

        if (showLoading) {
            showLoadingView();
        }
    }
    public void setAutoStart(boolean enabled) {
        SharedPreferences mainSettings = getSharedPreferences("main", MODE_PRIVATE);
        SharedPreferences.Editor mainSettingsEditor = mainSettings.edit();
        mainSettingsEditor.putBoolean("AutoStartApplication", enabled);
        // commit writes the flag synchronously, so a read straight after sees the new value.
        mainSettingsEditor.commit();
    }

    @Override
    public void onPlaybackStateChanged(boolean playWhenReady, int playbackState) {
        // Codes 1 to 5 map to idle, preparing, buffering, ready and ended events. Idle and ended
        // show the shutter, and only ready hides it, after the page has been told.
        switch (playbackState) {
            case 3:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playerbufferingEvent)");
                break;
            case 5:
                showLoadingView();
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playerendedEvent)");
                break;
            case 1:
                showLoadingView();
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playeridleEvent)");
                break;
            case 4:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playerreadyEvent)");
                overlayView.setVisibility(View.GONE);
                break;
            case 2:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playerpreparingEvent)");
                break;
            default:
                break;
        }
    }
}
