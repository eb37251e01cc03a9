/*
 * Drives Main through its JsBridge and its WebView callbacks, then checks the visible result. That
 * covers WebView settings, which screen shows, the javascript: URLs dispatched to the page, files,
 * volume, viewport, autostart, permissions and stored values. lastUrl reads the shadow's last
 * loaded URL, which is the latest page or script Main sent. runPageScript replays that script
 * against a stub document to drive the title check.
 */
package com.brivetor.vsaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class MainTest {
    /**
     * JUnit builds a new instance for every test method, so these initialisers give each test a
     * freshly launched activity and an empty URL record.
     */
    private final Main main = Host.launch().get();
    /**
     * The object registered under "vsaClient"; calling it directly stands in for calls from page
     * script.
     */
    private final JsBridge vsaClient = Host.bridge(main);

    private String lastUrl() {
        return shadowOf(main.webView).getLastLoadedUrl();
    }

    @Test
    public void startLoadsTheWebAppFullScreen() {
        // The version suffix on the user agent matches the 1.2.0 that GetAppVersion reports in
        // deviceFactsReachThePage.
        assertTrue(main.webView.getSettings().getUserAgentString().endsWith(" vsaClient/1.2.0"));
        assertTrue(main.webView.getSettings().getJavaScriptEnabled());
        assertTrue(main.webView.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.webView.getSettings().getMixedContentMode());
        assertEquals(main.getString(R.string.start_url), lastUrl());
        assertEquals(View.VISIBLE, main.webView.getVisibility());
        assertEquals(View.GONE, main.loadErrorLayout.getVisibility());
        System.out.println("vsaClient screen: loaded " + lastUrl() + "; web view visible: "
                + (main.webView.getVisibility() == View.VISIBLE) + "; load-error screen visible: "
                + (main.loadErrorLayout.getVisibility() == View.VISIBLE));
    }

    /**
     * Every request claims the main frame. The different outcomes in
     * pageOutcomeTakesTheRightBranch therefore come from the URL and from whether the page has
     * loaded, not from this flag.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * A host-lookup failure; its code, -2, and its description reappear in the error event the
     * page receives.
     */
    private static final WebResourceError NOT_FOUND = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /** Runs the last script Main handed the page, in a page whose title elements are {@code titles}. */
    private void runPageScript(String titles) {
        // Rhino stands in for the page's JavaScript engine. enter binds a context to this thread
        // and must be paired with exit, hence the finally.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            Scriptable page = js.initStandardObjects();
            // Wraps the bridge so the script can call its Java methods by name, as the page does
            // in the WebView.
            ScriptableObject.putProperty(page, "vsaClient", org.mozilla.javascript.Context.javaToJS(vsaClient, page));
            // A stub document whose getElementsByTagName returns the titles literal whatever tag
            // is asked for; "[]" makes the script see a page with no title elements.
            js.evaluateString(page, "var document = {getElementsByTagName: function(tag) { return " + titles + "; }};", "page", 1, null);
            // Strips the javascript: scheme so Rhino runs the bare script. This requires the last
            // loaded URL to be a script, which onPageFinished supplied once the looper ran.
            js.evaluateString(page, lastUrl().substring("javascript:".length()), "script", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Test
    public void pageOutcomeTakesTheRightBranch() {
        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        // The same lookup failure leaves the error screen hidden for a favicon URL but shows it
        // for the page URL itself.
        client.onReceivedError(main.webView, request("http://localhost:8080/favicon.ico"), NOT_FOUND);
        assertEquals(View.GONE, main.loadErrorLayout.getVisibility());
        client.onReceivedError(main.webView, request("http://localhost:8080/"), NOT_FOUND);
        assertEquals(View.VISIBLE, main.loadErrorLayout.getVisibility());

        client.onPageFinished(main.webView, "http://localhost:8080/");
        // onPageFinished's follow-up only reaches the WebView when the main looper runs. 50 ms of
        // app time lets pageLoaded be set and the title-checking script be loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(main.pageLoaded);
        // Both views are hidden first, so only the script's bridge call can make one of them
        // visible again.
        main.webView.setVisibility(View.GONE);
        main.loadErrorLayout.setVisibility(View.GONE);
        // A title element reading vsjsapp counts as the web app: the web view comes back and the
        // error screen stays hidden.
        runPageScript("[{innerHTML: 'vsjsapp'}]");
        assertEquals(View.VISIBLE, main.webView.getVisibility());
        assertEquals(View.GONE, main.loadErrorLayout.getVisibility());
        runPageScript("[]"); // a page with no title, such as a server's error page
        assertEquals(View.VISIBLE, main.loadErrorLayout.getVisibility());

        // Once the page has loaded, a failed request no longer switches screens. It becomes a
        // CustomEvent named error. The URL's slashes arrive escaped as \/ inside the quoted
        // string.
        client.onReceivedError(main.webView, request("http://localhost:8080/api"), NOT_FOUND);
        assertEquals("javascript:var d = {}; d.errorCode = -2; d.errorDescription = \"net::ERR_NAME_NOT_RESOLVED\"; "
                + "d.url = \"http:\\/\\/localhost:8080\\/api\"; document.dispatchEvent(new CustomEvent('error', {detail: d}));", lastUrl());
    }

    @Test
    public void remoteKeysBecomePageEvents() {
        // Pairs of key code and the vsaEvents member it must dispatch, covering menu, back, media,
        // volume, colour and function keys.
        Object[][] keys = {{KeyEvent.KEYCODE_MENU, "menubuttonEvent"}, {KeyEvent.KEYCODE_BACK, "backbuttonEvent"},
                {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "pauseEvent"}, {KeyEvent.KEYCODE_MEDIA_NEXT, "ffwdEvent"},
                {KeyEvent.KEYCODE_MEDIA_REWIND, "rewEvent"}, {KeyEvent.KEYCODE_VOLUME_UP, "volumeupEvent"},
                {KeyEvent.KEYCODE_PROG_RED, "redF1Event"}, {KeyEvent.KEYCODE_F4, "blueF4Event"}};
        for (Object[] key : keys) {
            int code = (Integer) key[0];
            // onKeyDown returning true shows Main consumes the key rather than passing it on to
            // the system.
            assertTrue(main.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
            assertEquals("javascript:document.dispatchEvent(vsaEvents." + key[1] + ")", lastUrl());
        }
    }

    @Test
    public void filesStayInsideTheirStorageRoot() {
        // Storage 0 is rooted at getExternalFilesDir(null), as the FileGetAbsolutePath assertion
        // shows. Paths are written relative to that root with a leading slash.
        assertEquals(1, vsaClient.DirectoryCreate(0, "/docs"));
        // FileWrite takes Base64 content and FileRead returns it Base64 encoded. trim drops any
        // trailing line break from the encoding, and FileLength counts the 5 decoded bytes, not
        // the 8 characters.
        assertEquals(1, vsaClient.FileWrite(0, "/docs/a.txt", "aGVsbG8="));
        assertEquals("a.txt", vsaClient.FileList(0, "/docs"));
        assertEquals("aGVsbG8=", vsaClient.FileRead(0, "/docs/a.txt").trim());
        assertEquals(5, vsaClient.FileLength(0, "/docs/a.txt"));
        assertEquals(1, vsaClient.IsFile(0, "/docs/a.txt"));
        assertEquals(1, vsaClient.IsDirectory(0, "/docs"));
        assertEquals(1, vsaClient.FileRename(0, "/docs/a.txt", "/docs/b.txt"));
        assertEquals(0, vsaClient.FileExists(0, "/docs/a.txt"));
        // Marking the file read-only must not stop reading it: FileCanRead still answers 1.
        assertEquals(1, vsaClient.FileSetReadOnly(0, "/docs/b.txt"));
        assertEquals(1, vsaClient.FileCanRead(0, "/docs/b.txt"));
        assertEquals(main.getExternalFilesDir(null) + "/docs/b.txt", vsaClient.FileGetAbsolutePath(0, "/docs/b.txt"));
        assertEquals(1, vsaClient.FileDelete(0, "/docs/b.txt"));
        // Storage 1 is a separate root, and its own root path exists.
        assertEquals(1, vsaClient.FileExists(1, "/"));

        // Paths that climb above the root with .. are refused with -1, whether they are the source
        // or the target of a rename. FileRead reports the same refusal as the string {error}.
        assertEquals(-1, vsaClient.FileExists(0, "/../x"));
        assertEquals(-1, vsaClient.FileRename(0, "/docs", "/../docs"));
        assertEquals("{error}", vsaClient.FileRead(1, "/../../etc/passwd"));
    }

    @Test
    public void fileInstallOpensTheApkThroughTheProvider() {
        // The intent must carry a content: URI from the app's provider authority, not a file: URI,
        // and the package-archive MIME type.
        vsaClient.FileWrite(0, "/app.apk", "UEsDBA==");
        assertEquals(1, vsaClient.FileInstall(0, "/app.apk"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.brivetor.vsaclient.provider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void muteSavesAndRestoresTheVolume() {
        // Muting drops the reported volume to 0 but keeps 60, and unmuting puts the kept value
        // back.
        vsaClient.SetVolume(60);
        assertEquals(60, vsaClient.GetVolume());
        vsaClient.SetMute(1);
        assertEquals(1, vsaClient.GetMute());
        assertEquals(0, vsaClient.GetVolume());
        vsaClient.SetMute(0);
        assertEquals(60, vsaClient.GetVolume());
    }

    @Test
    public void screensFollowThePage() {
        // The page's 0 and 1 flags map to GONE and VISIBLE on the matching view.
        vsaClient.SetGUIVisibility(0);
        assertEquals(View.GONE, main.webView.getVisibility());
        vsaClient.SetLoadErrorScreenVisibility(1);
        assertEquals(View.VISIBLE, main.loadErrorLayout.getVisibility());
        // Set by hand so the test can see LoadUrl reset it before the new page has finished.
        main.pageLoaded = true;
        vsaClient.LoadUrl("http://localhost:8080/other.html");
        assertFalse(main.pageLoaded);
        assertEquals("http://localhost:8080/other.html", lastUrl());
    }

    @Test
    public void viewPortPlacesTheVideo() {
        // Arguments are x, y, width and height. Here 10 and 20 become the surface's left and top
        // margins and 320 by 180 its size. The aspect-ratio frame is pinned top-left so the
        // margins count from the corner.
        vsaClient.SetViewPort(10, 20, 320, 180);
        FrameLayout.LayoutParams video = (FrameLayout.LayoutParams) main.surfaceView.getLayoutParams();
        assertEquals(320, video.width);
        assertEquals(180, video.height);
        assertEquals(10, video.leftMargin);
        assertEquals(20, video.topMargin);
        assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) main.aspectRatioFrame.getLayoutParams()).gravity);
        // Undoes the viewport: the surface fills its parent again and the frame is centred.
        vsaClient.SetDefaultViewPort();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, main.surfaceView.getLayoutParams().width);
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) main.aspectRatioFrame.getLayoutParams()).gravity);
    }

    @Test
    public void bootStartsTheAppOnlyWithAutostartSet() {
        // First confirms the package manager resolves BOOT_COMPLETED to BootReceiver, then that
        // the receiver starts nothing until the page turns autostart on.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        BootReceiver receiver = new BootReceiver();
        assertEquals(BootReceiver.class.getName(), main.getPackageManager()
                .queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        receiver.onReceive(main.getApplication(), boot);
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());

        vsaClient.SetAutostart(1);
        assertEquals(1, vsaClient.GetAutostart());
        receiver.onReceive(main.getApplication(), boot);
        assertEquals(Main.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceFactsReachThePage() {
        // Seeds the secure setting so GetDeviceId can be checked against a known value.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", vsaClient.GetDeviceId());
        String mac = vsaClient.GetDeviceMAC();
        // Either empty or six upper-case hex pairs joined by colons; both forms are accepted.
        assertTrue(mac, mac.isEmpty() || mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals("1.2.0", vsaClient.GetAppVersion());
        assertEquals(Build.MODEL, vsaClient.GetDeviceInfo("model"));
        // An unknown key gives an empty string rather than null.
        assertEquals("", vsaClient.GetDeviceInfo("colour"));
        // 35 is the API level this Robolectric run emulates.
        assertEquals(35, vsaClient.GetAndroidAPILevel());
        assertTrue(vsaClient.GetScreenWidth() > 0 && vsaClient.GetScreenHeight() > 0);
    }

    @Test
    public void toastsShowTheMessage() {
        vsaClient.ToastLong("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void storagePermissionsAreAskedAndAnswered() {
        // Starts at 0 because Robolectric grants no runtime permissions until told to; the request
        // goes out with request code 1.
        assertEquals(0, vsaClient.CheckExternalStoragePermissions());
        vsaClient.RequestExternalStoragePermissions();
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(1, vsaClient.CheckExternalStoragePermissions());
        // One denied entry among the grant results makes the event's detail false.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:document.dispatchEvent(new CustomEvent('permissionresult', {detail: false}));", lastUrl());
    }

    @Test
    public void storedKeyValuesPersist() {
        // Set and delete answer 0 on success, unlike the file calls' 1; a deleted key reads back
        // as the empty string.
        assertEquals(0, vsaClient.SetStoredKeyValue("channel", "42"));
        assertEquals("42", vsaClient.GetStoredKeyValue("channel"));
        assertEquals(0, vsaClient.DeleteStoredKeyValue("channel"));
        assertEquals("", vsaClient.GetStoredKeyValue("channel"));
    }
}
