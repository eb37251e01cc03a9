/*
 * Wraps one ExoPlayer and its track selector. prepare() builds an HLS or progressive source for a
 * URI, and the control methods drive playback. A Player.Listener set up in the constructor
 * forwards state changes, errors, video sizes and cues to the registered listeners. States are
 * renumbered on the way out, and prepare() itself reports 2. Calls that must act on the player
 * from another thread go through onPlayerThread, which blocks the caller until the player's thread
 * has run them.
 */
package player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

import atoms.AviDemuxer;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

// Plays the page's media on a media3 ExoPlayer and reports to Main in its own numbering of states.
public class PlayerController {
    private static final int TYPE_HLS = 2;
    // Progressive media tries the app's own AVI demuxer before media3's extractors.
    static final ExtractorsFactory EXTRACTORS = () -> {
        Extractor[] defaults = new DefaultExtractorsFactory().createExtractors();
        Extractor[] extractors = new Extractor[defaults.length + 1];
        extractors[0] = new AviDemuxer();
        System.arraycopy(defaults, 0, extractors, 1, defaults.length);
        return extractors;
    };

    public interface Listener {
        // state: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended
        void onPlaybackStateChanged(boolean playWhenReady, int state);

        void onPlayerError(Exception error);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    private final Context context;
    final DefaultTrackSelector trackSelector;
    private final ExoPlayer player;
    private final Handler handler;
    /**
     * Callbacks iterate a snapshot of this copy-on-write list, so adding a listener during a
     * callback does not disturb the loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private CaptionListener captionListener;

    public PlayerController(Context context) {
        this.context = context;
        trackSelector = new DefaultTrackSelector(context);
        player = new ExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        // Bound to the player's application looper, the thread ExoPlayer takes calls on.
        // onPlayerThread posts its work here.
        handler = new Handler(player.getApplicationLooper());
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // media3's STATE_IDLE, BUFFERING, READY and ENDED are 1 to 4, so adding one turns
                // buffering, ready and ended into 3, 4 and 5. Idle stays 1, and 2 never comes from
                // here.
                notifyState(state == Player.STATE_IDLE ? 1 : state + 1);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                for (Listener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                for (Listener listener : listeners) {
                    listener.onVideoSizeChanged(size.width, size.height, size.unappliedRotationDegrees, size.pixelWidthHeightRatio);
                }
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                // Cues are dropped while no caption listener is set.
                if (captionListener != null) {
                    captionListener.onCues(cueGroup.cues);
                }
            }
        });
    }

    // JsBridge calls Start, Pause and the getters on the page's JavaScript thread, while ExoPlayer takes calls on
    // its application thread only: they run there, and the caller waits for the answer.
    private <T> T onPlayerThread(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        // On the application thread itself the task runs inline, because posting it and then
        // waiting would block the very thread that has to run it.
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
        try {
            // get() blocks until the task has run. An exception from the call, or an interrupt,
            // comes back wrapped in IllegalStateException.
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private void notifyState(int state) {
        for (Listener listener : listeners) {
            // Every state report carries the playWhenReady value read at that moment.
            listener.onPlaybackStateChanged(player.getPlayWhenReady(), state);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        player.setVideoSurfaceView(surfaceView);
    }

    // type 2 is HLS, any other type progressive media.
    public void prepare(Uri uri, int type, String language, boolean subtitlesEnabled, long positionMs) {
        // Text-track parameters are set before the source, so they already apply when tracks are
        // first selected.
        setExternalSubtitles(language, subtitlesEnabled);
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);
        MediaItem mediaItem = MediaItem.fromUri(uri);
        MediaSource mediaSource;
        if (type == TYPE_HLS) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        } else {
            // Progressive sources go through EXTRACTORS, so an AVI file reaches AviDemuxer.
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, EXTRACTORS).createMediaSource(mediaItem);
        }
        // positionMs becomes the start position of the new source.
        player.setMediaSource(mediaSource, positionMs);
        // State 2 is reported here, before prepare(), because the player has no preparing state of
        // its own.
        notifyState(2);
        player.prepare();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public void start() {
        // Executors.callable wraps the Runnable to return null, so play() can go through
        // onPlayerThread and finish before start() returns.
        onPlayerThread(Executors.callable(player::play));
    }

    public void pause() {
        onPlayerThread(Executors.callable(player::pause));
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public long getDuration() {
        long duration = onPlayerThread(player::getDuration);
        // An unknown duration, C.TIME_UNSET, is reported as 0.
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    public long getCurrentPosition() {
        return onPlayerThread(player::getCurrentPosition);
    }

    public int getBufferPercentage() {
        return onPlayerThread(player::getBufferedPercentage);
    }

    public boolean isPlaying() {
        return onPlayerThread(player::isPlaying);
    }

    public void setSubtitlesEnabled(boolean enabled) {
        // Only the text-track switch changes. The preferred language and the other parameters are
        // kept.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled));
    }

    public void setExternalSubtitles(String language, boolean enabled) {
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setPreferredTextLanguage(language)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled));
    }

    public void release() {
        player.release();
    }
}
