/*
 * Exposes the app's native functions to JavaScript running in the activity's WebView, so a web
 * page can drive files, volume, playback, layout and settings. Every call arrives on a WebView
 * worker thread, so methods that touch views post a Runnable to the UI thread, while getters and
 * simple setters act at once and return. File methods share one pattern: pick a root from the
 * storage selector, resolve the path inside it, perform one java.io.File operation, and map the
 * outcome to 1, 0, or -1 for an exception. Playback methods share state with Main: they set
 * mediaUri, resizeMode, preferTunneling and mediaLanguage before Main's startPlayback or
 * stopPlayback reads them.
 */
package com.brivetor.vsaclient;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class JsBridge {
    /**
     * Looked up once in the constructor; every volume method works on STREAM_MUSIC through it.
     */
    private AudioManager audioManager;
    /**
     * Upper end of the stream's volume scale; GetVolume and SetVolume use it to convert to and
     * from the 0 to 100 scale the page sees.
     */
    private int maxVolume;
    /**
     * Written by SetViewPort before it posts its Runnable, so the UI thread reads whatever values
     * the most recent call stored.
     */
    private int viewX, viewY, viewWidth, viewHeight;
    /**
     * Stream volume captured when muting, restored when unmuting; only meaningful while muted is
     * 1.
     */
    private int savedVolume = 0;
    /**
     * 1 while SetMute has silenced the stream, else 0; it lives only in this object, so volume
     * changes made outside it are not reflected.
     */
    private int muted = 0;

    Main activity;

    JsBridge(Main activity) {
        this.activity = activity;

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Appends path to root as plain text, so callers pass a path that starts with a separator:
     * root /sdcard with "/a/b" gives /sdcard/a/b. Both sides are then canonicalised, which
     * resolves ".." and symlinks. "/a/../../etc" becomes /etc, which is neither the root nor under
     * "/sdcard/", so the method throws. "docs" without a slash becomes /sdcarddocs and is rejected
     * the same way. The root itself ("" or "/") is accepted. A null root makes getCanonicalPath
     * throw, and every caller's catch turns that into -1 or "{error}".
     */
    private static File resolveInRoot(File root, String path) throws IOException {
        File file = new File(root + path);
        String base = root.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing-separator test stops a sibling such as /sdcard2 from passing the prefix
        // check for /sdcard.
        if (!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Path outside of storage root");
        }
        return file;
    }

    // Методы работы с файлами
    @JavascriptInterface
    public int FileCanExecute(int storage, String path) {
        try {
            File root;
            // storage 0 selects the app-specific external files directory; any other value selects
            // the shared external storage root. Every file method repeats this choice.
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            // Returns 1 or 0 for the permission check and -1 when resolution fails, the same
            // convention the file methods below use.
            return file.canExecute() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public int FileCanRead(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            return file.canRead() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public int FileCanWrite(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            return file.canWrite() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public int FileDelete(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            // File.delete removes only files and empty directories, so a non-empty directory
            // yields 0 rather than -1.
            return file.delete() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public int FileExists(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            return file.exists() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public String FileGetAbsolutePath(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            // Returns the joined root-plus-path form, not the canonical one, and the string
            // "{error}" instead of -1 on failure.
            return file.getAbsolutePath();
        } catch (Exception e) {
            return "{error}";
        }
    }
    @JavascriptInterface
    public long FileGetTotalSpace(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            // Reports the size of the partition holding the path; java.io.File returns 0 for a
            // path that does not exist, which is distinct from the -1 error value.
            return file.getTotalSpace();
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public long FileGetUsableSpace(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            return file.getUsableSpace();
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public int FileInstall(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            Uri uri = Uri.fromFile(file);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without this grant the package installer could not open the content URI served by
            // the FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            activity.startActivity(intent);
            // 1 means only that the installer activity was launched; whether the user completes
            // the install is not reported.
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public int FileLength(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            // The long length is narrowed to int; a missing file gives 0.
            return (int)file.length();
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public String FileList(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            // Names are joined with "/", which cannot appear in a file name, so the page can split
            // on it. An empty directory yields "". A non-directory makes list() return null, join
            // then throws, and the result is "{error}".
            return TextUtils.join("/",file.list());
        } catch (Exception e) {
            return "{error}";
        }
    }
    @JavascriptInterface
    public int FileRename(int storage, String path, String dst) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            // Both paths resolve against the same root, so a rename never moves a file between the
            // two storage areas.
            File destination = resolveInRoot(root, dst);
            return file.renameTo(destination) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public String FileRead(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            // The buffer is sized from the current length, and a single read call fills it.
            int size = (int) file.length();
            byte[] buffer = new byte[size];
            try (FileInputStream f = new FileInputStream(file)) {
                f.read(buffer, 0, size);
            }
            // Base64.DEFAULT inserts line breaks into long output, so the page's decoder has to
            // tolerate newlines.
            return Base64.encodeToString(buffer, Base64.DEFAULT);
        } catch (Exception e) {
            return "{error}";
        }
    }
    @JavascriptInterface
    public int FileSetExecutable(int storage, String path, int executable) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            // Any non-zero flag means true; File.setExecutable changes only the owner's permission
            // bit.
            return file.setExecutable((executable != 0)) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public int FileSetReadOnly(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            return file.setReadOnly() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public int FileSetReadable(int storage, String path, int readable) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            return file.setReadable((readable != 0)) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public int FileSetWritable(int storage, String path, int writable) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            return file.setWritable((writable != 0)) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public int FileWrite(int storage, String path, String data) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            // Decoding happens before the file is opened, so invalid Base64 throws and returns -1
            // without truncating an existing file.
            byte[] buffer = Base64.decode(data, Base64.DEFAULT);
            File file = resolveInRoot(root, path);
            // FileOutputStream truncates or creates the target; a missing parent directory makes
            // it throw, giving -1.
            try (FileOutputStream f = new FileOutputStream(file)) {
                f.write(buffer, 0, buffer.length);
            }
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }


    // Методы работы с уровнем громкости
    @JavascriptInterface
    public int GetVolume() {
        // Maps the device scale to a percentage with integer division: current 7 of max 15 gives
        // 700 / 15 = 46.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume;
    }
    @JavascriptInterface
    public void SetVolume(int volume) {
        // Unmutes first so the new level is not overwritten later by a saved volume; the
        // conversion truncates, e.g. 46 * 15 / 100 = 6, so a read-then-write round trip can step
        // down one notch.
        SetMute(0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume * maxVolume / 100, 0);
    }
    @JavascriptInterface
    public int GetMute() {
        return muted;
    }
    @JavascriptInterface
    public void SetMute(final int mute) {
        if(mute != 0) {
            if(muted == 0) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                muted = 1;
            }
        } else {
            if(muted != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                savedVolume = 0;
                muted = 0;
            }
        }
    }

    // Методы управления:
    @JavascriptInterface
    public void LoadUrl(final String url) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The flag is cleared before loading, so Main can tell when the new page has
                // finished.
                activity.pageLoaded = false;
                activity.webView.loadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void Play(String url, String format) {
        activity.mediaUri = Uri.parse(url);
        // Lower-cased so "HLS" and "hls" both match; every other format string takes the default
        // branch.
        switch (format.toLowerCase()) {
            case "hls":
                activity.resizeMode = 2;
                break;
            default:
                activity.resizeMode = 3;
                break;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Starts from position 0; resizeMode and mediaUri are set above on the bridge
                // thread before this Runnable runs.
                activity.startPlayback(0);
            }
        });
    }

    @JavascriptInterface
    public void Stop() {
        // These fields are reset before stopPlayback runs, so the next Play starts without the
        // previous subtitle language or the preferTunneling flag.
        activity.mediaUri = null;
        activity.preferTunneling = false;
        activity.mediaLanguage = "";
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.stopPlayback();
            }
        });
    }

    @JavascriptInterface
    public void Start() {
        // Unlike Play and SeekTo, this calls the player directly on the bridge thread instead of
        // posting to the UI thread; the null check makes it a no-op when nothing is loaded.
        if (activity.player != null) {
            activity.player.start();
        }
    }

    @JavascriptInterface
    public void Pause() {
        if (activity.player != null) {
            activity.player.pause();
        }
    }

    @JavascriptInterface
    public void SeekTo(final long time) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (activity.player != null) {
                    activity.player.seekTo(time);
                } else {
                    // With no player yet, the seek becomes a fresh start of the current mediaUri
                    // at the requested position.
                    activity.startPlayback(time);
                }
            }
        });
    }

    @JavascriptInterface
    public int GetDuration() {
        // The player's long position and duration are narrowed to int; 0 is returned when no
        // player exists.
        if(activity.player != null) { return (int)activity.player.getDuration(); }
        return 0;
    }

    @JavascriptInterface
    public int GetCurrentPosition() {
        if(activity.player != null) { return (int)activity.player.getCurrentPosition(); }
        return 0;
    }

    @JavascriptInterface
    public int GetBufferPercentage() {
        if(activity.player != null) { return activity.player.getBufferPercentage(); }
        return 0;
    }

    @JavascriptInterface
    public int IsPlaying() {
        if(activity.player != null) { return activity.player.isPlaying() ? 1 : 0; }
        return 0;
    }

    @JavascriptInterface
    public void EnableSubtitles(final int enable) {
        // Stored on the activity as well as applied, so the setting carries over to a player
        // created later.
        activity.preferTunneling = (enable != 0);
        if (activity.player != null) {
            activity.player.setSubtitlesEnabled(enable != 0);
        }
    }

    @JavascriptInterface
    public void SetExternalSubtitles(final String lang) {
        // Null is normalised to "", matching the value Stop stores.
        activity.mediaLanguage = (lang != null) ? lang : "";
        if (activity.player != null) {
            // Passes the language together with the flag set by EnableSubtitles, so calling
            // EnableSubtitles first affects this call.
            activity.player.setExternalSubtitles(activity.mediaLanguage, activity.preferTunneling);
        }
    }

    @JavascriptInterface
    public void SetGUIVisibility(final int visible) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // GONE rather than INVISIBLE, so the WebView takes no layout space while hidden.
                if(visible != 0) { activity.webView.setVisibility(View.VISIBLE); } else { activity.webView.setVisibility(View.GONE); }
            }
        });
    }

    @JavascriptInterface
    public void SetViewPort(final int x, final int y, final int w, final int h) {
        viewX = x; viewY = y; viewWidth = w; viewHeight = h;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The aspect-ratio frame fills the parent from the top-left corner, so the margins
                // below are measured from the screen origin.
                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params1.gravity = Gravity.TOP | Gravity.LEFT;
                activity.aspectRatioFrame.setLayoutParams(params1);

                // Width and height are in pixels; the margins place the video's top-left corner at
                // (x, y), and the FrameLayout copy constructor keeps those margins.
                ViewGroup.MarginLayoutParams params2 = new ViewGroup.MarginLayoutParams(viewWidth, viewHeight);
                params2.leftMargin = viewX;
                params2.topMargin = viewY;
                activity.surfaceView.setLayoutParams(new FrameLayout.LayoutParams(params2));
            }
        });
    }

    @JavascriptInterface
    public void SetDefaultViewPort() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Restores a centered, full-size layout, the counterpart of SetViewPort.
                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params1.gravity = Gravity.CENTER;
                activity.aspectRatioFrame.setLayoutParams(params1);

                ViewGroup.MarginLayoutParams params2 = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params2.leftMargin = 0;
                params2.topMargin = 0;
                activity.surfaceView.setLayoutParams(new FrameLayout.LayoutParams(params2));
            }
        });
    }

    @JavascriptInterface
    public void SetLoadErrorScreenVisibility(final int visible) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(visible != 0) { activity.loadErrorLayout.setVisibility(View.VISIBLE); } else { activity.loadErrorLayout.setVisibility(View.GONE); }
            }
        });
    }

    @JavascriptInterface
    public void SetAutostart(int enable) {
        activity.setAutoStart(enable != 0);
    }

    @JavascriptInterface
    public int GetAutostart() {
        return activity.isAutoStartEnabled() ? 1 : 0;
    }

    @JavascriptInterface
    public void Exit() {
        // Kills the process immediately, so the System.exit line after it is normally never
        // reached.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    // Дополнительные методы
    @JavascriptInterface
    public int GetScreenWidth() {
        // Uses system resources, so the values are the display's pixel size and do not depend on
        // the activity's configuration.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
    @JavascriptInterface
    public int GetScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    @JavascriptInterface
    public String GetDeviceId() {
        // A new DeviceIdentity is built on each call; nothing is cached here.
        return new DeviceIdentity(activity).getDeviceId();
    }

    @JavascriptInterface
    public String GetDeviceMAC() {
        return new DeviceIdentity(activity).getMacAddress();
    }

    @JavascriptInterface
    public String GetAppVersion() {
        return activity.appVersion;
    }

    @JavascriptInterface
    public void Toast(String message) {
        // Uses the application context, so the toast does not hold a reference to the activity.
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void ToastLong(String message) {
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public String GetDeviceInfo(String param) {
        // Unknown keys return "" instead of null; the time case converts the long build timestamp
        // to text.
        switch (param) {
            case "brand":
                return Build.BRAND;
            case "manufacturer":
                return Build.MANUFACTURER;
            case "model":
                return Build.MODEL;
            case "device":
                return Build.DEVICE;
            case "product":
                return Build.PRODUCT;
            case "board":
                return Build.BOARD;
            case "serial":
                return Build.SERIAL;
            case "display":
                return Build.DISPLAY;
            case "id":
                return Build.ID;
            case "hardware":
                return Build.HARDWARE;
            case "fingerprint":
                return Build.FINGERPRINT;
            case "bootloader":
                return Build.BOOTLOADER;
            case "host":
                return Build.HOST;
            case "tags":
                return Build.TAGS;
            case "time":
                return String.valueOf(Build.TIME);
            case "type":
                return Build.TYPE;
            case "user":
                return Build.USER;
            default:
                return "";
        }
    }

    @JavascriptInterface
    public int GetAndroidAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public int CheckExternalStoragePermissions() {
        // Below API 23 permissions are granted at install time, so the method reports 1 without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if((writePermission != PackageManager.PERMISSION_GRANTED) || (readPermission != PackageManager.PERMISSION_GRANTED)) {
                return 0;
            }
        }
        return 1;
    }
    @JavascriptInterface
    public void RequestExternalStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Shows the system prompt with request code 1 and returns at once; the page has to
            // call CheckExternalStoragePermissions again to learn the outcome.
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @JavascriptInterface
    public String GetStoredKeyValue(String key) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key reads as "", so an empty stored value cannot be told apart from an absent
        // one.
        return mPrefs.getString(key, "");
    }
    @JavascriptInterface
    public int SetStoredKeyValue(String key, String value) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        // commit writes synchronously; the return convention here is inverted from the file
        // methods, with 0 for success and 1 for failure.
        if (editor.commit()) {
            return 0;
        } else {
            return 1;
        }
    }
    @JavascriptInterface
    public int DeleteStoredKeyValue(String key) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = mPrefs.edit();
        // Removing a key that does not exist still commits and returns 0.
        editor.remove(key);
        if (editor.commit()) {
            return 0;
        } else {
            return 1;
        }
    }

    @JavascriptInterface
    public int DirectoryCreate(int storage, String path) {
        try {
            File root;
            if (storage == 0) { root = activity.getExternalFilesDir(null); } else { root = Environment.getExternalStorageDirectory(); }
            File directory = resolveInRoot(root, path);
            // mkdirs creates missing parents too, but returns 0 when the directory already exists.
            return directory.mkdirs() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public int IsDirectory(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            // A path that does not exist gives 0 here and in IsFile, never -1; -1 appears only
            // when resolution throws.
            return file.isDirectory() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    @JavascriptInterface
    public int IsFile(int storage, String path) {
        try {
            File root;
            if (storage == 0) {root = activity.getExternalFilesDir(null); }
            else {root = Environment.getExternalStorageDirectory(); }
            File file = resolveInRoot(root, path);
            return file.isFile() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
