/*
 * Gives the test classes shared access to a launched Main. The RecordingWebView shadow appends
 * every loaded URL to the static urls list, and launch clears it, so each test starts with an
 * empty record. sent and waitFor read that list. The main looper only advances inside waitFor.
 */
package com.brivetor.vsaclient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Test helper: launches Main as Android would, hands out the bridge the page sees, records what Main loads into
// the WebView (tests that read it run with @Config(shadows = Host.RecordingWebView.class)).
public final class Host {
    /**
     * Static so the shadow, which holds no reference to Host, can append to it; every shadowed
     * WebView in the process writes here.
     */
    public static final List<String> urls = new ArrayList<>();

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    public static ActivityController<Main> launch() {
        // Cleared before setup so loads left over from an earlier test cannot satisfy sent.
        urls.clear();
        return Robolectric.buildActivity(Main.class).setup();
    }

    public static JsBridge bridge(Main main) {
        return (JsBridge) shadowOf(main.webView).getJavascriptInterface("vsaClient");
    }

    public static boolean sent(String event) {
        return urls.contains("javascript:document.dispatchEvent(vsaEvents." + event + ")");
    }

    // Runs the main looper (where ExoPlayer's events arrive) until the condition holds, 20 s of app time at most.
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances app time by 10 ms, so 2000 rounds make the 20 s limit. The 1 ms real
        // sleep gives other threads, such as a pending GetDuration call, time to run.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached; page got " + urls);
        }
    }
}
